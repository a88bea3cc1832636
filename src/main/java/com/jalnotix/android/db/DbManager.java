/*
 * Stores and reads locally saved picture-and-text drafts in one SQLite table through a single
 * shared instance. getInstance builds that instance on its first call, using that call's Context,
 * and returns the same one afterwards. Every method goes through the DbOpenHelper with the column
 * names from SqlConstants. Inserts return the new row's _id, read back with last_insert_rowid().
 * Updates and deletes address rows by that _id, and each update also rewrites create_time with the
 * current time. Draft content is kept as the Gson JSON of the ItemModel list.
 */
package com.jalnotix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.jalnotix.android.prepare.adapter.PictureTextEditAdapter;

import java.util.ArrayList;

/**
 * 当前编辑图文数据库管理工具类
 *
 */
public class DbManager {

    /**
     * Created on the first getInstance call; the Context passed to any later call is ignored.
     */
    private static DbManager mInstance;
    private Context mContext;
    private DbOpenHelper mDbOpenHelper;
    private Gson mGson;

    private DbManager(Context context) {
        mContext = context;
        if (mDbOpenHelper == null) {
            mDbOpenHelper = new DbOpenHelper(context);
        }
        if (mGson == null) {
            mGson = new Gson();
        }
    }

    public static DbManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DbManager(context);
        }
        return mInstance;
    }

    /**
     * Inserts a row holding only the user id, so the other columns stay null. Returns the new _id,
     * or -1 when the id query yields no row.
     */
    public long insertItem(long userId) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_UserId, userId);
        mDbOpenHelper.insert(SqlConstants.Table_Name, values);
        // last_insert_rowid() gives the rowid of the latest insert on this connection, which
        // equals _id because _id is an integer primary key. The query repeats that value once per
        // table row, so only the first row is read.
        Cursor cursor = mDbOpenHelper.query("select last_insert_rowid() from " + SqlConstants.Table_Name);
        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * coverPath is stored under Key_Title and title under Key_CoverPath. Those constants hold the
     * column names cover_path and title, so each value lands in the column of its own name.
     */
    public long insertItemInfo(long userId, String coverPath, String title,
            ArrayList<PictureTextEditAdapter.ItemModel> modelList) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_UserId, userId);
        values.put(SqlConstants.Key_Title, coverPath);
        values.put(SqlConstants.Key_CoverPath, title);
        values.put(SqlConstants.Key_Content, mGson.toJson(modelList));
        // Epoch milliseconds. Every update rewrites this, so it also tracks the last change.
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.insert(SqlConstants.Table_Name, values);
        Cursor cursor = mDbOpenHelper.query("select last_insert_rowid() from " + SqlConstants.Table_Name);
        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Deletes by _id; an id with no matching row deletes nothing.
     */
    public void deleteItemInfo(long id) {
        mDbOpenHelper.delete(SqlConstants.Table_Name, "_id = ?", String.valueOf(id));
    }

    /**
     * The value is written to the cover_path column, the name Key_Title holds.
     */
    public void updateItemTitle(long id, String coverPath) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_Title, coverPath);
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.update(SqlConstants.Table_Name, values, "_id = ?", String.valueOf(id));
    }

    /**
     * The value is written to the title column, the name Key_CoverPath holds.
     */
    public void updateItemCoverPath(long id, String title) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_CoverPath, title);
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.update(SqlConstants.Table_Name, values, "_id = ?", String.valueOf(id));
    }

    public void updateItemContent(long id, String json) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_Content, json);
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.update(SqlConstants.Table_Name, values, "_id = ?", String.valueOf(id));
    }

    /**
     * The JSON string is stored as given, with no Gson conversion here.
     */
    public void updateItemExtraInfo(long id, String json) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_ExtraInfo, json);
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.update(SqlConstants.Table_Name, values, "_id = ?", String.valueOf(id));
    }

    /**
     * Uses the same column mapping as insertItemInfo. The content column is replaced with the JSON
     * of the whole new list.
     */
    public void updateItemInfo(long id, String coverPath, String title,
            ArrayList<PictureTextEditAdapter.ItemModel> modelList) {
        ContentValues values = new ContentValues();
        values.put(SqlConstants.Key_Title, coverPath);
        values.put(SqlConstants.Key_CoverPath, title);
        values.put(SqlConstants.Key_Content, mGson.toJson(modelList));
        values.put(SqlConstants.Key_CreateTime, System.currentTimeMillis());
        mDbOpenHelper.update(SqlConstants.Table_Name, values, "_id = ?", String.valueOf(id));
    }

    /**
     * Returns an open Cursor over every row of this user; the caller owns it and must close it.
     */
    public Cursor getInfoList(long userId) {
        return mDbOpenHelper.query(SqlConstants.GetInfoByUserSql, String.valueOf(userId));
    }

    /**
     * Yields at most one row, since _id is the primary key.
     */
    public Cursor getInfo(long id) {
        return mDbOpenHelper.query(SqlConstants.GetInfoByIdSql, String.valueOf(id));
    }

}
