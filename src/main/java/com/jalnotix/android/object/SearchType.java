package com.jalnotix.android.object;

/**
 * The result tab a search shows.
 */
public enum SearchType {
    PHOTO,
    SCOPE,
    USER
}
