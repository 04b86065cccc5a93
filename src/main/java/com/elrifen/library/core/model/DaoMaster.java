/*
 * Manages a greenDAO schema of three time-zone tables, registering their DAO classes, creating or
 * dropping the tables and opening sessions over the registered configuration. OpenHelper creates
 * every table when the database file is first made. DevOpenHelper handles any version change by
 * dropping and recreating all tables, so stored rows are lost. newDevSession chains these steps:
 * open a writable database through DevOpenHelper, wrap it in a DaoMaster and open a session.
 */
package com.elrifen.library.core.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to both the open helper and the base master; raising it makes an existing database run
     * onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * onCreate passes false, since the tables cannot exist yet in a new database.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        TimeZoneBeanDBDao.createTable(db, ifNotExists);
        TimeZoneDistrictDBDao.createTable(db, ifNotExists);
        TimeZoneInfoDBDao.createTable(db, ifNotExists);
    }
    
    public static void dropAllTables(Database db, boolean ifExists) {
        TimeZoneBeanDBDao.dropTable(db, ifExists);
        TimeZoneDistrictDBDao.dropTable(db, ifExists);
        TimeZoneInfoDBDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract so that each subclass decides how onUpgrade treats existing data.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Drops with ifExists true so that a partly missing schema does not fail, then
            // rebuilds it empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each call builds a new helper and master, so callers that want one session should keep the
     * result.
     */
    public static DaoSession newDevSession(Context context, String name) {
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

   

    /**
     * Wraps a raw SQLiteDatabase in greenDAO's Database so the same registration path is used.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Registering each DAO fills daoConfigMap, which every session built from this master uses.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TimeZoneBeanDBDao.class);
        registerDaoClass(TimeZoneDistrictDBDao.class);
        registerDaoClass(TimeZoneInfoDBDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
