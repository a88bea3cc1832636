/*
 * Binds a list of topic beans to hot-topic cards in a RecyclerView and forwards taps to a
 * listener. onBindViewHolder stores each card's bean as the view tag and registers the adapter
 * itself as the click listener. onClick then reads the bean back from the tapped view and passes
 * it to the listener set with setOnItemClickListener. Cover images load through the shared loader,
 * with one placeholder drawable for loading, empty URI and failure. setNewData swaps the whole
 * list and redraws every card.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.TopicInfoBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AllHotTopicRecyclerViewAdapter extends RecyclerView.Adapter<HotTopicHolder> implements View.OnClickListener {

    private List<TopicInfoBean> mList;
    private Context mContext;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Null until setOnItemClickListener is called; the null check in onClick drops taps made
     * before then.
     */
    private OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = null;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, TopicInfoBean topicInfoBean);
    }

    @Override
    public void onClick(View v) {
        if (mOnRecyclerViewItemClickListener != null) {
            // The tag is the bean set in onBindViewHolder, so the cast relies on every card being
            // bound before it can be tapped.
            mOnRecyclerViewItemClickListener.onItemClick(v, (TopicInfoBean) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }

    public AllHotTopicRecyclerViewAdapter(List<TopicInfoBean> list, Context context) {
        this.mList = list;
        mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant).showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant).build();
    }

    @Override
    public HotTopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_topic, parent, false);
        return new HotTopicHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HotTopicHolder holder, int position) {
        // The tag is rewritten on each bind, so a recycled card always reports the bean at its
        // current position.
        holder.mView.setTag(mList.get(position));
        holder.mView.setOnClickListener(this);
        mImageLoader.displayImage(mList.get(position).coverImage, holder.ivPhoto, mDisplayOptions);
        holder.tvMsg.setText(mList.get(position).caption);
        // The count is turned into text by concatenating it with an empty string.
        holder.tvVisitNumber.setText(mList.get(position).viewCount + "");
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setNewData(ArrayList<TopicInfoBean> topicInfoBeanList) {
        // Keeps the passed list itself rather than a copy, so the caller's later changes to it
        // appear on the next bind; notifyDataSetChanged rebinds every card.
        this.mList = topicInfoBeanList;
        notifyDataSetChanged();
    }
}
