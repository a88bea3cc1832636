/*
 * Binds a list of Scope objects to RecyclerView rows showing cover image, caption, view count,
 * creation date and owner name, and opens ScopeMineActivity when a row is tapped. The constructor
 * keeps the caller's list by reference, so the row count and content follow that list.
 * onBindViewHolder stores each row's Scope as the item view's tag, and one shared click listener
 * reads that tag back to choose which Scope to pass on.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeatureTextAdapter extends RecyclerView.Adapter<FeatureTextAdapter.FeatureTextHolder> {

    private List<Scope> mDataList;

    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;

    /**
     * Creation time is shown as a year-month-day date with no time of day.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Context mContext;

    /**
     * Format string from R.string.format_view_count, read once in the constructor and filled with
     * each Scope's viewCount.
     */
    private String countFormat;

    public FeatureTextAdapter(Context context, List<Scope> scopeList){
        mContext = context;
        countFormat = context.getResources().getString(R.string.format_view_count);
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mDataList = scopeList;
    }

    /**
     * One placeholder drawable covers loading, empty URI and failure alike.
     */
    private DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.scopegradiant)
            .showImageForEmptyUri(R.drawable.scopegradiant)
            .showImageOnFail(R.drawable.scopegradiant)
            .build();


    @Override
    public FeatureTextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeatureTextHolder(mInflater.inflate(R.layout.item_feature_text, null));
    }

    @Override
    public void onBindViewHolder(FeatureTextHolder holder, int position) {
        Scope scope = mDataList.get(position);

        // Rows without a cover image collapse the image view. The else branch is needed because a
        // reused holder may still show the previous row's image.
        if (!TextUtils.isEmpty(scope.getCoverImage())) {
            holder.mImageView.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(scope.getCoverImage(), holder.mImageView, mDisplayOptions);
        }else {
            holder.mImageView.setVisibility(View.GONE);
        }


        holder.mTitleView.setText(scope.getCaption());
        holder.mCountView.setText(String.format(countFormat, scope.viewCount));
        holder.mTimeView.setText(mTimeFormat.format(scope.getCreationTime()));
        // A null owner hides the name view, and it is made visible again for the next row that has
        // one.
        if (scope.getOwner() != null){
            holder.mNameView.setVisibility(View.VISIBLE);
            holder.mNameView.setText(scope.getOwner().getName());
        } else {
            holder.mNameView.setVisibility(View.GONE);
        }

        // The tag is reset on every bind because holders are reused for other positions, and the
        // click listener relies on it to know which Scope was tapped.
        holder.itemView.setTag(scope);
        holder.itemView.setOnClickListener(mClickListener);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the Scope itself under the "Scope" extra of an explicit Intent started from
            // the adapter's context.
            Scope scope = (Scope) v.getTag();
            Intent intent = new Intent();
            intent.setClass(mContext, ScopeMineActivity.class);
            intent.putExtra("Scope", scope);
            mContext.startActivity(intent);

        }
    };

    public class FeatureTextHolder extends RecyclerView.ViewHolder{
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mNameView;
        public TextView mTimeView;
        public TextView mCountView;

        public FeatureTextHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.item_iv_image);
            mTitleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            mTimeView = (TextView) itemView.findViewById(R.id.item_tv_time);
            mNameView = (TextView) itemView.findViewById(R.id.item_tv_name);
            mCountView = (TextView) itemView.findViewById(R.id.item_tv_count);
        }
    }

}
