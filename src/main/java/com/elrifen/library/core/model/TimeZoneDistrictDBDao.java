/*
 * Maps TimeZoneDistrictDB records to the TIME_ZONE_DISTRICT_DB SQLite table through greenDAO's
 * AbstractDao. The thirteen fields keep one fixed order across Properties ordinals, the CREATE
 * TABLE column list, bindValues parameters (ordinal plus one) and cursor columns (offset plus
 * ordinal), so a change to one must be made in all. Inserts write the new row id back into the
 * entity, and a cached query, built once under a lock and copied per thread, lists the records
 * sharing one version.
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
 * DAO for table "TIME_ZONE_DISTRICT_DB".
 */
public class TimeZoneDistrictDBDao extends AbstractDao<TimeZoneDistrictDB, Long> {

    /**
     * Same name that createTable and dropTable spell out literally in their SQL; changing one does
     * not change the others.
     */
    public static final String TABLENAME = "TIME_ZONE_DISTRICT_DB";

    /**
     * Properties of entity TimeZoneDistrictDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 12 are the cursor positions used by readEntity; only Id is marked as
         * primary key, mapped to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Version = new Property(1, String.class, "version", false, "VERSION");
        public final static Property TzName = new Property(2, String.class, "tzName", false, "TZ_NAME");
        public final static Property TzUtc = new Property(3, String.class, "tzUtc", false, "TZ_UTC");
        public final static Property En = new Property(4, String.class, "en", false, "EN");
        public final static Property Zh = new Property(5, String.class, "zh", false, "ZH");
        public final static Property Jp = new Property(6, String.class, "jp", false, "JP");
        public final static Property De = new Property(7, String.class, "de", false, "DE");
        public final static Property Fr = new Property(8, String.class, "fr", false, "FR");
        public final static Property It = new Property(9, String.class, "it", false, "IT");
        public final static Property Es = new Property(10, String.class, "es", false, "ES");
        public final static Property Pt = new Property(11, String.class, "pt", false, "PT");
        public final static Property Ko = new Property(12, String.class, "ko", false, "KO");
    }

    /**
     * Cached version query, null until the first call to the relationship query below.
     */
    private Query<TimeZoneDistrictDB> timeZoneInfoDB_TimeZoneDistrictsQuery;

    public TimeZoneDistrictDBDao(DaoConfig config) {
        super(config);
    }

