/*
 * Holds SQL text and column names as string constants: the schema and lookups for the text_info
 * draft table used by DbManager, plus queries on the files and item tables. Every value is bound
 * through a ? placeholder instead of being joined into the SQL text.
 */
package com.jalnotix.android.db;

/**
 * sql语句常量类
 *
 */
public class SqlConstants {

    /**
     * Refers to constants declared further down. The qualified names make that forward reference
     * legal, and every part is a compile-time constant, so the string is built at compile time
     * with no null pieces. Declaring _id as integer primary key makes it the table's rowid.
     */
    public static final String CreateTableSql = "create table if not exists " + SqlConstants.Table_Name + "("
        + "_id integer primary key,"
        + SqlConstants.Key_UserId + " integer,"
        + SqlConstants.Key_Title + " text,"
        + SqlConstants.Key_CoverPath + " text,"
        + SqlConstants.Key_Content + " text,"
        + SqlConstants.Key_ExtraInfo + " text,"
        + SqlConstants.Key_CreateTime + " integer)";

    /** Table name */
    public static final String Table_Name = "text_info";
    /** Storage query */
    public static final String StoreQuerySql = "select * from files where filepath = ? and filename = ? and store = ?";
    /** Single file query */
    public static final String SingleQuerySql = "select * from files where filepath = ? and filename = ?";
    /** Put storage */
    public static final String UPDATESTORE = "UPDATE files SET store = ? WHERE filepath = ? and filename = ?";
    /** Download query */
    public static final String DownLoadFileQuerySql = "select * from files where filepath = ? and filename = ? and version = ? and download = ?";
    /** Get download list */
    public static final String GetDownloadListSql = "select * from files where download = ?";
    /** Get collected list */
    public static final String GetStoreListSql = "select * from files where store = ? and download = 1";
    /** Scan equipment list query  */
    public static final String SelectEquipmentBeanSql = "select * from item";

    /** User id key */
    public static final String Key_UserId = "user_id";
    /** Cover path key */
    public static final String Key_Title = "cover_path";
    /** Title key */
    public static final String Key_CoverPath = "title";
    /** Content key */
    public static final String Key_Content = "content";
    /** Extra info key */
    public static final String Key_ExtraInfo = "extra_info";
    /** Save time key */
    public static final String Key_CreateTime = "create_time";

    /**
     * Used by DbManager.getInfoList, with the user id bound to the placeholder.
     */
    public static final String GetInfoByUserSql = "select * from " + Table_Name + " where " + Key_UserId + " = ?";
    /**
     * Used by DbManager.getInfo, with the row id bound to the placeholder.
     */
    public static final String GetInfoByIdSql = "select * from " + Table_Name + " where _id = ?";
}
