/*
 * Shows FoundItemTopic entries as item_hot_topic rows with an image, caption and view count. Each
 * row's root view carries its topic as the tag, and onClick passes that tag to the registered
 * listener. Images come from the shared loader returned by ScopeImageUtils, using scopegradiant as
 * the placeholder.
 */
package com.jalnotix.android.activity.find.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.FoundItemTopic;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class HotTopicRecyclerViewAdapter extends
        RecyclerView.Adapter<HotTopicHolder> implements View.OnClickListener {

    private List<FoundItemTopic> mList;
    private Context mContext;
    private DisplayImageOptions mDisplayOptions;
    private ImageLoader mImageLoader;

    private onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = null;

    public HotTopicRecyclerViewAdapter(List<FoundItemTopic> list,
            Context context) {
        mList = list;
        mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // Only the placeholder images are set here, so caching and bitmap settings stay at the
        // library's defaults.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant)
                .build();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until setOnItemClickListener supplies a listener.
        if (mOnRecyclerViewItemClickListener != null) {
            mOnRecyclerViewItemClickListener.onItemClick(v,
                    (FoundItemTopic) v.getTag());
        }
    }

    public void setOnItemClickListener(
            onRecyclerViewItemClickListener listener) {
        mOnRecyclerViewItemClickListener = listener;
    }

    @Override
    public HotTopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_hot_topic, parent, false);
        return new HotTopicHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HotTopicHolder holder, int position) {
        // The tag and listener are set on every bind, so the whole row reports the topic currently
        // shown in it.
        holder.mItemView.setTag(mList.get(position));
        holder.mItemView.setOnClickListener(this);
        mImageLoader.displayImage(mList.get(position).url, holder.ivPhoto, mDisplayOptions);
        holder.tvMsg.setText(mList.get(position).caption);
        // Appending "" gives setText a String. For example, a count of 1520 displays as "1520",
        // whereas a bare int argument would be treated as a string resource id.
        holder.tvVisitNumber.setText(mList.get(position).viewCount + "");
    }

    @Override
    public int getItemCount() {
        // mList must be non-null, since the constructor stores it without checking.
        return mList.size();
    }

    public static interface onRecyclerViewItemClickListener {
        void onItemClick(View view, FoundItemTopic data);
    }
}
