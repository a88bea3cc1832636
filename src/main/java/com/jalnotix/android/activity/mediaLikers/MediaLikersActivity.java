/*
 * Lists the users who liked a media item and loads them page by page from the server as the list
 * scrolls. onCreate reads the media details and scope id from the Intent, sets up the toolbar, a
 * blurred background made from the media thumbnail, and an empty adapter backed by mUserItems. The
 * endless scroll listener passes a page number to onLoadMoreItems, which runs GetMediaLikersTask
 * in the background. Non-empty results are appended to mUserItems and pushed to the adapter, and
 * tapping a row opens MeActivity for that user.
 */
package com.jalnotix.android.activity.mediaLikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaLikersActivity extends AsyncAppCompatWithTransitionActivity
{
    private long mMediaScopeId = 0L;
    private ImageInfo mMediaDetails;

    /**
     * Stays 0 when mScopeUserSharedPreference is null.
     */
    private long mMyId;
    private ControlPanel mControlPanel;

    private ListView mLikersListView;
    private MediaLikersListViewAdapter mLikersListAdapter;
    private ArrayList<UserItem> mUserItems;
    private ImageView mBlurBackground;

    /**
     * These initial lists are replaced in onCreate by Intent extras, which are null when those
     * extras are absent.
     */
    private ArrayList<String> mAvatarUrl = new ArrayList<>();
    private ArrayList<String> mUsername = new ArrayList<>();
    private long[] mUserId;
    private long mLikeCount = 0L;
    /**
     * Number of likers requested per page; it is sent with each page number to the API.
     */
    private int mPageSize = 24;

    private DisplayImageOptions mDisplayOptionsAvatar;
    private PantoOperations pantoOperations;

    private Toolbar mToolbar;
    private DisplayImageOptions mDisplayOptionsBlurBackground;
    private ImageLoader mImageLoader;

    @Override
    public void onStart(){
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mScopeUserSharedPreference != null) {
            mMyId = mScopeUserSharedPreference.getUserId();
        }

        setContentView(R.layout.media_likers_activity_layout);

        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

        //--------------------------------------
        // create api object
        //--------------------------------------
        try {
            // On failure pantoOperations stays null. Each page request then throws inside
            // doInBackground, is logged, and adds no rows.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }

        Intent intent = this.getIntent();
        mMediaDetails = (ImageInfo) intent.getSerializableExtra("MediaDetails");
        mMediaScopeId = intent.getLongExtra("MediaScopeId", mMediaScopeId);
        // Overwrites the field defaults above; a missing extra leaves null here and the default
        // value for the two long extras.
        mAvatarUrl = intent.getStringArrayListExtra("AvatarUrl");
        mUsername = intent.getStringArrayListExtra("Liker");
        mUserId = intent.getLongArrayExtra("LikerIds");
        mLikeCount = intent.getLongExtra("LikeCount", mLikeCount);

        // Avatar options show the default avatar while loading, for an empty URL and on failure.
        // Images are cached on disk but not in memory. RGB_565 uses 2 bytes per pixel instead of
        // 4.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar_default) // resource or drawable
                .showImageOnFail(R.drawable.avatar_default) // resource or drawable
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // Background options show a light gray placeholder in every non-loaded state.
        // IN_SAMPLE_POWER_OF_2 decodes at a power-of-two downsampled size, giving a smaller bitmap
        // to blur.
        mDisplayOptionsBlurBackground = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray) // resource or drawable
                .showImageForEmptyUri(R.color.lightergray) // resource or drawable
                .showImageOnFail(R.color.lightergray) // resource or drawable
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mBlurBackground = (ImageView) findViewById(R.id.media_like_blur_background);
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        mControlPanel.updateSelectedButton(ControlButton.HOME);

        mLikersListView = (ListView) findViewById(R.id.single_media_section_liker_list);

        //
        // Use the Toolbar as the action bar
        //
        this.setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        getSupportActionBar().setTitle(getResources().getString(R.string.media_likers_activity_title));

        // onCreate requests no page directly; every fetch comes through onLoadMoreAppend here,
        // which forwards the listener's page number unchanged. The insert and scroll-state
        // callbacks do nothing.
        mLikersListView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the view
                onLoadMoreItems(page);
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }
        });

        // All three must be non-null; otherwise the background keeps what the layout provides.
        if((mMediaDetails != null) && (mMediaDetails.getThumbnail() != null) && (mImageLoader != null)) {
            mImageLoader.displayImage(mMediaDetails.getThumbnail().getUrl(), mBlurBackground, mDisplayOptionsBlurBackground, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String ImageUrl, View view, Bitmap loadedImage) {

                    // The new thread only posts a Runnable through runOnUiThread, so the bitmap
                    // copy and blur still run on the main thread.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadedImage != null) {
                                        // Passed to ScopeUtils.scaledBlurBitmap as its scale
                                        // factor and blur radius.
                                        float scaleFactor = 8.0F;
                                        float radius = 3.0F;

                                        int width = loadedImage.getWidth();
                                        int height = loadedImage.getHeight();

                                        Bitmap copy = Bitmap.createBitmap(loadedImage, 0, 0, width, height);
                                        Bitmap returnImage = ScopeUtils.scaledBlurBitmap(copy, scaleFactor, radius);
                                        mBlurBackground.setImageBitmap(returnImage);
                                    }
                                }
                            });
                        }
                    };
                    thread.start();
                }
            });
        }

        // The same list instance is handed to the adapter. addMoreLikers appends to it, and
        // updateUsers then points the adapter at this same list and notifies it.
        mUserItems = new ArrayList<>();
        mLikersListAdapter = new MediaLikersListViewAdapter(this, mUserItems, mDisplayOptionsAvatar);
        mLikersListView.setAdapter(mLikersListAdapter);
        mLikersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {

                // A position outside the list is caught and ignored, so the tap does nothing.
                if (mUserItems != null) {
                    UserItem item = null;
                    try{
                        item = mUserItems.get(position);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    if( (item != null) ) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), MeActivity.class);
                        // MeActivity receives the user's id and avatar URL; the avatar travels
                        // under the "MediaUrl" key.
                        intent.putExtra("UserId", item.getId());
                        intent.putExtra("MediaUrl", item.getAvatar());
                        v.getContext().startActivity(intent);
                    }
                }

            }
        });

    }

    /**
     * Wraps the request in a LikeParam. For page 2 this asks the API for mMediaScopeId, page 2,
     * page size 24.
     */
    private void onLoadMoreItems(int page) {
        getMediaLikers(new LikeParam(mMediaScopeId, page, mPageSize));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean _handled;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's up arrow is treated like the back key.
                onBackPressed();
                _handled = true;
                break;

            default:
                _handled = super.onOptionsItemSelected(item);
        }

        return _handled;
    }

    @Override
    public void onBackPressed() {
        // Closing this activity will return us to the previous one
        super.onBackPressed();
    }

    /**
     * Both references are checked because the adapter and list are only created partway through
     * onCreate.
     */
    private void updateUserList()
    {
        if( (mLikersListAdapter != null) && (mUserItems != null) )
        {
            mLikersListAdapter.updateUsers(mUserItems);
        }
    }

    /**
     * UserItemFollowInfo items can be added to a UserItem list because UserItemFollowInfo is a
     * UserItem subtype. A null page is ignored.
     */
    private void addMoreLikers(List<UserItemFollowInfo> likersList){
        if ((mUserItems != null) && (likersList != null)) {
            mUserItems.addAll(likersList);
            updateUserList();
        }
    }

    private void getMediaLikers(LikeParam likeParam) {
        // From API 11 on, the thread pool executor lets page requests run in parallel instead of
        // queueing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            new GetMediaLikersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, likeParam);
        } else {
            new GetMediaLikersTask().execute(likeParam);
        }
    }

    /**
     * Runs one page request off the UI thread and appends the result on it.
     */
    private class GetMediaLikersTask extends AsyncTask<LikeParam, Void, List<UserItemFollowInfo>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<UserItemFollowInfo> doInBackground(LikeParam... params) {
            List<UserItemFollowInfo> result = null;
            try {
                try {
                    // Both the inner and outer catch log and leave result null, so any failure
                    // reaches onPostExecute as null.
                    result = pantoOperations.getLikes(params[0].mediaScopeId, params[0].pageNo, params[0].pageSize);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<UserItemFollowInfo> result) {
            //call back to UI thread - Do UI work here

            if ((result != null) && (!result.isEmpty())) {
                // A null or empty page leaves the list unchanged, whether the request failed or
                // there were no more likers.
                addMoreLikers(result);
            }
        }
    }

    /**
     * Bundles the three request arguments into a single AsyncTask parameter for doInBackground.
     */
    class LikeParam {
        long mediaScopeId;
        int pageNo;
        int pageSize;

        public LikeParam(long mediaScopeId, int pageNo, int pageSize) {
            this.mediaScopeId = mediaScopeId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;

        }
    }
}
