/*
 * Shows one banner entry as a page. The factory packs the BannerItem into the fragment arguments,
 * onCreate reads it back and builds the image options, and onCreateView binds the item's title,
 * date, user name, optional location and image to a freshly inflated layout.
 */
package com.jalnotix.android.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.object.BannerItem;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.ScopeImageUtils;

public class MainBannerFragment extends Fragment {
    private ImageLoader mImageLoader;
    private Context mContext;
    private ImageView mImageView;
    private TextView mTitle;
    private TextView mDate;
    private TextView mLocation;
    private ImageView mLocationIcon;
    private DisplayImageOptions mDisplayOptions;
    private BannerItem bannerItem;

    /**
     * Static, so each newInstance call replaces the value seen by every instance of this class.
     */
    private static PantoOperations pantoOperations;
    private static String BANNER_ITEM = "bannerItem";
    /**
     * Stores the item as a Serializable argument, which the framework keeps with the fragment, so
     * onCreate reads the same item back after the fragment is recreated.
     */
    public static MainBannerFragment newInstance(PantoOperations inputPantoOperations, BannerItem bannerItem){
        pantoOperations = inputPantoOperations;
        MainBannerFragment fragment = new MainBannerFragment();
        Bundle args = new Bundle();
        args.putSerializable(BANNER_ITEM,bannerItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.mContext = this.getActivity().getBaseContext();
        // The cast requires the argument to have been stored by newInstance under BANNER_ITEM.
        this.bannerItem = (BannerItem)getArguments().getSerializable(BANNER_ITEM);
        this.mImageLoader = ScopeImageUtils.getImageLoader(this.mContext);
        // Light gray fills the view while loading, for an empty URL and after a failed load.
        // RGB_565 uses two bytes per pixel instead of four. The view is reset before each load so
        // an old bitmap is not shown, and results go to both the memory and disk caches.
        this.mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray) // resource
                .showImageForEmptyUri(R.color.lightergray) // resource
                .showImageOnFail(R.color.lightergray) // resource
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()) // default
                .handler(new Handler()) // default
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
        RelativeLayout view = (RelativeLayout) inflator.inflate(R.layout.main_banner_fragment_layout,container,false);
        this.mImageView = (ImageView)view.findViewById(R.id.main_banner_fragment_image);
        this.mTitle = (TextView)view.findViewById(R.id.main_banner_fragment_title);
        this.mDate = (TextView)view.findViewById(R.id.main_banner_fragment_date);
        this.mLocation = (TextView)view.findViewById(R.id.main_banner_fragment_location);
        this.mLocationIcon = (ImageView)view.findViewById(R.id.main_banner_fragment_location_icon);

        // With no item, the layout is returned with its default contents.
        if(this.bannerItem!=null){
            this.mTitle.setText(this.bannerItem.getTitle());
            this.mDate.setText(this.bannerItem.getDate());

            TextView username = (TextView) view.findViewById(R.id.scope_username);
            username.setText(bannerItem.userName);

            // The icon and text are hidden together with GONE when there is no location, so they
            // take no space in the layout.
            if(this.bannerItem.getLocation()!=null) {
                this.mLocationIcon.setVisibility(View.VISIBLE);
                this.mLocation.setVisibility(View.VISIBLE);
                this.mLocation.setText(this.bannerItem.getLocation());
            }
            else{
                this.mLocationIcon.setVisibility(View.GONE);
                this.mLocation.setVisibility(View.GONE);
            }

            // Loads asynchronously; the gray placeholder stays until the bitmap arrives.
            this.mImageLoader.displayImage(this.bannerItem.getImageUrl(), this.mImageView, this.mDisplayOptions);

        }
        return view;
    }

}
