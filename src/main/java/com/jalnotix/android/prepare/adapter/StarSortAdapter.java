/*
 * Renders a ranking list of stars with one row per StarItemBean, where a star's place in the list
 * is its rank. The top three rows show a medal image in place of a number, and later rows show the
 * 1-based rank as text. Each row also shows the avatar, the name, the score and, when one is
 * present, a fan's user name. Rows are recycled through a SortHolder kept in the view tag, and
 * updateData swaps the list and redraws.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.prepare.bean.StarItemBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * Desc：明星排行榜Adapter
 * Package：com.jalnotix.android.prepare.adapter
 */
public class StarSortAdapter extends BaseAdapter {
    private List<StarItemBean> mStarItemBeen;
    private Context mContext;
    private ImageLoader mImageLoader;

    public StarSortAdapter(List<StarItemBean> mlist, Context context) {
        this.mStarItemBeen = mlist;
        this.mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    /**
     * Replaces the list reference and notifies the list view, so rank numbers follow the new
     * order.
     */
    public void updateData(List<StarItemBean> mlist) {
        this.mStarItemBeen = mlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStarItemBeen.size();
    }

    @Override
    public Object getItem(int position) {
        return mStarItemBeen.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortHolder sortHolder = null;
        // A new row and its holder are created only when there is no recycled view; otherwise the
        // holder cached in the tag is reused.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_star_sort, null);
            sortHolder = new SortHolder(convertView);
            convertView.setTag(sortHolder);
        } else {
            sortHolder = (SortHolder) convertView.getTag();
        }


        // Positions 0 to 2 swap the text rank for an image. Visibility is set in both branches
        // because a recycled row may come from the other kind.
        if (position < 3) {
            sortHolder.llSortNumber.setVisibility(View.GONE);
            sortHolder.ivSortNumber.setVisibility(View.VISIBLE);
            if (position == 0) {
                sortHolder.ivSortNumber.setImageResource(R.drawable.star_sort_first);
            } else if (position == 1) {
                sortHolder.ivSortNumber.setImageResource(R.drawable.star_sort_second);
            } else if (position == 2) {
                sortHolder.ivSortNumber.setImageResource(R.drawable.star_sort_thirdly);
            }
        } else {
            sortHolder.llSortNumber.setVisibility(View.VISIBLE);
            sortHolder.ivSortNumber.setVisibility(View.GONE);
            // The rank text is position + 1, so the fourth row (position 3) shows 4.
            sortHolder.tvSortNumber.setText((position + 1) + "");
        }

        sortHolder.starName.setText(mStarItemBeen.get(position).name);
        mImageLoader.displayImage(mStarItemBeen.get(position).headImg, sortHolder.starAvatar);
        // Concatenating with "" turns the score into a String, so setText shows the value itself.
        sortHolder.score.setText(mStarItemBeen.get(position).score + "");
        // An empty or null userName hides the whole fan block; otherwise the block is shown and
        // filled, so a recycled row never keeps a previous fan's name.
        if (TextUtils.isEmpty(mStarItemBeen.get(position).userName)) {
            sortHolder.fansScore.setVisibility(View.GONE);
        } else {
            sortHolder.fansScore.setVisibility(View.VISIBLE);
            sortHolder.fansName.setText(mStarItemBeen.get(position).userName);
        }
        return convertView;
    }

    /**
     * Caches the row's view lookups once per inflated row; the fans fields hold the optional block
     * that bind step hides or shows.
     */
    private class SortHolder {
        private LinearLayout llSortNumber;
        private TextView tvSortNumber;
        private ImageView ivSortNumber;
        private RoundImageView starAvatar;
        private TextView starName;
        private TextView score;
        private TextView fansName;
        private LinearLayout fansScore;


        public SortHolder(View mView) {
            llSortNumber = (LinearLayout) mView.findViewById(R.id.ll_sort_number);
            tvSortNumber = (TextView) mView.findViewById(R.id.tv_sort_number);
            ivSortNumber = (ImageView) mView.findViewById(R.id.iv_sort_number);
            starAvatar = (RoundImageView) mView.findViewById(R.id.star_sort_avatar);
            starName = (TextView) mView.findViewById(R.id.tv_star_name);
            score = (TextView) mView.findViewById(R.id.tv_star_sort_score);
            fansName = (TextView) mView.findViewById(R.id.tv_fans_name);
            fansScore = (LinearLayout) mView.findViewById(R.id.ll_last_fans);
        }
    }


}
