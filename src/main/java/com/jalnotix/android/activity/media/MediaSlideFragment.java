/*
 * Renders one page of a media pager: a single image, plus a report to the host activity of which
 * position and media scope id it stands for. onCreateView reads both values from the arguments set
 * by the pager adapter, builds the views and image options, and wires an image tap to the host
 * callback. The same callback also fires on every resume. update takes an ImageInfo and the
 * id-to-entry map, looks up the entry, and loads its first MediaData URL into the view while
 * toggling the progress bar. update uses the views, so it must run after onCreateView, and
 * onAttach must already have bound the host as OnMediaItemChangedListener.
 */
package com.jalnotix.android.activity.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.HashMap;

public class MediaSlideFragment extends Fragment {
    /**
     * Argument key under which the page position is stored as an int.
     */
    public static final String ARG_MEDIA = "media";
    /**
     * Argument key under which the media scope id is stored as a long.
     */
    public static final String ARG_MEDIA_SCOPE_ID = "mediaScopeId";
    private static final String TAG = "MediaSlideFragment";

    private ImageInfo mMediaDetails;
    private HashMap<Long, ImageInfo> mMediaDetailsMap;
    private long mMediaScopeId;
    private int mPosition;
    private ImageView mImageView;
    private RelativeLayout mHolder;
    private ProgressBar mProgressBar;
    private DisplayImageOptions mDisplayOptions;
    private ImageLoader mImageLoader;
    private Context mContext;
    /**
     * Host activity, cast in onAttach and called on resume and on image tap.
     */
    OnMediaItemChangedListener mCallback;

    // Container Activity must implement this interface
    public interface OnMediaItemChangedListener {
        public void onMediaItemChanged(int position, long mediaScopeId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a ClassCastException naming
        // the activity, instead of at the first callback.
        try {
            mCallback = (OnMediaItemChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMediaItemChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_single_media, container, false);
        Bundle args = getArguments();
        // Reads the values put in by MediaSlidePagerAdapter.getItem; getArguments must return a
        // bundle, so the fragment has to be created with arguments.
        mPosition = args.getInt(ARG_MEDIA);
        mMediaScopeId = args.getLong(ARG_MEDIA_SCOPE_ID);
        mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());
        // Placeholders are plain light gray for loading, empty URIs and failures. Images decode as
        // RGB_565, are cached on disk only and are shown by SimpleBitmapDisplayer.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();
        mHolder = (RelativeLayout)rootView.findViewById(R.id.single_media_holder);
        mImageView = (ImageView)rootView.findViewById(R.id.single_media);
        mProgressBar =(ProgressBar) rootView.findViewById(R.id.single_media_loading_progress_bar);
        mHolder.setTag(Long.valueOf(mMediaScopeId));

        mImageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the position and media scope id to the host activity
                // of the fragment
                mCallback.onMediaItemChanged(mPosition, mMediaScopeId);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Send the position and media scope id to the host activity
        // of the fragment
        mCallback.onMediaItemChanged(mPosition, mMediaScopeId);
    }

    public void update(Context context, ImageInfo md, HashMap<Long, ImageInfo> mediaDetailsMap) {
        mContext = context;
        mMediaDetails = md;
        mMediaDetailsMap = mediaDetailsMap;
        // Looks up the entry by md's id in the map rather than using md directly, then takes the
        // first element of its media data collection in iteration order. The map must contain that
        // id and the collection must not be empty.
        MediaData mediaData = (MediaData) mMediaDetailsMap.get(mMediaDetails.getId()).getMediaData().toArray()[0];
        String imageUrl = mediaData.getUrl();
        // Gives the view a minimum of 800 px high and 600 px wide before any bitmap arrives.
        mImageView.setMinimumHeight(800);
        mImageView.setMinimumWidth(600);
        if ((imageUrl != null) && (mImageView != null) && (mImageLoader != null)) {
            // The listener shows the progress bar when loading starts and hides it on failure or
            // completion; a cancelled load leaves it as it is.
            mImageLoader.displayImage(imageUrl, mImageView, mDisplayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
