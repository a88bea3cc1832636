/*
 * Shows a RecyclerView list with a fixed header at position 0 followed by one row per
 * FeatureItemInfo. Each row shows a label, an optional description, a date, a view count and a
 * nested image grid backed by LiveImageAdapter. Tapping the row or any cell in its grid opens
 * ScopeMineActivity for that item's key. Adapter positions are shifted by one against the data
 * list because of the header.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.bean.FeatureItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveRecyclerAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<FeatureItemInfo> mDataList;
    /**
     * Formats each item's start time as year-month-day.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public LiveRecyclerAdapter(Context context, ArrayList<FeatureItemInfo> dataList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header type is Integer.MIN_VALUE, so it cannot clash with the 0 used for data rows.
        return viewType == Integer.MIN_VALUE
                ? new MyHeaderHolder(mInflater.inflate(R.layout.header_old_live, null))
                : new MyViewHolder(mInflater.inflate(R.layout.item_live_layout, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header, which needs no binding; position n shows data item n - 1.
        if (position != 0) {
            MyViewHolder mHolder = (MyViewHolder) holder;
            final FeatureItemInfo itemInfo = mDataList.get(position - 1);
            mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goScopeActivity(itemInfo);
                }
            });

            mHolder.mTitleTv.setText(itemInfo.label);

            if (!TextUtils.isEmpty(itemInfo.description)) {
                mHolder.mDescriptionTv.setVisibility(View.VISIBLE);
                mHolder.mDescriptionTv.setText(itemInfo.description);
            } else {
                mHolder.mDescriptionTv.setVisibility(View.GONE);
            }

            // A new LiveImageAdapter is built on each bind, with the total media count from stats
            // when present, or -1 when stats is null.
            if (itemInfo.attachImages != null) {
                mHolder.mGridView.setVisibility(View.VISIBLE);
                mHolder.mGridView.setAdapter(new LiveImageAdapter(
                        mContext, itemInfo.attachImages, itemInfo.stats == null ? -1 : itemInfo.stats.mediaCount));
                // Every cell in the grid opens the same screen as a tap on the row.
                mHolder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        goScopeActivity(itemInfo);
                    }
                });
            } else {
                mHolder.mGridView.setVisibility(View.GONE);
            }
            // startTime is taken as milliseconds since the epoch, as java.util.Date expects.
            mHolder.mDateTv.setText(mDateFormat.format(new Date(itemInfo.startTime)));
            // When stats is null the count text is cleared, so a recycled row does not keep its
            // earlier text.
            if (itemInfo.stats != null) {
                mHolder.mCountTv.setText(String.valueOf(itemInfo.stats.getViewCount()));
            } else {
                mHolder.mCountTv.setText("");
            }
        }
    }

    private void goScopeActivity(FeatureItemInfo itemInfo){
        // An item with an empty or null key opens nothing; the key is parsed as a long, so a
        // non-numeric key throws NumberFormatException.
        if (!TextUtils.isEmpty(itemInfo.key)) {
            Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
            mIntent.putExtra("ScopeId", Long.parseLong(itemInfo.key));
            mContext.startActivity(mIntent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header.
        return position == 0 ? Integer.MIN_VALUE : 0;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, so not even the header is shown; otherwise the header adds one
        // to the item count.
        return mDataList == null ? 0 : mDataList.size() + 1;
    }

    /**
     * headerView.
     */
    public class MyHeaderHolder extends RecyclerView.ViewHolder {

        /**
         * Binds nothing; the header layout is static.
         */
        public MyHeaderHolder(View view) {
            super(view);
        }
    }

    /**
     * 直播item的View
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitleTv;
        public TextView mDescriptionTv;
        public GridView mGridView;
        public TextView mCountTv;
        public TextView mDateTv;

        /**
         * Looks up the row's views once when the row layout is inflated.
         */
        public MyViewHolder(View view) {
            super(view);
            mTitleTv = (TextView) view.findViewById(R.id.item_tv_title);
            mDescriptionTv = (TextView) view.findViewById(R.id.item_tv_description);
            mDateTv = (TextView) view.findViewById(R.id.item_tv_date);
            mCountTv = (TextView) view.findViewById(R.id.item_tv_count);
            mGridView = (GridView) view.findViewById(R.id.gv_pic_all);
        }
    }
}
