package com.jalnotix.android.sqlite.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jalnotix.android.object.SearchHistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search screens save a user's history by deleting it and inserting the list from its last
 * entry back to its first, and read it back by user and type: the list comes back as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryComesBackTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** As saveSearchHistoryToSqlite in the search screens. */
    private void save(List<String> items, long userId, String type) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        db.deleteData("search_history", userId);
        try {
            for (int i = items.size(); i > 0; i--) {
                db.insertSearchHistory(new SearchHistoryItem(userId, type, items.get(i - 1)));
            }
        } finally {
            db.closeDB();
        }
    }

    /** As getSearchHistory in the search screens. */
    private ArrayList<String> read(long userId, String type) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        try {
            return db.getSearchHistory(userId, type);
        } finally {
            db.closeDB();
        }
    }

    @Test
    public void historyComesBackInItsOrderPerUserAndType() {
        save(Arrays.asList("cats", "sea", "Ann's cat"), 1, "main_search");
        save(Arrays.asList("other"), 2, "main_search");
        assertEquals(Arrays.asList("cats", "sea", "Ann's cat"), read(1, "main_search"));
        assertEquals(Arrays.asList("other"), read(2, "main_search"));
        assertEquals(new ArrayList<String>(), read(1, "map_search"));

        // a new search moves to the front and the saved list replaces the old one
        save(Arrays.asList("dogs", "cats", "sea"), 1, "main_search");
        assertEquals(Arrays.asList("dogs", "cats", "sea"), read(1, "main_search"));
        assertEquals(Arrays.asList("other"), read(2, "main_search"));
    }
}
