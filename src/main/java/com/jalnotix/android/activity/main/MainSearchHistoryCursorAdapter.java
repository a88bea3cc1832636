/*
 * Shows search-history strings in a cursor-driven list, taking each row's text from an in-memory
 * list instead of from the cursor's columns, and keeps that list to at most five unique entries.
 */
package com.jalnotix.android.activity.main;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnotix.android.R;

import java.util.List;

public class MainSearchHistoryCursorAdapter extends CursorAdapter {
    private List<String> items;
    /**
     * Cap on the history list; both add methods trim back to this size after inserting.
     */
    private static int MAX_SEARCH_HISTORY = 5;
    private TextView text;

    public MainSearchHistoryCursorAdapter(Context context, Cursor c, List<String> items) {
        super(context, c, false);
        this.items = items;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        text = (TextView) view.findViewById(R.id.text);
        // The cursor position indexes the list directly, so the list needs at least as many
        // entries as the cursor has rows.
        text.setText(items.get(cursor.getPosition()));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.search_history_item, parent, false);
        text = (TextView) view.findViewById(R.id.text);
        return view;
    }

    /**
     * Duplicates are ignored. New items are appended and the oldest, at index 0, is dropped once
     * the list exceeds five.
     */
    public void addItem(String item) {
        if (!items.contains(item)) {
            items.add(item);
            if (items.size() > MAX_SEARCH_HISTORY) {
                items.remove(0);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Prepends and drops the last item when over the cap; for example, [a,b,c,d,e] plus "f"
     * becomes [f,a,b,c,d].
     */
    public void insertItem(String item) {
        if (!items.contains(item)) {
            items.add(0, item);
            if (items.size() > MAX_SEARCH_HISTORY) {
                items.remove(items.size() - 1);
            }
            notifyDataSetChanged();
        }
    }
}
