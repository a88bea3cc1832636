/*
 * Shows a paged list of the users who rescoped one media item, received as the serialized
 * "MediaDetails" extra, over a blurred copy of that item's thumbnail. onCreate wires the views,
 * the image options and an endless scroll listener. Each page the listener asks for becomes a
 * RescopeParam handed to a GetMediaRescopersTask, which fetches that page off the UI thread
 * through pantoOperations. Back on the UI thread, the returned users are appended to mUserItems,
 * the same list object the adapter was built with, and the adapter is told to redraw. Tapping a
 * row opens that user's profile.
 */
package com.jalnotix.android.activity.mediaRescopers;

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

public class MediaRescopersActivity extends AsyncAppCompatWithTransitionActivity {

    private ArrayList<String> mAvatarUrl = new ArrayList<String>();
    private ArrayList<String> mUsername = new ArrayList<String>();
    private MediaRescopersListViewAdapter mRescopersListAdapter;
    private ListView mRescopersListView;
    /**
     * Backing list shared by reference with the adapter; pages are appended here in the order
     * their tasks finish, not in page order.
     */
    private ArrayList<UserItem> mUserItems;

    /**
     * API client for the rescope requests; it is null when no primary connection could be resolved
     * in onCreate.
     */
    private PantoOperations pantoOperations;
    private ImageLoader mImageLoader;
    private Toolbar mToolbar;
    private ControlPanel mControlPanel;
    /**
     * Id sent with every page request; it stays 0 when the intent carries no media details.
     */
    private long mMediaScopeId = 0;


    private long mMyId;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private DisplayImageOptions mDisplayOptionsBlurBackground;
    private ImageView mBlurBackground;
    private long mRescopeCount = 0;

    private ImageInfo mMediaDetails;
    private long[] mUserId;
    /**
     * Number of users requested per page.
     */
    private int mPageSize = 24;

