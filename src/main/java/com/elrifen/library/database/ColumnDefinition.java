/*
 * Describes one table column, or a composite primary key, for TableDefinition.toSql to render.
 */
package com.elrifen.library.database;

public final class ColumnDefinition{
    public String name;
    public String type;

    public String []primaryKeys;

    public boolean primaryKey;
    public boolean notNull;
    public boolean autoIncrement;


    public ColumnDefinition(String name, String type) {
        this(name, type, false, false, false);
    }

    /**
     * 组合主键
     */
    public ColumnDefinition(String... primaryKeys) {
        // With primaryKeys set, toSql writes a PRIMARY KEY clause instead of a column; name and
        // type stay null here.
        this.primaryKeys = primaryKeys;
    }


    /**
     * Builds a non-null VARCHAR primary key that does not auto-increment.
     */
    public ColumnDefinition(String id) {
        this(id, "VARCHAR", true, true, false);
    }
    
    public ColumnDefinition(String name, String type, boolean primaryKey, boolean notNull, boolean autoIncrement) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
        this.notNull = notNull;
        this.autoIncrement = autoIncrement;
    }

 
}
