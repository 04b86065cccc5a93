/*
 * Builds a CREATE TABLE IF NOT EXISTS statement from a table name and an ordered list of
 * ColumnDefinition entries. addColumn returns this for chaining, and toSql walks the list in
 * insertion order. TableSchemaChecker reads the same list to compare it with the live table.
 */
package com.elrifen.library.database;

import java.util.ArrayList;

public final class TableDefinition {
    public String name;
    public ArrayList columns;

    public TableDefinition(String name) {
        this.name = name;
        this.columns = new ArrayList();
    }

    public final TableDefinition addColumn(ColumnDefinition column) {
        columns.add(column);
        return this;
    }

    public final String toSql() {
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(name);
        builder.append('(');
        // Each element is cast to ColumnDefinition, so anything else in the raw list throws
        // ClassCastException.
        for (Object obj : columns) {
            ColumnDefinition cd = (ColumnDefinition) obj;
            if (cd.primaryKeys != null) {
                builder.append("PRIMARY KEY (");
                for (String pk : cd.primaryKeys) {
                    builder.append(pk).append(",");
                }
                // Drops the comma after the last key name, turning "(a,b," into "(a,b" before the
                // closing parenthesis.
                builder.deleteCharAt(builder.length() - 1);
                builder.append(")");
            } else {
                builder.append(cd.name);
                builder.append(" ");
                builder.append(cd.type);

                if (cd.notNull) {
                    builder.append(" NOT NULL");
                }

                if (cd.primaryKey) {
                    builder.append(" PRIMARY KEY");
                }

                if (cd.autoIncrement) {
                    builder.append(" AUTOINCREMENT");
                }

                builder.append(",");
            }
        }
        // Removes the comma after the final plain column. For example, an id primary key and a
        // name TEXT column give "CREATE TABLE IF NOT EXISTS t(id VARCHAR NOT NULL PRIMARY KEY,name
        // TEXT)".
        if (builder.toString().endsWith(",")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(')');
        return builder.toString();
    }
}
