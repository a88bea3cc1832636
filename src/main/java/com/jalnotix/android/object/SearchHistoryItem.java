package com.jalnotix.android.object;

/**
 * One search string of a user, kept under its search type ("main_search", "map_search").
 */
public class SearchHistoryItem {

    private long userId;
    private String type;
    private String text;

    public SearchHistoryItem(long userId, String type, String text) {
        this.userId = userId;
        this.type = type;
        this.text = text;
    }

    public long getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