    public TimeZoneDistrictDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chooses between failing and silently skipping when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only EN is UNIQUE here, so two rows with the same non-null English name cannot both be
        // inserted, while TZ_NAME may repeat; SQLite allows several NULLs in a UNIQUE column.
        db.execSQL("CREATE TABLE " + constraint + "\"TIME_ZONE_DISTRICT_DB\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VERSION\" TEXT," + // 1: version
                "\"TZ_NAME\" TEXT," + // 2: tzName
                "\"TZ_UTC\" TEXT," + // 3: tzUtc
                "\"EN\" TEXT UNIQUE ," + // 4: en
                "\"ZH\" TEXT," + // 5: zh
                "\"JP\" TEXT," + // 6: jp
                "\"DE\" TEXT," + // 7: de
                "\"FR\" TEXT," + // 8: fr
                "\"IT\" TEXT," + // 9: it
                "\"ES\" TEXT," + // 10: es
                "\"PT\" TEXT," + // 11: pt
                "\"KO\" TEXT);"); // 12: ko
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Built with StringBuilders rather than the concatenation used in createTable; with
        // ifExists false, dropping a missing table makes execSQL fail.
        String sql = StringBuilders.newBuilder("DROP TABLE ").append(ifExists ? "IF EXISTS " : "").append("\"TIME_ZONE_DISTRICT_DB\"")
                .toString();
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, TimeZoneDistrictDB entity) {
        // Clears values left from the previous entity bound to this reused statement; each null
        // field below is then left unbound and stored as SQL NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so the _id column receives NULL and SQLite picks
        // the next key.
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
 
        String tzUtc = entity.getTzUtc();
        if (tzUtc != null) {
            stmt.bindString(4, tzUtc);
        }
 
        String en = entity.getEn();
        // EN is the UNIQUE column, so this binding decides whether an insert collides with an
        // existing row.
        if (en != null) {
            stmt.bindString(5, en);
        }
 
        String zh = entity.getZh();
        if (zh != null) {
            stmt.bindString(6, zh);
        }
 
        String jp = entity.getJp();
        if (jp != null) {
            stmt.bindString(7, jp);
        }
 
        String de = entity.getDe();
        if (de != null) {
            stmt.bindString(8, de);
        }
 
        String fr = entity.getFr();
        if (fr != null) {
            stmt.bindString(9, fr);
        }
 
        String it = entity.getIt();
        if (it != null) {
            stmt.bindString(10, it);
        }
 
        String es = entity.getEs();
        if (es != null) {
            stmt.bindString(11, es);
        }
 
        String pt = entity.getPt();
        if (pt != null) {
            stmt.bindString(12, pt);
        }
 
        // Last field: ko is property ordinal 12 and statement parameter 13, the highest index a
        // statement for this table takes.
        String ko = entity.getKo();
        if (ko != null) {
            stmt.bindString(13, ko);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, TimeZoneDistrictDB entity) {
        // Identical to the SQLiteStatement overload above and must stay in step with it.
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
 
        String tzUtc = entity.getTzUtc();
        if (tzUtc != null) {
            stmt.bindString(4, tzUtc);
        }
 
        String en = entity.getEn();
        if (en != null) {
            stmt.bindString(5, en);
        }
 
        String zh = entity.getZh();
        if (zh != null) {
            stmt.bindString(6, zh);
        }
 
        String jp = entity.getJp();
        if (jp != null) {
            stmt.bindString(7, jp);
        }
 
        String de = entity.getDe();
        if (de != null) {
            stmt.bindString(8, de);
        }
 
        String fr = entity.getFr();
        if (fr != null) {
            stmt.bindString(9, fr);
        }
 
        String it = entity.getIt();
        if (it != null) {
            stmt.bindString(10, it);
        }
 
        String es = entity.getEs();
        if (es != null) {
            stmt.bindString(11, es);
        }
 
        String pt = entity.getPt();
        if (pt != null) {
            stmt.bindString(12, pt);
        }
 
        String ko = entity.getKo();
        if (ko != null) {
            stmt.bindString(13, ko);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset plus 0, returning null for SQL NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TimeZoneDistrictDB readEntity(Cursor cursor, int offset) {
        // Each argument reads column offset plus its ordinal, so with offset 3 the English name
        // comes from cursor column 7; SQL NULL maps to Java null for every field.
        TimeZoneDistrictDB entity = new TimeZoneDistrictDB( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // version
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // tzName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tzUtc
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // en
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // zh
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // jp
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // de
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fr
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // it
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // es
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // pt
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // ko
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TimeZoneDistrictDB entity, int offset) {
        // Updates an existing object in place using the same column-to-field mapping as the reader
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVersion(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTzName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTzUtc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEn(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setZh(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJp(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDe(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFr(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setIt(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEs(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setKo(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    public final Long updateKeyAfterInsert(TimeZoneDistrictDB entity, long rowId) {
        // Stores the new SQLite row id on the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TimeZoneDistrictDB entity) {
        // Returns null both for a null entity and for an entity not yet stored.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(TimeZoneDistrictDB entity) {
        // Does not guard against a null entity, unlike getKey.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    public final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "timeZoneDistricts" to-many relationship of TimeZoneInfoDB. */
    public List<TimeZoneDistrictDB> _queryTimeZoneInfoDB_TimeZoneDistricts(String version) {
        // Locks only the lazy build, so concurrent first callers create the query once; parameter
        // setting happens later on a per-thread copy.
        synchronized (this) {
            if (timeZoneInfoDB_TimeZoneDistrictsQuery == null) {
                QueryBuilder<TimeZoneDistrictDB> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, replaced by the version on every
                // call.
                queryBuilder.where(Properties.Version.eq(null));
                timeZoneInfoDB_TimeZoneDistrictsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by the calling thread, letting the shared cached
        // query serve callers on several threads.
        Query<TimeZoneDistrictDB> query = timeZoneInfoDB_TimeZoneDistrictsQuery.forCurrentThread();
        query.setParameter(0, version);
        // Runs the query and returns the district records whose VERSION column equals the given
        // version.
        return query.list();
    }

}
