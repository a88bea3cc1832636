/*
 * Splits adapter positions into an optional header, the basic items and an optional footer, and
 * routes view creation and binding to the matching abstract methods. getItemCount adds one for
 * each extra that is enabled. getItemViewType gives the header and footer reserved types and
 * shifts basic types up by TYPE_BASIC_OFFSET; onCreateViewHolder takes that offset off again
 * before asking the subclass. Binding is chosen by the holder's view type.
 */
package com.jalnotix.android.customview.RecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter with an optional header row at position 0 and an optional footer row at the
 * end around the basic items. Basic item types are asked with the position among the basic items;
 * onBindBasicItemView gets the adapter position (subclasses take the header off themselves).
 */
public abstract class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Reserved types at the bottom of the int range. Basic types are shifted by the offset
     * instead: basic type 0 is reported as 2, and onCreateViewHolder turns it back into 0.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
    private static final int TYPE_BASIC_OFFSET = 2;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        return onCreateBasicItemViewHolder(parent, viewType - TYPE_BASIC_OFFSET);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_HEADER) {
            onBindHeaderView(holder, position);
        } else if (type == TYPE_FOOTER) {
            onBindFooterView(holder, position);
        } else {
            // Receives the adapter position, so with a header present basic item 0 arrives as 1.
            onBindBasicItemView(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return getBasicItemCount() + (useHeader() ? 1 : 0) + (useFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (useHeader() && position == 0) {
            return TYPE_HEADER;
        }
        // The footer takes the last position: with a header and 3 basic items, position 0 is the
        // header, 1–3 are basic and 4 is the footer.
        if (useFooter() && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // The subclass is asked with the index among basic items: position 2 with a header asks
        // for basic item 1.
        return getBasicItemType(position - (useHeader() ? 1 : 0)) + TYPE_BASIC_OFFSET;
    }

    public abstract boolean useHeader();

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

    public abstract boolean useFooter();

    public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindFooterView(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

    public abstract int getBasicItemCount();

    public abstract int getBasicItemType(int position);
}
