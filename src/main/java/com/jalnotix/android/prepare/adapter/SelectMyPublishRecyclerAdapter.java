/*
 * Shows Scope items as rows with a type flag, cover, caption, owner name, creation date and a
 * check mark. Only one row can be selected at a time. Tapping a row records its position and
 * redraws the whole list so only that row shows the selected icon. Callers read the choice through
 * getSelectPosition.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SelectMyPublishRecyclerAdapter extends RecyclerView.Adapter<SelectMyPublishRecyclerAdapter.MyHolder> {

    public List<Scope> mDataList;
    /**
     * -1 means no row has been selected yet; only one position is held at a time.
     */
    private int selectPosition = -1;
    /**
     * Writes a four-digit year, then a two-digit month and day, separated by dots.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy.MM.dd");
    private ImageLoader mImageLoader;
    public LayoutInflater mInflater;

    public SelectMyPublishRecyclerAdapter(Context mContext, List<Scope> dataList) {
        this.mInflater = LayoutInflater.from(mContext);
        this.mDataList = dataList;
        this.mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyHolder(mInflater.inflate(R.layout.item_select_my_publish_layout, null));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        Scope itemScope = mDataList.get(position);
        // Only "MIXED" gets icon_flag_text; any other contentType, null included, gets
        // icon_flag_scope.
        holder.mFlagView.setImageResource(TextUtils.equals("MIXED", itemScope.contentType) ? R.drawable.icon_flag_text : R.drawable.icon_flag_scope);
        if (!TextUtils.isEmpty(itemScope.getCoverImage())) {
            mImageLoader.displayImage(itemScope.getCoverImage(), holder.mCoverView);
        } else {
            // Set explicitly so a recycled row does not keep the previous item's cover.
            holder.mCoverView.setImageResource(R.drawable.bg_defaule_pic);
        }
        holder.mNameView.setText(itemScope.getCaption());
        // Each Scope must have a non-null owner and creation time, because both are used here
        // without checks.
        holder.mOwnerNameView.setText(itemScope.getOwner().getName());
        holder.mTimeView.setText(mTimeFormat.format(itemScope.getCreationTime()));
        holder.mSelectFlagView.setImageResource(selectPosition == position ? R.drawable.icon_select_select : R.drawable.icon_select_normal);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped position comes from the bind-time capture. Redrawing every row clears
                // the previous check mark, and tapping the selected row again keeps it selected.
                selectPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public ImageView mCoverView;
        public TextView mNameView;
        public ImageView mFlagView;
        public TextView mOwnerNameView;
        public TextView mTimeView;
        public ImageView mSelectFlagView;

        public MyHolder(View itemView) {
            super(itemView);
            mCoverView = (ImageView) itemView.findViewById(R.id.item_iv_cover);
            mNameView = (TextView) itemView.findViewById(R.id.item_tv_scope_name);
            mFlagView = (ImageView) itemView.findViewById(R.id.item_iv_flag);
            mOwnerNameView = (TextView) itemView.findViewById(R.id.tv_owner_name);
            mTimeView = (TextView) itemView.findViewById(R.id.tv_create_time);
            mSelectFlagView = (ImageView) itemView.findViewById(R.id.item_iv_flag_check);
        }
    }
}
