/*
 * Serialises objects with Gson into a data column and reads them back through queries whose first
 * column is that JSON. Writes go through replace, so a row with the same primary key is swapped
 * for the new one. Link tables (scope_user, feed, feature_images) tie cached objects to users,
 * feeds or features, and list reads join or filter on them. Paged reads use limit pageSize offset
 * pageNo * pageSize, and the time column set on writes lets deleteOldData and deleteFeeds drop
 * rows by age.
 */
package com.jalnotix.android.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalnotix.android.object.SearchHistoryItem;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache: users, scopes, media, feeds, notifications, home features, feature images
 * and the search history. Objects are kept as JSON; every row carries its insert time (ms) for
 * deleteOldData. Pages are zero-based.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jalnotix_cache.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * One day in milliseconds, 86,400,000; being long keeps days * DAY from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final String[] CREATE_TABLES = {
            "create table user (_id integer primary key, data text, time integer)",
            "create table scope (_id integer primary key, data text, time integer)",
            "create table scope_user (scope_id integer, user_id integer, data text, time integer, primary key (scope_id, user_id))",
            "create table media (_id integer primary key, data text, time integer)",
            "create table feed (feed_id integer, media_id integer, user_id integer, data text, sort integer, time integer, primary key (feed_id, media_id, user_id))",
            "create table notification (_id integer primary key, user_id integer, data text, sort integer, time integer)",
            "create table feature (_id integer primary key, data text, time integer)",
            "create table feature_item (_id integer primary key autoincrement, feature_id integer, data text, time integer)",
            "create table feature_images (feature_id integer, feature_item_id integer, media_id integer, time integer, primary key (feature_id, feature_item_id, media_id))",
            "create table search_history (_id integer primary key autoincrement, user_id integer, type text, text text, time integer)"};

    /**
     * Dates are written and read as text in this pattern, so cached JSON parses back only if it
     * keeps it.
     */
    private final Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new, creating every table empty.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        close();
    }

    /**
     * The id goes in as text, which SQLite's integer affinity stores as an integer. A null id
     * leaves _id out, so tables with an integer key assign one.
     */
    private ContentValues row(Object id, Object data) {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("_id", String.valueOf(id));
        }
        values.put("data", mGson.toJson(data));
        values.put("time", System.currentTimeMillis());
        return values;
    }

    private void replace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes any row with the same primary key and inserts the new one. In
        // tables without an integer key the new row gets a new rowid, so ordering by rowid moves a
        // rewritten link to the end.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Binds every argument as its string form and parses the first column of each row as type; the
     * cursor is closed even when parsing throws.
     */
    private <T> List<T> read(Class<T> type, String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        List<T> items = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, params);
        try {
            while (cursor.moveToNext()) {
                items.add(mGson.fromJson(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Empties the table.
     */
    public void deleteData(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Deletes the row of that id; for search_history, every row of that user.
     */
    public void deleteData(String table, long id) {
        // search_history rows are matched on user_id, not on their own _id.
        getWritableDatabase().delete(table, ("search_history".equals(table) ? "user_id" : "_id") + " = ?",
                new String[] {String.valueOf(id)});
    }

    /**
     * Deletes the rows of the table written more than the given number of days ago.
     */
    public void deleteOldData(String table, int days) {
        // With days 7, rows whose time is more than 604,800,000 ms before now are deleted.
        getWritableDatabase().delete(table, "time < ?",
                new String[] {String.valueOf(System.currentTimeMillis() - days * DAY)});
    }

    public void insertUser(User user) {
        replace("user", row(user.getId(), user));
    }

    /**
     * Only id, name, avatar and signature are copied. The row is replaced whole, so other fields
     * of a fuller cached User are lost.
     */
    public void insertUser(ScopeUser scopeUser) {
        User user = new User();
        user.setId(scopeUser.getId());
        user.setName(scopeUser.getName());
        user.setAvatar(scopeUser.getAvatar());
        user.setSignature(scopeUser.getSignature());
        insertUser(user);
    }

    public void updateUser(User user) {
        insertUser(user);
    }

    public User getUser(long userId) {
        List<User> users = read(User.class, "select data from user where _id = ?", userId);
        // Null when the user is not cached.
        return users.isEmpty() ? null : users.get(0);
    }

    public void insertScope(Scope scope) {
        replace("scope", row(scope.getId(), scope));
    }

    public void updateScope(Scope scope) {
        insertScope(scope);
    }

    /**
     * Links the scope to its user's page of scopes.
     */
    public void insertScopeUser(Scope scope, ScopeUser scopeUser) {
        // There is no _id here: the key is (scope_id, user_id), and the data is the ScopeUser,
        // which getUserScopes reads back as the page's user.
        ContentValues values = row(null, scopeUser);
        values.put("scope_id", scope.getId());
        values.put("user_id", scopeUser.getId());
        replace("scope_user", values);
    }

    /**
     * Drops the scopes of that user's page and their links.
     */
    public void deleteScopes(long userId) {
        String[] args = {String.valueOf(userId)};
        // Scopes are deleted first because their ids are found through the links, which the next
        // line removes.
        getWritableDatabase().delete("scope", "_id in (select scope_id from scope_user where user_id = ?)", args);
        getWritableDatabase().delete("scope_user", "user_id = ?", args);
    }

    private List<Scope> getScopes(long userId, int pageNo, int pageSize) {
        // Scopes come in the order their links were written; page 2 of size 20 skips 40 rows.
        return read(Scope.class, "select s.data from scope s join scope_user u on s._id = u.scope_id"
                + " where u.user_id = ? order by u.rowid limit ? offset ?", userId, pageSize, pageNo * pageSize);
    }

    public List<ScopeBase> getUserScopeBases(long userId, int pageNo, int pageSize) {
        // Scope is a ScopeBase, so the list is copied into the wider element type.
        return new ArrayList<ScopeBase>(getScopes(userId, pageNo, pageSize));
    }

    public UserScopes getUserScopes(long userId, int pageNo, int pageSize) {
        // Any one link row of the user supplies the user; with no links the result is null.
        List<ScopeUser> users = read(ScopeUser.class, "select data from scope_user where user_id = ? limit 1", userId);
        if (users.isEmpty()) {
            return null;
        }
        UserScopes userScopes = new UserScopes();
        userScopes.setUser(users.get(0));
        userScopes.setScopes(getScopes(userId, pageNo, pageSize));
        return userScopes;
    }

    public void insertMedia(ImageInfo imageInfo) {
        replace("media", row(imageInfo.getId(), imageInfo));
    }

    /**
     * One row per media item of the feed, for the user whose feed it is.
     */
    public void insertFeed(Feed feed, Long mediaId, long userId) {
        ContentValues values = row(null, feed);
        values.put("feed_id", feed.getId());
        values.put("media_id", mediaId);
        values.put("user_id", userId);
        // sort holds the last update in ms, or 0 when it is unknown, so such feeds sort last.
        values.put("sort", feed.getLastUpdate() == null ? 0 : feed.getLastUpdate().getTime());
        replace("feed", values);
    }

    /**
     * Drops the user's feeds written more than the given number of days ago.
     */
    public void deleteFeeds(long userId, int days) {
        getWritableDatabase().delete("feed", "user_id = ? and time < ?",
                new String[] {String.valueOf(userId), String.valueOf(System.currentTimeMillis() - days * DAY)});
    }

    /**
     * Newest first, each feed once.
     */
    public List<Feed> getFeeds(long userId, int pageNo, int pageSize) {
        // The rows of one feed, one per media item, collapse into one; SQLite takes the bare data
        // column from the row holding max(sort).
        return read(Feed.class, "select data from feed where user_id = ? group by feed_id"
                + " order by max(sort) desc limit ? offset ?", userId, pageSize, pageNo * pageSize);
    }

    public void insertNotification(NotificationItem item) {
        ContentValues values = row(item.getId(), item);
        values.put("user_id", item.getReceiverId());
        // The creation time in ms orders the list newest first; unknown times give 0 and sort
        // last.
        values.put("sort", item.getCreationTime() == null ? 0 : item.getCreationTime().getTime());
        replace("notification", values);
    }

    public List<NotificationItem> getNotificationItems(long userId, int pageNo, int pageSize) {
        return read(NotificationItem.class, "select data from notification where user_id = ?"
                + " order by sort desc limit ? offset ?", userId, pageSize, pageNo * pageSize);
    }

    /**
     * Keeps the feature and, apart, each of its items in order.
     */
    public void insertFeature(Feature feature) {
        List<FeatureItem> items = feature.getItemList();
        // Items are taken out so the feature JSON holds none, and put back in finally, so the
        // caller's object ends unchanged even if writing throws.
        feature.setItemList(null);
        try {
            replace("feature", row(feature.getId(), feature));
        } finally {
            feature.setItemList(items);
        }
        if (items != null) {
            for (FeatureItem item : items) {
                // No _id is given, so each call appends new item rows; rows from earlier calls for
                // the same feature stay, and getFeatures returns them too.
                ContentValues values = row(null, item);
                values.put("feature_id", feature.getId());
                replace("feature_item", values);
            }
        }
    }

    public List<Feature> getFeatures() {
        // _id is the rowid here, so features come in id order; each then needs its own query for
        // its items, which come in insertion order.
        List<Feature> features = read(Feature.class, "select data from feature order by rowid");
        for (Feature feature : features) {
            feature.setItemList(read(FeatureItem.class,
                    "select data from feature_item where feature_id = ? order by _id", feature.getId()));
        }
        return features;
    }

    public void insertFeatureImages(long featureId, long featureItemId, ImageInfo imageInfo) {
        // Only the link is stored. The ImageInfo must be cached with insertMedia, or the join in
        // getFeatureImages drops it.
        ContentValues values = new ContentValues();
        values.put("feature_id", featureId);
        values.put("feature_item_id", featureItemId);
        values.put("media_id", imageInfo.getId());
        values.put("time", System.currentTimeMillis());
        replace("feature_images", values);
    }

    public void deleteFeatureImages(long featureId, long featureItemId) {
        getWritableDatabase().delete("feature_images", "feature_id = ? and feature_item_id = ?",
                new String[] {String.valueOf(featureId), String.valueOf(featureItemId)});
    }

    public List<ImageInfo> getFeatureImages(Long featureId, Long featureItemId, Integer pageNo, Integer pageSize) {
        // pageNo and pageSize must not be null, since pageNo * pageSize unboxes them.
        return read(ImageInfo.class, "select m.data from feature_images f join media m on m._id = f.media_id"
                + " where f.feature_id = ? and f.feature_item_id = ? order by f.rowid limit ? offset ?",
                featureId, featureItemId, pageSize, pageNo * pageSize);
    }

    public void insertSearchHistory(SearchHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("user_id", item.getUserId());
        values.put("type", item.getType());
        values.put("text", item.getText());
        values.put("time", System.currentTimeMillis());
        // A plain insert, so repeats of the same text are kept as separate rows.
        getWritableDatabase().insert("search_history", null, values);
    }

    /**
     * The user's searches of that type, the last inserted first.
     */
    public ArrayList<String> getSearchHistory(long userId, String type) {
        ArrayList<String> items = new ArrayList<String>();
        // Ordering is by the autoincrement _id, and the text column is returned as is, without
        // Gson.
        Cursor cursor = getReadableDatabase().rawQuery(
                "select text from search_history where user_id = ? and type = ? order by _id desc",
                new String[] {String.valueOf(userId), type});
        try {
            while (cursor.moveToNext()) {
                items.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
