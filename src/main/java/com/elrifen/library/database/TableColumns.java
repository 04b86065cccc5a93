/*
 * Appends a plain column with the given name and type, and no constraints, to a table definition.
 * It returns the same definition so calls can be chained.
 */
package com.elrifen.library.database;

public final class TableColumns {
    public static TableDefinition addColumn(String name, String type, TableDefinition columns) {
        ColumnDefinition definition = new ColumnDefinition(name, type);
        columns.addColumn(definition);
        return columns;
    }
}
