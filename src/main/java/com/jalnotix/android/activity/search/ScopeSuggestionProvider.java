/*
 * Registers a recent-query suggestions provider under a fixed authority in queries-only mode, so
 * the platform can save and offer past search strings.
 */
package com.jalnotix.android.activity.search;

import android.content.SearchRecentSuggestionsProvider;

public class ScopeSuggestionProvider extends SearchRecentSuggestionsProvider  {
	public final static String AUTHORITY = "com.dalsanix.tujia.com.jalnotix.android.activity.search.ScopeSuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public ScopeSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

}
