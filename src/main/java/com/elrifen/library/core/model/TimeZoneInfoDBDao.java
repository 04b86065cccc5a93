/*
 * Maps TimeZoneInfoDB entities to the TIME_ZONE_INFO_DB table for greenDAO. The static methods
 * create or drop the table. The bind methods copy an entity's id and version into statement slots
 * 1 and 2, and the read methods rebuild entities from cursor columns at offset and offset+1. These
 * positions follow the ordinals in Properties, so adding a column means changing all of them
 * together. After an insert the new row id is written back to the entity, and attached entities
 * receive this DAO's session so their lazy relation getters and their delete, refresh and update
 * calls work.
 */
package com.elrifen.library.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TIME_ZONE_INFO_DB".
*/
public class TimeZoneInfoDBDao extends AbstractDao<TimeZoneInfoDB, Long> {

    public static final String TABLENAME = "TIME_ZONE_INFO_DB";

    /**
     * Properties of entity TimeZoneInfoDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 match the cursor offsets used by readKey and readEntity; "_id" is the
         * primary-key column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
    }

    /**
     * Stays null when the single-argument constructor is used. In that case attachEntity hands a
     * null session to entities, and their relation getters and delete, refresh and update throw
     * DaoException because the entity is detached.
     */
    private DaoSession daoSession;


    public TimeZoneInfoDBDao(DaoConfig config) {
        super(config);
    }
    
    public TimeZoneInfoDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VERSION is UNIQUE because the entity loads its time-zone beans and districts by version,
        // so each version string names at most one row. With ifNotExists true the statement
        // becomes CREATE TABLE IF NOT EXISTS and does nothing when the table already exists.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_INFO_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT UNIQUE );"); // 1: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIME_ZONE_INFO_DB\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneInfoDB entity) {
        // Clearing first matters because a statement can be reused. A null id or version is simply
        // not bound, so its slot must read as SQL NULL and not as the previous entity's value. An
        // unbound id on insert lets SQLite assign the row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    /**
     * Binds the same values as the DatabaseStatement variant; keep the two in step when columns
     * change.
     */
    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneInfoDB entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeZoneInfoDB readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a row, so with offset 3 the
        // id comes from column 3 and the version from column 4.
        TimeZoneInfoDB entity = new TimeZoneInfoDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // version
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeZoneInfoDB entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(TimeZoneInfoDB entity, long rowId) {
        // Stores the row id SQLite assigned, so an entity inserted with a null id holds its key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeZoneInfoDB entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public boolean hasKey(TimeZoneInfoDB entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public final void attachEntity(TimeZoneInfoDB entity) {
        super.attachEntity(entity);
        // Passing the session on lets the entity's lazy to-many getters query by version and lets
        // its delete, refresh and update find this DAO.
        entity.__setDaoSession(daoSession);
    }

}
