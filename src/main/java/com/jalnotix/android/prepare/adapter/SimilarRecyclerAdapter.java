/*
 * Lists similar-item search results, each row with a picture, a URL-decoded caption and a price.
 * Clicks are forwarded to an optional OnItemClick. The research icon reports the item's image URL,
 * and tapping the row reports its position.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.SearchSimilarBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

public class SimilarRecyclerAdapter extends RecyclerView.Adapter<SimilarRecyclerAdapter.SimilarHolder> {

    /**
     * Public and held by reference; getItemCount and binding read it directly.
     */
    public ArrayList<SearchSimilarBean> dataList;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    private OnItemClick mClickListener;


    public SimilarRecyclerAdapter(Context context,ArrayList<SearchSimilarBean> list){
        this.dataList = list;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    public void setItemClickListener(OnItemClick listener){
        this.mClickListener = listener;
    }

    @Override
    public SimilarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent.
        return (new SimilarHolder(mInflater.inflate(
                R.layout.item_similar_layout, null)));
    }

    @Override
    public void onBindViewHolder(SimilarHolder holder, final int position) {
        final SearchSimilarBean item = dataList.get(position);
        // Loaded with the loader's default display options, with no placeholder configured here.
        mImageLoader.displayImage(item.url, holder.picView);
        try {
            // Captions are URL-encoded: "red+shoe%21" shows as "red shoe!". If decoding fails, the
            // raw caption is shown instead.
            holder.nameView.setText(URLDecoder.decode(item.caption,"UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            holder.nameView.setText(item.caption);
        }
        // The price is prefixed with the yuan sign and a space, so a price of 99 shows as "￥ 99".
        holder.priceView.setText("￥ " + item.price);
        holder.researchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mClickListener != null){
                    // Reports the item's image URL, which the listener can use to start a new
                    // search from this picture.
                    mClickListener.researchClick(item.url);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mClickListener != null){
                    // Reports the position captured when the row was bound. The listener looks the
                    // item up itself.
                    mClickListener.itemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    class SimilarHolder extends RecyclerView.ViewHolder{

        public ImageView picView;
        public TextView nameView;
        public TextView priceView;
        public ImageView researchView;

        public SimilarHolder(View view) {
            super(view);
            picView = (ImageView) view.findViewById(R.id.item_iv_pic);
            nameView = (TextView) view.findViewById(R.id.item_tv_name);
            priceView = (TextView) view.findViewById(R.id.item_tv_price);
            researchView = (ImageView) view.findViewById(R.id.item_iv_research);
        }

    }

    /**
     * Both callbacks are skipped while no listener is set.
     */
    public interface OnItemClick{
        void researchClick(String url);
        void itemClick(int position);
    }
}
