package com.jalnotix.android.activity.mapSearch;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent map searches, one query a line; AUTHORITY is the one GaodeMapSearchActivity saves under.
 */
public class MapSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.dalsanix.tujia.com.jalnotix.android.activity.mapSearch.MapSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MapSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
