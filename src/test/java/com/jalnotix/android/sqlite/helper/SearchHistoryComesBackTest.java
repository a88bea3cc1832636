/*
 * Opens the search screen, submits two queries through its SearchView, then takes the activity
 * through pause, stop and destroy so that it is left. A second instance is built, and the cursor
 * behind its search box's suggestions must hold both queries, newest first.
 */
package com.jalnotix.android.sqlite.helper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v7.widget.SearchView;

import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.search.SearchFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * J22: the searches of a first visit to the search screen, right after sign-in, are saved when it
 * is left and offered again, newest first, on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryComesBackTest extends SignedInUserOnBackend {

    @Test
    public void firstVisitsSearchesAreOfferedOnTheNext() {
        ActivityController<SearchFragmentActivity> first = Robolectric.buildActivity(SearchFragmentActivity.class).setup();
        SearchView box = first.get().findViewById(R.id.main_searchView);
        for (String query : new String[]{"cats", "sea"}) {
            // Passing true submits the query, as the keyboard's search key would.
            box.setQuery(query, true);
            // Idling 300 ms lets work posted by the submit run before the next query goes in.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // The history is saved when the screen is left, so the whole teardown must finish before
        // the second visit is built.
        first.pause().stop().destroy();

        SearchFragmentActivity next = Robolectric.buildActivity(SearchFragmentActivity.class).setup().get();
        Cursor offered = ((SearchView) next.findViewById(R.id.main_searchView)).getSuggestionsAdapter().getCursor();
        List<String> texts = new ArrayList<String>();
        while (offered.moveToNext()) texts.add(offered.getString(offered.getColumnIndex("text")));
        // The order is the reverse of submission: sea was searched last, so it comes first.
        assertEquals(Arrays.asList("sea", "cats"), texts);
    }
}
