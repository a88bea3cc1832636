/*
 * Shows each string of an array as one item_search_most row. A tap hands that row's string to the
 * registered listener through the view tag.
 */
package com.jalnotix.android.activity.find.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;

public class SearchMostRecyclerViewAdapter extends RecyclerView.Adapter<SearchMostHolder> implements View.OnClickListener {
    /**
     * msg and color are read at the same index, and getItemCount uses msg.length. color must
     * therefore be at least as long as msg, or onBindViewHolder throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] msg;
    private int[] color;

    private onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = null;

    public SearchMostRecyclerViewAdapter(String[] message , int[] color){
        msg = message;
        this.color = color;
    }

    @Override
    public void onClick(View v) {
        if (mOnRecyclerViewItemClickListener != null) {
            mOnRecyclerViewItemClickListener.onItemClick(v, (String) v.getTag());
        }
    }

    public void setOnItemClickListener(onRecyclerViewItemClickListener listener) {
        this.mOnRecyclerViewItemClickListener = listener;
    }

    @Override
    public SearchMostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_most, parent, false);
        // The whole row is clickable. The listener is set once when the view is created and is
        // reused when the row is recycled.
        itemView.setOnClickListener(this);
        return new SearchMostHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchMostHolder holder, int position) {
        if (color[position]==1){
        }
        holder.message.setText(msg[position]);
        // The tag is the displayed text, so onClick reports exactly the string the user tapped.
        holder.itemView.setTag(msg[position]);
    }

    @Override
    public int getItemCount() {
        return msg.length;
    }

    public static interface onRecyclerViewItemClickListener {
        void onItemClick(View view , String data);
    }

}
