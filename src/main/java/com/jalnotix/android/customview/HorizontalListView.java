/*
 * Shows a ListAdapter's rows in a RecyclerView laid out as a single horizontal row. setAdapter
 * wraps the ListAdapter in ListAdapterBridge, which reports the adapter's count and view types and
 * asks it for each row's view. Each of those views is hosted inside a FrameLayout holder. Changes
 * the ListAdapter announces become a full RecyclerView refresh. Row clicks go to an optional
 * AdapterView.OnItemClickListener, by adapter position.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling list of the rows of a ListAdapter (a RecyclerView does the work).
 */
public class HorizontalListView extends RecyclerView {

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal and not reversed, so position 0 is at the left.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setAdapter(ListAdapter adapter) {
        // This view is passed on as the parent argument of every ListAdapter.getView call.
        setAdapter(new ListAdapterBridge(this, adapter));
    }

    public void setSelection(int position) {
        scrollToPosition(position);
    }

    /**
     * Shows the views of a ListAdapter in a RecyclerView: each holder keeps the adapter's view for
     * reuse as its convertView, and data set changes are passed on.
     */
    public static class ListAdapterBridge extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ViewGroup mParent;
        private final ListAdapter mAdapter;
        private AdapterView.OnItemClickListener mOnItemClickListener;

        public ListAdapterBridge(ViewGroup parent, ListAdapter adapter) {
            mParent = parent;
            mAdapter = adapter;
            // Both change and invalidation become a full refresh, since a DataSetObserver carries
            // no per-item detail.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetChanged();
                }
            });
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            return mAdapter.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // RecyclerView pools holders by this type, so the view offered back as convertView in
            // onBindViewHolder came from a row of the same type, as ListAdapter.getView expects.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The frame starts empty; the row's view is added at bind time. The anonymous subclass
            // is needed because RecyclerView.ViewHolder is abstract.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(((RecyclerView) parent).getLayoutManager().generateDefaultLayoutParams());
            return new RecyclerView.ViewHolder(frame) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // The view from this holder's previous bind, if there is one, is offered back as
            // convertView.
            View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
            View view = mAdapter.getView(position, old, mParent);
            // If the adapter reused the view, it is already in the frame. Otherwise the frame is
            // emptied and the new view added, keeping only its width and height, or full width and
            // wrapped height when it has no params.
            if (view != old) {
                frame.removeAllViews();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                frame.addView(view, lp == null ? new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        : new FrameLayout.LayoutParams(lp.width, lp.height));
            }
            // Set again on every bind, so a listener set later takes effect as rows are rebound.
            frame.setOnClickListener(mOnItemClickListener == null ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind, so the position is still
                    // right after later inserts or removals; no AdapterView exists, hence the null
                    // parent.
                    int pos = holder.getAdapterPosition();
                    if (pos != NO_POSITION) {
                        mOnItemClickListener.onItemClick(null, v, pos, mAdapter.getItemId(pos));
                    }
                }
            });
        }
    }
}
