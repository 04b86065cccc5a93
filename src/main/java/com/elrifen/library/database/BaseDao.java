/*
 * Base for data access objects. It opens a writable database from the given helper once, in the
 * constructor, and takes its lock from DatabaseLocks.lock. Subclasses that keep this default
 * therefore all guard their work with the same lock object.
 */
package com.elrifen.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseDao<T> {
    public SQLiteOpenHelper openHelper;
    public SQLiteDatabase database;
    public ReentrantLock lock = DatabaseLocks.lock;

    public BaseDao(SQLiteOpenHelper factory) {
        this.openHelper = factory;
        database = openDatabase();
    }

    public final SQLiteDatabase openDatabase() {
        return openHelper.getWritableDatabase();
    }

    /**
     * Accepts a null or already closed cursor, so it can be called from finally blocks.
     */
    public final void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
