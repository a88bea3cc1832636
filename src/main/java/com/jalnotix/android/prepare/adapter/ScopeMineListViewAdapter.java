/*
 * Lists user items, each row showing a round avatar loaded by the image loader and the user's
 * name. Rows come from item_scope_mine_like and reuse a MyLikedHolder kept in the view tag.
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
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class ScopeMineListViewAdapter extends BaseAdapter {


    private List<UserItem> mUserItems;
    private Context mContext;
    /**
     * Avatars show avatar_default while loading, for an empty URI and on failure. They are cached
     * in memory and on disk, decoded as RGB_565, and rotated by EXIF data. new Handler() binds to
     * the constructing thread's looper, so the adapter must be built on a thread with one, such as
     * the main thread.
     */
    private final DisplayImageOptions mDisplayOptions;
    private ImageLoader mImageLoader;

    public ScopeMineListViewAdapter(Context context, List<UserItem> userItems) {
        mUserItems = userItems;
        mContext = context;
        mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView, which index the list directly, are
        // not reached.
        return (mUserItems == null) ? 0 : mUserItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mUserItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row has id 0, so ids do not tell rows apart.
        return 0L;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyLikedHolder myLikedHolder ;
        if (view == null){
            // Inflated with no parent; the holder is made once per new view and stored in its tag.
            view  = View.inflate(mContext, R.layout.item_scope_mine_like,null);
            myLikedHolder = new MyLikedHolder(view);
            view.setTag(myLikedHolder);
        }else {
            myLikedHolder = (MyLikedHolder) view.getTag();
        }

        // Avatar and name are set on every bind, replacing the values a recycled row showed
        // before.
        mImageLoader.displayImage(mUserItems.get(i).getAvatar(), myLikedHolder.mRoundImageView, mDisplayOptions);
        myLikedHolder.likedName.setText(mUserItems.get(i).getName());
        return view;
    }
    public class MyLikedHolder{

        private View mView;
        private RoundImageView mRoundImageView;
        private TextView likedName;

        /**
         * Looks up the two child views once for each inflated row.
         */
        public MyLikedHolder(View view) {
            mView = view;
            mRoundImageView = (RoundImageView) view.findViewById(R.id.riv_liked_avatar);
            likedName = (TextView) view.findViewById(R.id.tv_liked_name);
        }
    }
}
