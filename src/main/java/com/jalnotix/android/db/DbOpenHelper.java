/*
 * Wraps one SQLite database file. The first open creates its table from SqlConstants. Each helper
 * opens the database on demand and passes its arguments straight to the matching SQLiteDatabase
 * call.
 */
package com.jalnotix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the picture-text drafts database and runs DbManager's statements on it.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "text_info.db";
    private static final int DB_VERSION = 1;

    public DbOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SqlConstants.CreateTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert(table, null, values);
    }

    public int delete(String table, String whereClause, String... whereArgs) {
        // Returns the number of rows removed; update likewise returns the number of rows changed.
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String... whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * The caller closes the cursor.
     */
    public Cursor query(String sql, String... selectionArgs) {
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }
}
