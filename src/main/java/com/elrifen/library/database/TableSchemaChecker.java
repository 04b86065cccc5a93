/*
 * Decides whether a table must be rebuilt. It first checks sqlite_master for the table, then
 * compares the live columns with a TableDefinition. The answer is true for a missing table, a null
 * or closed database, a failed lookup, a different column count, or a live column name absent from
 * the definition; only a full match gives false.
 */
package com.elrifen.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrifen.library.strings.StringBuilders;

/**
 * Check whether a table needs to rebuild.
 */
public final class TableSchemaChecker{
    /**
     * if table is not exist, return true
     *
     * @return true for rebuild the table, false for skip.
     */
    public static boolean needsRebuild(SQLiteDatabase db, TableDefinition def) {
        // isExist starts false, so a null database, a null name, a closed database or a failed
        // query all count as a missing table and lead to a rebuild.
        boolean isExist = false;
        if (db != null && def.name != null) {
            if (db != null && db.isOpen()) {
                Cursor cur = null;
                try {
                    cur = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                            new String[]{"table", def.name});
                    if (cur.moveToFirst()) {
                        int count = cur.getInt(0);
                        isExist = count > 0;
                    }
                } catch (Exception e) {
                    // ignored.
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }

        if (!isExist) {
            return true;
        }

        //表定义与定义中有差异时,重新构建
        Cursor cursor = db.rawQuery(StringBuilders.newBuilder("select * from ").append(def.name).toString(), null);
        if (cursor == null) {
            return false;
        }

        try {
            int columnCount = def.columns.size();
            // The count is checked first; for example, a definition with 3 columns against a table
            // with 4 returns true at once.
            if (columnCount != cursor.getColumnCount()) {
                return true;
            }

            // Each live column name is looked up anywhere in the definition, so column order does
            // not affect the result.
            for (int i = 0; i < columnCount; i++) {
                String name = cursor.getColumnName(i);
                int index = -1;
                for (int j = 0, N = def.columns.size(); j < N; j++) {
                    ColumnDefinition def2 = (ColumnDefinition) def.columns.get(j);
                    if (def2.name.equals(name)) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
