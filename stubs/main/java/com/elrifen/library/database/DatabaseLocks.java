// Stand-in for the OkGo HTTP library's cache database helper: the "cache" table and the shared lock.
package com.elrifen.library.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrifen.library.http.Executors2;

import java.util.concurrent.locks.ReentrantLock;

public class DatabaseLocks extends SQLiteOpenHelper {
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Only the cache table is created here, while OkGo's helper also creates cookie, download and
     * upload tables in okgo.db.
     */
    private final TableDefinition cache = new TableDefinition("cache")
            .addColumn(new ColumnDefinition("key", "VARCHAR", true, true, false))
            .addColumn(new ColumnDefinition("localExpire", "INTEGER"))
            .addColumn(new ColumnDefinition("head", "BLOB"))
            .addColumn(new ColumnDefinition("data", "BLOB"));

    public DatabaseLocks() {
        super(Executors2.Holder.instance.application, "okgo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(cache.toSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (TableSchemaChecker.needsRebuild(db, cache)) {
            db.execSQL("DROP TABLE IF EXISTS cache");
            onCreate(db);
        }
    }
}
