/*
 * Holds the item_search_most TextView of one search row for SearchMostRecyclerViewAdapter to fill.
 */
package com.jalnotix.android.activity.find.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalnotix.android.R;

class SearchMostHolder extends RecyclerView.ViewHolder {
    public TextView message;

    public SearchMostHolder(View itemView) {
        super(itemView);
        this.message = (TextView) itemView.findViewById(R.id.item_search_most);
    }
}
