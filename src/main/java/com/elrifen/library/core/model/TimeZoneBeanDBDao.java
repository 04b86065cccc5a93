/*
 * Maps TimeZoneBeanDB records to the TIME_ZONE_BEAN_DB SQLite table through greenDAO's
 * AbstractDao. Each entity field has a fixed slot: Properties gives its ordinal and column,
 * createTable lays out the columns in that order, bindValues writes fields into statement
 * parameters one place higher, and readEntity reads them back from cursor columns at offset plus
 * the ordinal. After an insert the new row id is written into the entity, and a lazily built,
 * cached query lists the records sharing one version value.
 */
package com.elrifen.library.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.internal.DaoConfig;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

import com.elrifen.library.strings.StringBuilders;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "TIME_ZONE_BEAN_DB".
 */
public class TimeZoneBeanDBDao extends AbstractDao<TimeZoneBeanDB, Long> {

    public static final String TABLENAME = "TIME_ZONE_BEAN_DB";

    /**
     * Properties of entity TimeZoneBeanDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column position used by readEntity; the boolean
         * marks the primary key, and _id is the only key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property TzName = new Property(2, String.class, "tzName", false, "TZ_NAME");
        public final static Property TzUTC = new Property(3, String.class, "tzUTC", false, "TZ_UTC");
        public final static Property TzGMT = new Property(4, String.class, "tzGMT", false, "TZ_GMT");
        public final static Property TzValue = new Property(5, int.class, "tzValue", false, "TZ_VALUE");
        public final static Property TzString = new Property(6, String.class, "tzString", false, "TZ_STRING");
    }

    /**
     * Built once on first use by the version query below and reused afterwards; its creation is
     * guarded by synchronizing on this DAO.
     */
    private Query<TimeZoneBeanDB> timeZoneInfoDB_TimeZoneBeansQuery;

    public TimeZoneBeanDBDao(DaoConfig config) {
        super(config);
    }

    public TimeZoneBeanDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // TZ_NAME is UNIQUE, so inserting a second record with an equal non-null zone name fails;
        // TZ_VALUE is NOT NULL because tzValue is an int. Leaving _id NULL on insert makes SQLite
        // assign a new key.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_BEAN_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT," + // 1: version
                "\"TZ_NAME\" TEXT UNIQUE ," + // 2: tzName
                "\"TZ_UTC\" TEXT," + // 3: tzUTC
                "\"TZ_GMT\" TEXT," + // 4: tzGMT
                "\"TZ_VALUE\" INTEGER NOT NULL ," + // 5: tzValue
                "\"TZ_STRING\" TEXT);"); // 6: tzString
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = StringBuilders.newBuilder("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"TIME_ZONE_BEAN_DB\"")
                .toString();
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneBeanDB entity) {
        // Statements are reused across entities, so old values are cleared first; any parameter
        // skipped below for a null field then binds as SQL NULL.
        stmt.clearBindings();
 
        // Parameter positions are 1-based and one above the property ordinal: id is ordinal 0 and
        // parameter 1, tzString is ordinal 6 and parameter 7.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
 
        String tzName = entity.getTzName();
        if (tzName != null) {
            stmt.bindString(3, tzName);
        }
 
        String tzUTC = entity.getTzUTC();
        if (tzUTC != null) {
            stmt.bindString(4, tzUTC);
        }
 
        String tzGMT = entity.getTzGMT();
        if (tzGMT != null) {
            stmt.bindString(5, tzGMT);
        }
        // Bound without a null check since the int getter cannot return null.
        stmt.bindLong(6, entity.getTzValue());
 
        String tzString = entity.getTzString();
        if (tzString != null) {
            stmt.bindString(7, tzString);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneBeanDB entity) {
        // Same binding as the SQLiteStatement overload above; both must change together when
        // columns change.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(2, version);
        }
 
        String tzName = entity.getTzName();
        if (tzName != null) {
            stmt.bindString(3, tzName);
        }
 
        String tzUTC = entity.getTzUTC();
        if (tzUTC != null) {
            stmt.bindString(4, tzUTC);
        }
 
        String tzGMT = entity.getTzGMT();
        if (tzGMT != null) {
            stmt.bindString(5, tzGMT);
        }
        stmt.bindLong(6, entity.getTzValue());
 
        String tzString = entity.getTzString();
        if (tzString != null) {
            stmt.bindString(7, tzString);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this table's first column; the key sits at offset plus 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeZoneBeanDB readEntity(Cursor cursor, int offset) {
        // Column indexes are offset plus the Properties ordinal, e.g. with offset 0 tzValue is
        // read from column 5; SQL NULL becomes Java null for every object field.
        TimeZoneBeanDB entity = new TimeZoneBeanDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tzName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tzUTC
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // tzGMT
            cursor.getInt(offset + 5), // tzValue
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // tzString
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeZoneBeanDB entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the
        // constructor-based reader.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTzName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTzUTC(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTzGMT(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTzValue(cursor.getInt(offset + 5));
        entity.setTzString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(TimeZoneBeanDB entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes find the stored
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeZoneBeanDB entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TimeZoneBeanDB entity) {
        // Unlike getKey, a null entity here throws NullPointerException.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "timeZoneBeans" to-many relationship of TimeZoneInfoDB. */
    public List<TimeZoneBeanDB> _queryTimeZoneInfoDB_TimeZoneBeans(String version) {
        // Only building the query is synchronized, so two first callers cannot both build it; the
        // later steps run outside the lock.
        synchronized (this) {
            if (timeZoneInfoDB_TimeZoneBeansQuery == null) {
                QueryBuilder<TimeZoneBeanDB> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real version value is set on each call
                // below.
                queryBuilder.where(Properties.Version.eq(null));
                timeZoneInfoDB_TimeZoneBeansQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query copy, so setting the parameter does not
        // disturb callers on other threads.
        Query<TimeZoneBeanDB> query = timeZoneInfoDB_TimeZoneBeansQuery.forCurrentThread();
        query.setParameter(0, version);
        // Returns the rows whose VERSION column equals the given version.
        return query.list();
    }

}