    /**
     * Starts an analytics session each time the screen becomes visible; onStop ends it, so the two
     * calls stay paired.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Flurry
        FlurryAgent.onStartSession(this,getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Flurry
        FlurryAgent.onEndSession(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference holder comes from the base activity; without it mMyId keeps its default
        // of 0.
        if (mScopeUserSharedPreference != null){
            mMyId = mScopeUserSharedPreference.getUserId();
        }

        setContentView(R.layout.media_rescopers_activity_layout);
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

        // Any failure while resolving the connection, including a missing one, leaves
        // pantoOperations null; page requests then fail inside doInBackground, are logged, and add
        // no rows.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            pantoOperations = null;
        }

        // Both the media id and the blurred background come from this extra; when it is absent the
        // list still loads, but every request uses id 0.
        mMediaDetails = (ImageInfo)getIntent().getSerializableExtra("MediaDetails");
        if (mMediaDetails != null) {
            mMediaScopeId = mMediaDetails.getId();
            // A missing stats object counts as zero rescopes.
            mRescopeCount = (mMediaDetails.getStats() == null) ? 0 : mMediaDetails.getStats().getRescopeCount();

        }

        // Avatars decode as RGB_565, two bytes per pixel, and are cached on disk only; the default
        // avatar stands in while loading, for an empty URI and on failure.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // The background is decoded at a power-of-two downsample, for example half or quarter
        // size, because it is blurred anyway; light gray shows until the image arrives.
        mDisplayOptionsBlurBackground = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();



        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBlurBackground = (ImageView)findViewById(R.id.media_rescope_blur_background);
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        // Marks the HOME button as the selected one in the control panel.
        mControlPanel.updateSelectedButton(ControlButton.HOME);
        mRescopersListView = (ListView)findViewById(R.id.single_media_section_rescoper_list);

        setSupportActionBar(mToolbar);
        // Shows the up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //update the previous button
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        getSupportActionBar().setTitle(getResources().getString(R.string.media_rescopers_activity_title));


        // Only appends are handled: each page number the listener passes to onLoadMoreAppend
        // starts one fetch, while the insert and scroll-state callbacks do nothing.
        mRescopersListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                onLoadMoreItems(page);
            }
            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        if (mMediaDetails != null) {
            if (mMediaDetails.getThumbnail() != null && mImageLoader != null) {
                // The loader shows the plain thumbnail first; once it has loaded, the completion
                // callback replaces it with a blurred copy.
                mImageLoader.displayImage(mMediaDetails.getThumbnail().getUrl(), mBlurBackground, mDisplayOptionsBlurBackground,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String ImageUrl, View view, final Bitmap loadedImage) {
                                // The worker thread only posts the work back to the UI thread, so
                                // the copying, scaling and blurring themselves run on the UI
                                // thread.
                                Thread thread = new Thread() {
                                    public void run() {
                                        //to be able to make changes to ui components
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //(this code runs in ui thread)
                                                if (loadedImage != null) {
                                                    float scaleFacor = 8.0f;
                                                    float radiusFactor = 3.0f;
                                                    int width = loadedImage.getWidth();
                                                    int height = loadedImage.getHeight();
                                                    // Copies the whole bitmap, from (0,0) across its
                                                    // full width and height, then scales it by factor 8
                                                    // and blurs it with radius factor 3.
                                                    Bitmap croppedBitmap = Bitmap.createBitmap(loadedImage, 0, 0, width, height);
                                                    // scale down and blur the thumbnail for the background
                                                    Bitmap scaledAndBlurredBitmap = ScopeUtils.scaledBlurBitmap(croppedBitmap, scaleFacor, radiusFactor);
                                                    mBlurBackground.setImageBitmap(scaledAndBlurredBitmap);
                                                }
                                            }
                                        });
                                    }
                                };
                                thread.start();
                            }
                        });
            }
        }

        // Must be the same list object given to the adapter, since addMoreRescopers appends here
        // and then hands this list back to the adapter.
        mUserItems = new ArrayList<UserItem>();
        //activity adapter and list
        mRescopersListAdapter = new MediaRescopersListViewAdapter(this, mUserItems, mDisplayOptionsAvatar);
        mRescopersListView.setAdapter(mRescopersListAdapter);
        mRescopersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mUserItems != null) {
                    UserItem user = null;
                    // The position indexes mUserItems directly; an out-of-range position is caught
                    // and leaves user null, so no profile opens.
                    try {
                        user = mUserItems.get(position);
                    }
                    catch (IndexOutOfBoundsException e) {

                    }
                    if (user != null) {
                        //open the user's profile
                        Intent profileIntent = new Intent();
                        profileIntent.setClass(getBaseContext(), MeActivity.class);
                        // The profile screen receives the user's id and avatar URL as the extras
                        // UserId and MediaUrl.
                        profileIntent.putExtra("UserId", user.getId());
                        profileIntent.putExtra("MediaUrl", user.getAvatar());
                        v.getContext().startActivity(profileIntent);
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow behaves like the back button; any other item goes to the base
        // activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Called by the scroll listener with the page number to load; every request uses the fixed
     * page size of 24.
     */
    private void onLoadMoreItems(int page)  {
        getMediaRescopers(new RescopeParam(mMediaScopeId, page, mPageSize));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updateUserList() {
        if (mRescopersListAdapter != null && mUserItems != null) {
            mRescopersListAdapter.updateUsers(mUserItems);
        }
    }

    /**
     * Appends a fetched page to the shared list and refreshes the adapter; a null page is ignored.
     * The UserItemFollowInfo entries go straight into the UserItem list.
     */
    private void addMoreRescopers(List<UserItemFollowInfo> likersList) {
        if (mUserItems != null && likersList != null) {
            mUserItems.addAll(likersList);
            //add user
            updateUserList();
        }
    }
    /**
     * Paging parameters for a rescopers request.
     */
    class RescopeParam {

        /**
         * Request values read by doInBackground from params[0].
         */
        long mediaScopeId;
        int pageNo;
        int pageSize;

        public RescopeParam(long mediaScopeId, int pageNo, int pageSize) {
            this.mediaScopeId = mediaScopeId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }
    }

    /**
     * Starts one background fetch per call; from Honeycomb on, tasks run on the shared thread
     * pool, so several pages can load at once and finish in any order, while older versions use
     * the default execute.
     */
    private void getMediaRescopers(RescopeParam rescopeParam)
    {
        // run on the thread pool where available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetMediaRescopersTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, rescopeParam);
        } else {
            new GetMediaRescopersTask().execute(rescopeParam);
        }
    }

    /**
     * Fetches one page of rescopers off the UI thread and appends it on the UI thread; a null
     * result marks a failed fetch.
     */
    private class GetMediaRescopersTask extends
            AsyncTask<RescopeParam, Void, List<UserItemFollowInfo>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<UserItemFollowInfo> doInBackground(RescopeParam... params) {
            List<UserItemFollowInfo> listUserFollow = null;
            try {
                // Only the first parameter is used. A null pantoOperations throws here and is
                // caught like any other failure.
                listUserFollow = pantoOperations.getRescopes(params[0].mediaScopeId, params[0].pageNo, params[0].pageSize);
            } catch (Exception e) {
                // On any exception the error is logged and null is returned.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return listUserFollow;
        }

        @Override
        protected void onPostExecute(List<UserItemFollowInfo> userList) {
            // Failed (null) and empty pages are both dropped, so an empty page changes nothing on
            // screen.
            if (userList != null && !userList.isEmpty()) {
                addMoreRescopers(userList);
            }
        }
    }

}
