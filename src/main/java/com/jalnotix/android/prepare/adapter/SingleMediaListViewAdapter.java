/*
 * Shows a preview of at most the first three comments on a media item, each with the author's
 * avatar, name, text and relative time. Rows are reused through a holder kept in the view tag. The
 * constructor stores the context before setting up the image loader, which needs it.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;

import java.util.ArrayList;

public class SingleMediaListViewAdapter extends BaseAdapter {
    private ArrayList<Comment> mCommentArrayList;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    private Context mContext;

    public SingleMediaListViewAdapter(ArrayList<Comment> commentArrayList,Context context){
        this.mCommentArrayList = commentArrayList;
        this.mContext = context;
        initImageLoad();
    }

    @Override
    public int getCount() {
        // Caps the count at three: five comments give 3 rows and two give 2. The list must be
        // non-null.
        return mCommentArrayList.size() <= 3 ? mCommentArrayList.size() : 3;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder myViewHolder;
        if(view == null){
             view = View.inflate(mContext, R.layout.item_singlemedia_comment,null);

            myViewHolder = new MyViewHolder(view);

            view.setTag(myViewHolder);
        }else{
            myViewHolder = (MyViewHolder) view.getTag();
        }

        myViewHolder.comment.setText(mCommentArrayList.get(i).getText());
        // Turns the comment time into a short relative string using the context's resources.
        myViewHolder.time.setText(ScopeTimeUtil.TimeDifferenceToShortString(mCommentArrayList.get(i).getCommentTime(),mContext));
        myViewHolder.name.setText(mCommentArrayList.get(i).getUser().getName());
        mCommentArrayList.get(i).getUser().getAvatar();
        // Loaded with the loader's default display options.
        mImageLoader.displayImage(mCommentArrayList.get(i).getUser().getAvatar(), myViewHolder.avatar);
        return myViewHolder.mView;
    }


    /**
     * Caches the row's child views, found once when the row is inflated.
     */
    private class MyViewHolder{
        private View mView;
        private RoundImageView avatar;
        private TextView name;
        private TextView comment;
        private TextView time;
        private TextView response;


        public MyViewHolder(View view){
            mView = view;
            avatar = (RoundImageView) mView.findViewById(R.id.riv_comment_avatar);
            name = (TextView) mView.findViewById(R.id.tv_comment_name);
            comment = (TextView) mView.findViewById(R.id.tv_comment_msg);
            time = (TextView) mView.findViewById(R.id.tv_comment_time);
            response = (TextView) mView.findViewById(R.id.tv_comment_response);

        }
    }

    /**
     * Builds options with transparent placeholders, a 200 ms fade-in, power-of-two downsampling
     * and disk-only caching. mContext must be set first because the loader is obtained from it.
     */
    private void initImageLoad() {
        mImageLoader = ScopeImageUtils
                .getImageLoader(mContext);
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64)
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(200)).handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    }
}
