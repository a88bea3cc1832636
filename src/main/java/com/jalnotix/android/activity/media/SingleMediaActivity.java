/*
 * Shows media items (images and videos) handed over in the launching Intent as a vertical list,
 * with a full-screen pager over the same items, and pages more items in from the server at either
 * end as the user scrolls. onCreate reads the Intent extras into fields, builds the list adapter
 * and a pager adapter over the list from mImageAdapter.getEntries(), and installs a scroll
 * listener that calls customLoadMoreDataFromApi, which builds a request parameter for the
 * operation type and runs GetMediaTask; that task's onPostExecute appends or prepends the page.
 * Per-item actions either open another activity (some for a result that onActivityResult folds
 * back into the adapter) or run an AsyncTask against pantoOperations, which onCreate looks up
 * once. Removed and edited items pile up in mRemovedEntries and mUpdatedEntries and go back to the
 * caller in onBackPressed. A local notification receiver is created and registered in onResume and
 * unregistered in onPause.
 */
package com.jalnotix.android.activity.media;

import android.app.ActionBar;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.comment.CommentActivity;
import com.jalnotix.android.activity.comment.CommentsListViewAdapter;
import com.jalnotix.android.activity.mapSearch.GaodeMapSearchActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.ShowUserMediaActivity;
import com.jalnotix.android.activity.mediaLikers.MediaLikersActivity;
import com.jalnotix.android.activity.mediaRescopers.MediaRescopersActivity;
import com.jalnotix.android.activity.report.ReportMediaActivity;
import com.jalnotix.android.activity.rescope.RescopeMediaFragmentActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoSearchMediaByMediaLocationAsyncTaskCallback;
import com.jalnotix.android.customlistener.GestureListener;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ListView.BlockingListView.BlockingListView;
import com.jalnotix.android.instgram.InstagramActivityApp;
import com.jalnotix.android.instgram.InstagramMessageType;
import com.jalnotix.android.object.ScopeExternalStorage;
import com.jalnotix.android.prepare.adapter.ShowLargePicAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.utils.S3Utils;
import com.jalnotix.shared.dto.AwsToken;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.MediaData;
import com.jalnotix.shared.dto.MediaType;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.EndlessAdapterView.ScopeEndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.senab.photoview.PhotoViewAttacher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the media-change listener for MediaSlideFragment and as the location-search callback,
 * whose two methods here do nothing.
 */
public class SingleMediaActivity extends AsyncAppCompatWithTransitionActivity implements
        MediaSlideFragment.OnMediaItemChangedListener, PantoSearchMediaByMediaLocationAsyncTaskCallback {

    private static final String TAG = "SingleMediaActivity";
    /**
     * Static foreground flag that other code can read: it starts true, onResume sets it false and
     * onStop sets it true again.
     */
    public static Boolean inBackground = true;

    private ViewPager mViewPager;
    private ImageLoader mImageLoader;

    private RelativeLayout mLikersHolder;
    private TextView mLikersCount;
    private TextView mLikers;

    private RelativeLayout mRescopersHolder;
    private TextView mRescopersCount;
    private TextView mRescopers;

    private TextView mDateOfTaken;
    private TextView mDescription;
    private ImageView mLikeIcon;
    private ImageView mBookmarkIcon;
    private ImageView mAvatar;
    private TextView mAvatarText;
    private TextView mScopeText;
    private TextView mLocationText;

    private User mCurrentUser;
    private ScreenSize mScreenSize;
    private int mStatusBarHeight;

    private PagerAdapter mPagerAdapter;

    private Toolbar mToolbar;
    private ActionBar mActionBar;

    private DisplayImageOptions mDisplayOptions;
    private DisplayImageOptions mDisplayOptionsAvatar;

    private ControlPanel mControlPanel;
    private ImageView photoView;

    private BlockingListView mSingleMediaListView;
    private SingleMediaListViewAdapter mImageAdapter;
    private ViewPager mLargeImageVP;
    private List<ImageInfo> entries;
    private ScopeEndlessScrollListener mEndlessScrollListener;
    /**
     * Cache of fetched media keyed by media id. Both showResult overloads fill it, and
     * onMediaItemChanged and updatePager read from it before going to the server.
     */
    private HashMap<Long, ImageInfo> mMediaDetailsMap = new HashMap<Long, ImageInfo>();

    private boolean mAllowSetSelecton = true;
    /**
     * Paging state from the Intent: the page already loaded, the page the opening position lies
     * in, and the page size (50 unless the caller sends another). The scroll listener starts from
     * mCurrentPage.
     */
    private int mLoadedPage = 0;
    private int mCurrentPage = 0;
    private int mPageSize = 50;
    /**
     * Sent with the feature, tag and generic page requests; taken from the "TimeStamp" extra, or
     * the time of creation when that extra is absent.
     */
    private Date mTimeStamp = new Date();
    /**
     * Becomes true only when an edit result brings a different scope cover image; onBackPressed
     * then returns the new scope to the caller.
     */
    private boolean mHasUpdateScope = false;

    private long mUserId;
    private GetMediaTaskParam mGetMediaParam;
    private String mTag;
    private long mSearchId;
    private long mMediaScopeId;
    /**
     * Media ids indexed by pager position; onMediaItemChanged and updatePager index into it with
     * the pager's current item, so it must be at least as long as the pager.
     */
    private long[] mMediaScopeIdArray;
    private long mScopeId;
    private int mPosition;
    private ImageInfo mMediaDetails;
    private SingleMediaOperationType mOperationType;
    private ScopeBase mScopeItem;
    private long mFeatureId;
    private long mFeatureItemId;

    /**
     * Items deleted or removed from a scope here; returned to the caller in onBackPressed so it
     * can drop them too.
     */
    private List<ImageInfo> mRemovedEntries;
    /**
     * Items edited here, each at most once (see addUpdateEntries); returned to the caller in
     * onBackPressed.
     */
    private List<ImageInfo> mUpdatedEntries;

    GestureDetector gestureDetector;
    /**
     * Like controls of the row the user is on, set through setCurrentLikeImageView; a double tap
     * clicks both so it acts like pressing like.
     */
    ImageView currentLikeImageView;
    ImageView currentLikeHeart;

    private PantoOperations pantoOperations;

    /**
     * The video view last started by playSelectVideo; it is stopped before another one starts and
     * in onPause so at most one pager video plays.
     */
    private PLVideoTextureView mPreVideoView;

    private InstagramActivityApp instaObj;

    /**
     * The item being liked on the external service; kept in a field because the login callback
     * created on the first call reads it later, after authorization finishes.
     */
    private ImageInfo mInstagramLikeMedia;

    private BroadcastReceiver mNotificationReceiver;
    /**
     * Tracks whether mNotificationReceiver is currently registered, so onPause unregisters only
     * what onResume registered.
     */
    private boolean mNotificationReceiverRegistered = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs it, the
     * main thread for an activity.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_media_activity_layout);

        // If the connection lookup throws, the exception is dropped and pantoOperations stays
        // null; the background tasks below call it inside try blocks, so they then log and return
        // false or null instead of crashing.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {

        }

        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

        // The user arrives asynchronously, so mCurrentUser is null for a while;
        // startCommentActivity and startRescopeActivity return without doing anything until it is
        // set.
        getCurrentUser();

        mRemovedEntries = new ArrayList<ImageInfo>();
        mUpdatedEntries = new ArrayList<ImageInfo>();

        Intent i = getIntent();

        // -10 is the value used when no user id is given; startEventSearchActivity uses the same
        // value for an item without an owner.
        mUserId = i.getLongExtra("UserId", -10);

        mSearchId = i.getLongExtra("MediaSearchId", 0);

        mPosition = i.getIntExtra("Position", 0);
        mMediaScopeIdArray = i.getLongArrayExtra("MediaScopeIdArray");
        mScopeItem = (ScopeBase)i.getSerializableExtra("Scope");

        // May be null when the caller sends no list; the checks below and the adapters must cope
        // with that.
        entries = (ArrayList<ImageInfo>) i.getSerializableExtra("MediaDetailsSerialized");

        mPageSize = i.getIntExtra("MediaDetailsPageSize", mPageSize);
        mLoadedPage = i.getIntExtra("MediaDetailsLoadedPage", 0);
        mCurrentPage = i.getIntExtra("MediaDetailsCurrentPage", 0);
        // The extra key must match the caller's key character for character, or mOperationType is
        // null and the load-more path fails when it switches on it.
        mOperationType = (SingleMediaOperationType) i.getSerializableExtra("SingleeMediaOperationType");

        mGetMediaParam = (GetMediaTaskParam) i.getSerializableExtra("GetMediaParam");
        mFeatureId = i.getLongExtra("FeatureId", mFeatureId);
        mFeatureItemId = i.getLongExtra("FeatureItemId", mFeatureItemId);

        mTimeStamp = new Date(i.getLongExtra("TimeStamp", new Date().getTime()));
        mTag = i.getStringExtra("SearchTag");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);

        photoView = (ImageView) findViewById(R.id.view_photo);
        // Tapping the zoomable photo, or next to it, only hides it again.
        PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                photoView.setVisibility(View.GONE);
            }

            @Override
            public void onOutsidePhotoTap() {
                photoView.setVisibility(View.GONE);
            }
        });

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        mControlPanel.updateSelectedButton(mControlPanel.getSelectedButton());
        mSingleMediaListView = (BlockingListView) findViewById(R.id.single_media_listview);
        // The list stays invisible until it can show the right place: the page check below, the
        // delayed selection, or a load result makes it visible.
        mSingleMediaListView.setVisibility(View.INVISIBLE);

        // A first entry whose id is -1 is removed, and mPosition moves down by one so it still
        // names the same item; position 4 becomes 3.
        if (entries != null && !entries.isEmpty() && entries.get(0).getId() == -1) {
            mPosition--;
            entries.remove(0);
        }

        mImageAdapter = new SingleMediaListViewAdapter(this, entries);

        mSingleMediaListView.setAdapter(mImageAdapter);

        mLargeImageVP = (ViewPager) findViewById(R.id.vp_large_mode);

        // The pager adapter gets the adapter's own entry list, so the notifyDataSetChanged calls
        // on both adapters after each insert or delete keep list and pager in step.
        mPagerAdapter = new ShowLargePicAdapter(this, mImageAdapter.getEntries());

        mLargeImageVP.setAdapter(mPagerAdapter);
        mLargeImageVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each newly selected pager page stops the previous video and starts this page's
                // video if it has one.
                playSelectVideo(position);
            }
        });

        // setSelection is posted 100 ms later so the list has laid out its new adapter first; any
        // exception from a position out of range is ignored.
        if (entries != null && !entries.isEmpty()) {
            mSingleMediaListView.clearFocus();
            Handler handler = new Handler();
            final int delay = 100;

            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        mSingleMediaListView.setSelection(mPosition);
                    } catch (Exception e) {

                    }
                }
            }, delay);
        } else {
            // With nothing to show, mCurrentPage becomes -1 so the listener below is built with
            // next page 0 (-1 + 1) and previous page -2.
            mCurrentPage = -1;
            mLoadedPage = 0;
        }

        int visibleThreadhold = 5;

        // The list is shown at once only on the first page when the target item sits at least five
        // rows before the page end: with page size 50, position 10 gives 15 < 50 and shows it,
        // position 46 gives 51 and keeps it hidden.
        if (mSingleMediaListView.getVisibility() != View.VISIBLE && mCurrentPage == 0
                && mPosition + visibleThreadhold < mPageSize) {
            mSingleMediaListView.setVisibility(View.VISIBLE);
        }

        // Loads start when the user gets within five rows of either end; the listener asks for
        // mCurrentPage + 1 when appending and mCurrentPage - 1 when inserting, so opening on page
        // 2 fetches page 3 below and page 1 above.
        mEndlessScrollListener = new ScopeEndlessScrollListener(visibleThreadhold, mCurrentPage + 1, mCurrentPage - 1) {

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Items opened from the FEED type never load further pages in either direction.
                if (mOperationType != SingleMediaOperationType.FEED) {
                    customLoadMoreDataFromApi(mOperationType, page, InsertPosition.TAIL);
                }
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
                if (mOperationType != SingleMediaOperationType.FEED) {
                    customLoadMoreDataFromApi(mOperationType, page, InsertPosition.HEAD);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Starting a touch scroll closes the open more-actions panel.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && mImageAdapter != null && mImageAdapter.isMoreActionPanelShown()) {
                    mImageAdapter.hideMoreActionPanel();
                }

                // Image downloads are paused during flings and touch scrolls and resumed in every
                // other state, so decoding does not compete with scrolling.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.pause();
                    }
                } else if (mImageLoader != null && mImageLoader.isInited()) {
                    mImageLoader.resume();
                }


                // Once scrolling stops, a playing video whose row has left the visible range is
                // paused, hidden and set back to IDLE; with the video at row 12 and rows 15 to 20
                // visible, it is stopped.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int firstVisible    = mSingleMediaListView.getFirstVisiblePosition();
                    int lastVisible     = mSingleMediaListView.getLastVisiblePosition();
                    boolean isAutoPause = true;

                    if (mImageAdapter != null && entries != null  && isAutoPause && null != mSingleMediaListView) {
                        int position                           = mImageAdapter.getCurrentPlayPosition();
                        ImageInfo currentVideo                 = mImageAdapter.getMediaDetails(position);
                        PLVideoTextureView prevActiveVideoView = mImageAdapter.getCurrentVideoView();

                        if (position != -1 && prevActiveVideoView != null) {
                            if (position < firstVisible || position > lastVisible) {
                                prevActiveVideoView.pause();
                                prevActiveVideoView.setVisibility(View.GONE);
                                mImageAdapter.updateVideoState(currentVideo, SingleMediaListViewAdapter.MediaState.IDLE);
                            }
                        }
                    }

                }
            }
        };
        mSingleMediaListView.setOnScrollListener(mEndlessScrollListener);

        // A tap on the control panel also closes the more-actions panel.
        mControlPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mImageAdapter != null && mImageAdapter.isMoreActionPanelShown()) {
                    mImageAdapter.hideMoreActionPanel();
                }
            }

        });

        gestureDetector = new GestureDetector(this, new GestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mLargeImageVP.setVisibility(View.VISIBLE);
                mLargeImageVP.setCurrentItem(mImageAdapter.mSelectPosition, false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playSelectVideo(mImageAdapter.mSelectPosition);
                    }
                }, 100);

                return true;
            }

            @Override
            public void onDoubleClick() {
                if (currentLikeImageView != null) {
                    currentLikeImageView.performClick();
                }
                if (currentLikeHeart != null) {
                    currentLikeHeart.performClick();
                }
                if (mImageAdapter != null) {
                    mImageAdapter.hideMoreActionPanel();
                }
            }

        });

        try {
            // Register to receive new GCM message notification through local
            // broadcast message.
            if (mNotificationReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                        new IntentFilter("GCMNotification"));
                mNotificationReceiverRegistered = true;
            }
        } catch (Exception e1) {

        }

        // Scope back.
        findViewById(R.id.iv_scope_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-layout back arrow behaves like the system back key, so the result extras
                // are still sent.
                onBackPressed();
            }
        });

        if (null != mScopeItem) {
            TextView tvScopeTitle = (TextView) findViewById(R.id.tv_scope_title);
            // The scope caption is shown only when the caller sent a scope.
            tvScopeTitle.setText(mScopeItem.getCaption());
        }
    }

    // Play select video.
    private void playSelectVideo(int position) {

        // Stop the previous video.
        if (null != mPreVideoView) {
            mPreVideoView.stopPlayback();
        }

        // Play select video.
        ImageInfo item = mImageAdapter.getEntries().get(position);
        if (item.getMediaType() == MediaType.VIDEO) {

            View itemView = mLargeImageVP.findViewWithTag(position);
            if (null != itemView) {
                PLVideoTextureView itemVideo = (PLVideoTextureView) itemView.findViewById(R.id.view_video);
                itemVideo.setVideoPath(item.getVideo().getUrl());

                if (item.getVideo().getWidth() != item.getVideo().getHeight()) {
                    itemVideo.setDisplayOrientation(270);
                } else {
                    itemVideo.setDisplayOrientation(0);
                }

                itemVideo.start();
                mPreVideoView = itemVideo;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister from receiving new GCM message notification as the
        // activity is not in the foreground.
        if (mNotificationReceiver != null && mNotificationReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
                mNotificationReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
            }
        }
        if (null != mImageAdapter) {
            // All list videos go back to idle and the pager video stops, so nothing keeps playing
            // while the activity is not in front.
            mImageAdapter.putAllVideoEntriesInIdel();
        }
        if (null != mPreVideoView) {
            mPreVideoView.stopPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed so the result extras are still set.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // All three kinds of change go into one Intent, and setResult is called again after each
        // addition with the same Intent, so the caller gets every group that applies. When nothing
        // changed, setResult is not called and the caller gets the platform default result.
        Intent result = new Intent();
        if (!mRemovedEntries.isEmpty()) {
            result.putExtra("SingleMediaActivityMediaRemoveResult", 0);
            result.putExtra("RemovedMedia", (ArrayList<ImageInfo>) mRemovedEntries);
            setResult(RESULT_OK, result);

        }

        if (!mUpdatedEntries.isEmpty()) {
            result.putExtra("SingleMediaActivityMediaUpdateResult", 0);
            result.putExtra("UpdatedMedia", (ArrayList<ImageInfo>) mUpdatedEntries);
            setResult(RESULT_OK, result);
        }

        if (mHasUpdateScope) {
            result.putExtra("SingleMediaActivityMediaUpdateScopeResult", 0);
            result.putExtra("Scope", mScopeItem);
            setResult(RESULT_OK, result);
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 90 is the request code that startCommentActivity uses; the new comment count and recent
        // comments go to the row at the returned position.
        if (requestCode == 90 && resultCode == RESULT_OK) {
            int commentResult = data.getIntExtra("CommentActivityResult", -1);
            if (commentResult == 0) {
                // The comment count comes back as a long and is narrowed to int for the adapter.
                int count = (int) data.getLongExtra("CommentCount", 0);
                List<Comment> recentComments = (ArrayList<Comment>) data.getSerializableExtra("RecentComments");
                int position = data.getIntExtra("CommentMediaPosition", 0);

                if (mImageAdapter != null) {
                    mImageAdapter.updateEntryComment(position, count, recentComments);
                }
            }
        }

        // A successful rescope writes the new rescope count into the row at the returned position.
        if (requestCode == ScopeConstants.RESCOPE_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            int rescopeResult = data.getIntExtra("ResultActivityResult", -1);
            if (rescopeResult == 0) {
                int count = data.getIntExtra("RescopeCount", 0);
                int position = data.getIntExtra("RescopeMediaPosition", 0);

                if (mImageAdapter != null) {
                    mImageAdapter.updateEntryRescope(position, count);
                }
            }
        }

        if (requestCode == ScopeConstants.SINGLE_MEDIA_EDIT_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            int mediaEditResult = data.getIntExtra("SingleMediaEditActivityResult", -1);
            if (mediaEditResult == 0) {
                int position = data.getIntExtra("EditMediaPosition", -1);
                ImageInfo mediaDetails = (ImageInfo) data.getSerializableExtra("EditMediaDetails");
                ScopeBase scopeItem = (ScopeBase) data.getSerializableExtra("Scope");

                boolean deleteMedia = data.getBooleanExtra("EditMediaDeleted", false);

                // A delete removes the row from both adapters and records the item so
                // onBackPressed reports it; it needs both the item and a position of 0 or more.
                if (deleteMedia) {
                    if (mediaDetails != null && position >= 0) {
                        if (mImageAdapter != null) {
                            mImageAdapter.updateEntryDelete(position);
                            mPagerAdapter.notifyDataSetChanged();
                        }
                        addRemovedEntries(mediaDetails);
                    }
                } else {
                    if (mediaDetails != null) {
                        addUpdateEntries(mediaDetails);
                    }
                    // The scope counts as updated only when its cover image changes: from none to
                    // some, or from one image to a different one. Going from an image to none
                    // leaves the old scope in place.
                    if (scopeItem != null && mScopeItem != null) {
                        // Provide a way to notify parent activity about
                        // scope update.

                        String oldCoverImage = mScopeItem.getCoverImage();
                        String newCoverImage = scopeItem.getCoverImage();
                        if (oldCoverImage == null) {
                            if (newCoverImage != null) {
                                mHasUpdateScope = true;
                                mScopeItem = scopeItem;
                            }
                        } else if (newCoverImage != null && !newCoverImage.equals(oldCoverImage)) {
                            mHasUpdateScope = true;
                            mScopeItem = scopeItem;
                        }
                    }

                    // An edit replaces the row at the returned position; the item is also recorded
                    // so the caller can refresh its copy.
                    if (mImageAdapter != null && mediaDetails != null && position >= 0) {
                        mImageAdapter.updateEntryEdit(mediaDetails, position);
                    }
                }
            }
        }
    }

    /**
     * Where GetMediaTask puts a loaded page: HEAD before the current items, TAIL after them.
     */
    public enum InsertPosition {
        HEAD, TAIL
    }

    /**
     * Builds the request for one more page according to the operation type and runs it. MAPSEARCH
     * copies every search field from mGetMediaParam, so for that type the caller must have sent a
     * GetMediaTaskMapSearchParam as "GetMediaParam", or the cast throws. FEATURE uses the feature
     * and item ids, TAGSEARCH the search tag, and every other type the search id, all with
     * mTimeStamp and mPageSize.
     */
    public void customLoadMoreDataFromApi(SingleMediaOperationType type, int page, InsertPosition insertPosition) {
        if (type.equals(SingleMediaOperationType.MAPSEARCH)) {
            onLoadMoreItems(new GetMediaTaskMapSearchParam(type, page, mPageSize, insertPosition,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).lat, ((GetMediaTaskMapSearchParam) mGetMediaParam).lng,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).radius,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).timeStamp,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).startTime,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).endTime,
                    ((GetMediaTaskMapSearchParam) mGetMediaParam).excludeScopeId));

        } else if (type.equals(SingleMediaOperationType.FEATURE)) {
            onLoadMoreItems(new GetFeatureMediaTaskParam(mFeatureId, mFeatureItemId, type, null, mTimeStamp, page,
                    mPageSize, insertPosition));
        } else if (type.equals(SingleMediaOperationType.TAGSEARCH)) {
            onLoadMoreItems(new GetTagSearchMediaTaskParam(mTag, type, null, mTimeStamp, page, mPageSize,
                    insertPosition));
        } else {
            onLoadMoreItems(new GetMediaTaskParam(type, mSearchId, mTimeStamp, page, mPageSize, insertPosition));
        }
    }

    @Override
    public void onMediaItemChanged(int position, long mediaScopeId) {
        mPosition = position;
        if (mMediaDetailsMap == null || mMediaDetailsMap.get(mediaScopeId) == null) {
            getMediaDetails(mMediaScopeIdArray[position]);
        } else {
            showResult(mMediaDetailsMap.get(mediaScopeId));
        }
    }

    /**
     * Opens the comment screen for one item with its recent comments split into three parallel
     * lists. Comments missing a user or text are skipped for all three lists, so the lists keep
     * the same length and the same order. It does nothing until the current user has loaded.
     */
    protected void startCommentActivity(ImageInfo mediaDetails, int position, boolean showSoftKeyboard) {
        if (mediaDetails == null || mCurrentUser == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), CommentActivity.class);
        ArrayList<String> avatarUrl = new ArrayList<String>();
        ArrayList<String> username = new ArrayList<String>();
        ArrayList<String> comment = new ArrayList<String>();
        long commentCount = 0;
        if (mediaDetails.getStats() != null && mediaDetails.getStats().getRecentComments() != null) {
            for (Comment c : mediaDetails.getStats().getRecentComments()) {
                if (c.getUser() == null || c.getText() == null) {
                    continue;
                }
                avatarUrl.add(c.getUser().getAvatar());
                username.add(c.getUser().getName());
                comment.add(c.getText());
            }
            commentCount = mediaDetails.getStats().getCommentCount();
        }

        intent.putExtra("MediaDetails", mediaDetails);
        intent.putExtra("MediaPosition", position);
        intent.putExtra("UserId", mCurrentUser.getId());
        intent.putExtra("MediaId", mediaDetails.getId());
        intent.putStringArrayListExtra("AvatarUrl", avatarUrl);
        intent.putStringArrayListExtra("Commenter", username);
        intent.putStringArrayListExtra("Comment", comment);
        intent.putExtra("MyName", mCurrentUser.getName());
        intent.putExtra("MyAvatarUrl", mCurrentUser.getAvatar());
        intent.putExtra("CommentCount", commentCount);
        intent.putExtra("showSoftKeyboard", showSoftKeyboard);
        // The request code 90 is what onActivityResult checks to pick up the new comment count.
        startActivityForResult(intent, 90);
    }

    protected void startReportMediaActivity(ImageInfo mediaDetails) {
        if (mediaDetails == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ReportMediaActivity.class);
        intent.putExtra("MediaScopeId", mediaDetails.getId());
        startActivity(intent);
    }

    protected void reportMedia(ImageInfo mediaDetails) {
        if (mediaDetails == null) {
            return;
        }
        reportMedia(new ReportParam(mediaDetails.getId(), ReportReason.COPYRIGHT));
    }

    /**
     * Opens the rescope screen with the item, its thumbnail URL, current rescope count and list
     * position; onActivityResult later writes the new count back to that position. Does nothing
     * until the current user has loaded.
     */
    protected void startRescopeActivity(ImageInfo mediaDetails, int position, String filePath) {
        if (mediaDetails == null || mCurrentUser == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), RescopeMediaFragmentActivity.class);
        intent.putExtra("MediaDetails", mediaDetails);
        intent.putExtra("ScopeUserId", mCurrentUser.getId());
        intent.putExtra("MediaScopeId", mediaDetails.getId());
        intent.putExtra("MediaUrl", mediaDetails.getThumbnail() == null ? null : mediaDetails.getThumbnail().getUrl());
        intent.putExtra("RescopeCount", mediaDetails.getStats() == null ? 0 : mediaDetails.getStats().getRescopeCount());
        intent.putExtra("RescopeMediaPosition", position);
        intent.putExtra("MediaFilePath", filePath);
        startActivityForResult(intent, ScopeConstants.RESCOPE_ACTIVITY_REQUEST);
    }

    protected void startMediaLikersActivity(ImageInfo mediaDetails) {

        // Opens the likers screen only for an item with stats and at least one like.
        if (mediaDetails == null || mediaDetails.getStats() == null || mediaDetails.getStats().getLikeCount() <= 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MediaLikersActivity.class);

        ArrayList<String> avatarUrl = new ArrayList<String>();
        ArrayList<String> username = new ArrayList<String>();

        long likeCount = mediaDetails.getStats().getLikeCount();

        intent.putExtra("MediaDetails", mediaDetails);
        intent.putExtra("MediaScopeId", mediaDetails.getId());
        intent.putStringArrayListExtra("AvatarUrl", avatarUrl);
        intent.putStringArrayListExtra("Liker", username);
        intent.putExtra("LikeCount", likeCount);

        startActivity(intent);
    }

    protected void startMediaRescopersActivity(ImageInfo mediaDetails) {

        // Opens the rescopers screen only for an item with stats and at least one rescope.
        if (mediaDetails == null || mediaDetails.getStats() == null
                || mediaDetails.getStats().getRescopeCount() <= 0) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MediaRescopersActivity.class);

        ArrayList<String> avatarUrl = new ArrayList<String>();
        ArrayList<String> username = new ArrayList<String>();
        intent.putExtra("MediaDetails", mediaDetails);
        startActivity(intent);
    }

    /**
     * Opens the profile of the media owner; the image URL travels along, myId is not sent.
     */
    protected void startMeActivity(long mediaOwnerId, String imageUrl, long myId) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MeActivity.class);
        intent.putExtra("UserId", mediaOwnerId);
        intent.putExtra("MediaUrl", imageUrl);
        startActivity(intent);
    }

    protected void startEventSearchActivity(ImageInfo mediaDetails) {

        if (null != mediaDetails) {
            // Needs both a location and a thumbnail; otherwise nothing opens.
            if (mediaDetails.getLocation() != null && mediaDetails.getThumbnail() != null) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), GaodeMapSearchActivity.class);
                intent.putExtra("Latitude", mediaDetails.getLocation().getLatitude());
                intent.putExtra("Longitude", mediaDetails.getLocation().getLongitude());
                intent.putExtra("UserId", mediaDetails.getOwner() == null ? -10 : mediaDetails.getOwner().getId());
                intent.putExtra("MediaUrl", mediaDetails.getThumbnail().getUrl());
                intent.putExtra("BackwardTransition", true);
                intent.putExtra("ForwardTransition", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the first scope the item belongs to, copying its fields into a new Scope for the
     * "Scope" extra and sending the id, caption, owner name and cover as separate extras too. An
     * item without scopes does nothing.
     */
    protected void startScopeActivity(ImageInfo mediaDetails, long myId) {
        if (mediaDetails == null || mediaDetails.getScopes() == null || mediaDetails.getScopes().isEmpty()) {
            return;
        }
        ScopeBase scopeBase = mediaDetails.getScopes().get(0);
        if (scopeBase != null) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ScopeMineActivity.class);

            Scope scope = new Scope();
            scope.setId(scopeBase.getId());
            scope.setCaption(scopeBase.getCaption());
            scope.setCoverImage(scopeBase.getCoverImage());
            scope.setShareType(scopeBase.getShareType());
            scope.setSourceType(scopeBase.getSourceType());

            intent.putExtra("Scope", scope);
            intent.putExtra("ScopeId", scopeBase.getId());
            intent.putExtra("ScopeName", scopeBase.getCaption());
            intent.putExtra("ScopeOwnerName", mediaDetails.getOwner() == null ? "" : mediaDetails.getOwner().getName());
            intent.putExtra("ScopeCoverImage", scopeBase.getCoverImage() == null ? null : scopeBase.getCoverImage());

            startActivity(intent);
        }
    }

    /**
     * Opens the list of the owner's media; an item without an owner does nothing.
     */
    protected void startMyMediumActivity(ImageInfo mediaDetails, long myId) {
        if (null != mediaDetails && mediaDetails.getOwner() != null) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ShowUserMediaActivity.class);
            intent.putExtra("UserId", mediaDetails.getOwner().getId());
            intent.putExtra("UserName", mediaDetails.getOwner().getName());
            startActivity(intent);
        }
    }

    /**
     * Copies the item's retina URL to the clipboard exactly as it is; nothing happens when that
     * URL is missing.
     */
    protected void shortenUrl(ImageInfo item) {
        if (item != null && item.getRetina() != null && item.getRetina().getUrl() != null) {
            copyUrl(item.getRetina().getUrl());
        }
    }

    /**
     * Puts the text on the clipboard under an empty label and shows a confirmation toast; a null
     * or empty URL is ignored.
     */
    protected void copyUrl(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", url);
        clipboard.setPrimaryClip(clip);
        ScopeUtils.customToast(getResources().getString(R.string.have_cope), Toast.LENGTH_SHORT, getBaseContext(),
                R.layout.toast_save_media, Gravity.CENTER, 0, 0);

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the app's storage folder and asks the media
     * scanner to index it. The name is "SAVED_" plus the time down to the second, so two saves
     * within the same second go to the same file name. Any failure is only printed, with no
     * message to the user.
     */
    protected void saveMedia(Bitmap mBitmap) {
        if (mBitmap == null) {
            return;
        }

        ScopeExternalStorage storage = new ScopeExternalStorage(this);
        File folder = storage.getScopeStorageDir();
        if (folder != null) {
            try {
                Date date = Calendar.getInstance().getTime();

                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String name = "SAVED_" + formatter.format(date) + ".jpg";

                File file = new File(folder.getAbsolutePath(), name);
                FileOutputStream fos = new FileOutputStream(file);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                Toast.makeText(this, R.string.have_save, Toast.LENGTH_SHORT).show();

                // To update the photo gallery.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a download of the retina URL into DCIM/Scope through the system DownloadManager, over
     * Wi-Fi or mobile but not roaming. Only IMAGE items get a ".jpg" extension. The saved toast
     * appears once the request is queued, not when the download completes; an exception during
     * setup shows the error toast. It only runs when the app's storage folder exists, although the
     * file goes to the public DCIM folder.
     */
    protected void saveMedia(ImageInfo item) {
        if (item == null || item.getRetina() == null) {
            return;
        }

        ScopeExternalStorage storage = new ScopeExternalStorage(this);
        File folder = storage.getScopeStorageDir();
        if (folder != null) {
            try {
                DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                Uri downloadUri = Uri.parse(item.getRetina().getUrl());
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                Date date = Calendar.getInstance().getTime();

                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String name = "SAVED_" + formatter.format(date) + (item.getMediaType() == MediaType.IMAGE ? ".jpg" : "");
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false)
                        .setTitle(item.getCaption() == null ? "" : item.getCaption())
                        .setDescription(item.getDescription() == null ? "" : item.getDescription())
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, "Scope/" + name);
                request.allowScanningByMediaScanner();

                mgr.enqueue(request);

                ScopeUtils.customToast(
                        getResources().getString(R.string.single_media_activity_more_action_image_saved),
                        Toast.LENGTH_SHORT, getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0, 0);

                MediaScannerConnection.scanFile(this, new String[] { new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Scope/" + name).getAbsolutePath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

            } catch (Exception e) {
                ScopeUtils.toast(getResources().getString(R.string.single_media_activity_image_save_error_message),
                        this);
            }
        }
    }

    /**
     * Opens the editor for one item; the result, handled in onActivityResult, either deletes the
     * row or replaces it and may update the scope.
     */
    protected void editMedia(ImageInfo mediaDetails, int position) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), SingleMediaEditActivity.class);
        intent.putExtra("Scope", mScopeItem);
        intent.putExtra("EditMediaDetails", mediaDetails);
        intent.putExtra("EditMediaPosition", position);
        startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_EDIT_ACTIVITY_REQUEST);
    }

    /**
     * Location search progress is not used on this screen.
     */
    @Override
    public void onSearchMediaByMediaLocationAsyncTaskStart(int pageNo) {
    }

    @Override
    public void onSearchMediaByMediaLocationAsyncTaskFinished(List<ImageInfo> mediaList, int pageNo) {
    }

    void getCurrentUser() {
        // From HONEYCOMB on, tasks go to the thread pool so they run alongside other tasks; older
        // versions use execute. The same pattern starts every task below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new FetchCurrentUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new FetchCurrentUserTask().execute();
        }
    }

    /**
     * Caches the item, then, if the view pager holds a page tagged with its id, sizes that page to
     * the screen and loads the first media URL into it with a progress bar, and refreshes the
     * detail fields. It returns quietly when mViewPager or the page is missing.
     */
    private void showResult(ImageInfo mediaDetails) {

        if (mediaDetails != null) {

            mMediaDetailsMap.put(mediaDetails.getId(), mediaDetails);
            mMediaDetails = mediaDetails;

            RelativeLayout mediaHolder = mViewPager == null ? null : (RelativeLayout) mViewPager.findViewWithTag(mediaDetails.getId());
            if (mediaHolder != null) {

                ImageView imageView = (ImageView) mediaHolder.findViewById(R.id.single_media);
                final ProgressBar progressBar = (ProgressBar) mediaHolder
                        .findViewById(R.id.single_media_loading_progress_bar);

                // Takes the first element of the media data collection; the collection must hold
                // at least one element.
                String imageUrl = ((MediaData) mediaDetails.getMediaData().toArray()[0]).getUrl();

                if (imageUrl != null && imageView != null) {
                    ScreenSize ss = screenSize();
                    // The usable height is the screen minus the action bar and status bar; a 1920
                    // pixel screen with a 168 pixel bar and mStatusBarHeight 75 leaves 1677.
                    int pagerHeight = ss.height() - getActionBar().getHeight() - mStatusBarHeight;
                    mediaHolder.setMinimumHeight(pagerHeight);
                    imageView.setMaxHeight(pagerHeight);
                    imageView.setMinimumHeight(pagerHeight);
                    imageView.setMinimumWidth(ss.width());

                    if (mImageLoader != null) {
                        mImageLoader.displayImage(imageUrl, imageView, mDisplayOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    updatePager();
                }
            }

        }
    }

    void getMediaDetails(long param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new FetchMediaDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new FetchMediaDetailsTask().execute(param);
        }
    }

    void setMediaLike(long param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SetMediaLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new SetMediaLikeTask().execute(param);
        }
    }

    /**
     * Likes the item on the external photo service. The first call only creates the client with a
     * login callback; once that reports WHAT_AUTHORIZED or WHAT_FETCH_INFO, the callback likes the
     * stored item, and after WHAT_LIKE_MEDIA for an item not yet liked here it posts a comment in
     * the owner's name. Later calls like directly only while a session is active; without one they
     * do nothing. Because the client is created once, only the first callback is ever installed.
     */
    public void likeMediaOnInstagram(final ImageInfo imageInfo) {
        mInstagramLikeMedia = imageInfo;
        InstagramActivityApp.OAuthAuthenticationListener callback = new InstagramActivityApp.OAuthAuthenticationListener() {
            @Override
            public void onSuccess(int what) {
                ImageInfo likedMedia = mInstagramLikeMedia;
                if (likedMedia == null || instaObj == null) {
                    return;
                }

                String sourceId = likedMedia.getSourceMediaId();
                if ((what == InstagramMessageType.WHAT_FETCH_INFO || what == InstagramMessageType.WHAT_AUTHORIZED)
                        && sourceId != null && !sourceId.isEmpty()) {
                    instaObj.likeMedia(sourceId);
                } else if (what == InstagramMessageType.WHAT_LIKE_MEDIA && likedMedia.getStats() != null
                        && !likedMedia.getStats().isLiked()) {
                    if (likedMedia.getOwner() != null) {
                        instaObj.commentMedia(sourceId, likedMedia.getOwner().getName() + "@exampleapp liked your photo.");
                    }

                }
            }

            @Override
            public void onSuccessLiked() {

            }

            @Override
            public void onFail(String error) {
            }
        };

        if (instaObj == null) {
            instaObj = new InstagramActivityApp(this, callback);
        } else if (InstagramActivityApp.getActiveSession() != null && imageInfo != null) {
            instaObj.likeMedia(imageInfo.getSourceMediaId());
        }
    }

    /**
     * Same flow as likeMediaOnInstagram but for unliking, with no follow-up comment. If the client
     * already exists from a like call, the like callback stays installed.
     */
    public void unlikeMediaOnInstagram(final ImageInfo imageInfo) {
        InstagramActivityApp.OAuthAuthenticationListener callback = new InstagramActivityApp.OAuthAuthenticationListener() {
            @Override
            public void onSuccess(int what) {
                if (imageInfo == null || instaObj == null) {
                    return;
                }

                String sourceId = imageInfo.getSourceMediaId();
                if ((what == InstagramMessageType.WHAT_FETCH_INFO || what == InstagramMessageType.WHAT_AUTHORIZED)
                        && sourceId != null && !sourceId.isEmpty()) {
                    instaObj.unlikeMedia(sourceId);
                }
            }

            @Override
            public void onSuccessLiked() {

            }

            @Override
            public void onFail(String error) {
            }
        };

        if (instaObj == null) {
            instaObj = new InstagramActivityApp(this, callback);
        } else if (InstagramActivityApp.getActiveSession() != null && imageInfo != null) {
            instaObj.unlikeMedia(imageInfo.getSourceMediaId());
        }
    }

    void setMediaUnlike(long param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SetMediaUnlikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new SetMediaUnlikeTask().execute(param);
        }
    }

    void setMediaBookmark(long param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SetMediaBookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new SetMediaBookmarkTask().execute(param);
        }
    }

    void setMediaUnbookmark(long param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SetMediaUnbookmarkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new SetMediaUnbookmarkTask().execute(param);
        }
    }

    private void reportMedia(ReportParam reportParam) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ReportMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportParam);
        } else {
            new ReportMediaTask().execute(reportParam);
        }
    }

    /**
     * Removes the item from its scope in the background; the task takes the scope id from the item
     * itself rather than from mSearchId.
     */
    protected void removeMediaFromScope(ImageInfo media, int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new RemoveMediaFromScopeTask(mSearchId, media, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RemoveMediaFromScopeTask(mSearchId, media, position).execute();
        }
    }

    /**
     * Reads the display size in pixels; both branches for version 14 and above use getSize.
     */
    private ScreenSize getScreenSize() {
        Point size = new Point();

        WindowManager w = getWindowManager();
        int measuredWidth;
        int measuredHeight;

        // API 13 and below read the size with the deprecated Display getters. Every higher level
        // uses getSize.
        if (Build.VERSION.SDK_INT <= 13) {
            Display d = w.getDefaultDisplay();

            @SuppressWarnings("deprecation")
            /* only up to version 13 */
            int width = d.getWidth();
            @SuppressWarnings("deprecation")
            /* only up to version 13 */
            int height = d.getHeight();
            measuredWidth = width;
            measuredHeight = height;
        } else if (Build.VERSION.SDK_INT >= 17) {

            w.getDefaultDisplay().getSize(size);

            measuredWidth = size.x;
            measuredHeight = size.y;

        } else {

            w.getDefaultDisplay().getSize(size);

            measuredWidth = size.x;
            measuredHeight = size.y;
        }
        ScreenSize ss = new ScreenSize(measuredWidth, measuredHeight);
        return ss;
    }

    /**
     * Measures again on every call and caches the result in mScreenSize.
     */
    public ScreenSize screenSize() {
        mScreenSize = getScreenSize();
        return mScreenSize;
    }

    /**
     * Fills the detail views from the cached item at the pager's current position: caption as
     * action bar title, shot time, description, like icon, owner name and avatar, first scope
     * caption, address or a no-location text, and like and rescope counts. Each view is filled
     * only when it exists. It needs mViewPager and expects the cached item to carry stats, an
     * owner and a shot time.
     */
    private void updatePager() {
        ImageInfo md = mMediaDetailsMap.get(mMediaScopeIdArray[mViewPager.getCurrentItem()]);

        if (md != null) {
            String caption = mMediaDetailsMap.get(mMediaScopeIdArray[mViewPager.getCurrentItem()]).getCaption();

            getActionBar().setTitle(caption == null ? "" : caption);

            if (mDateOfTaken != null) {
                mDateOfTaken.setText(md.getShotTime().toLocaleString());
            }

            if (mDescription != null) {
                if (md.getDescription() == null) {
                    mDescription.setVisibility(View.GONE);
                } else {
                    mDescription.setVisibility(View.VISIBLE);
                    // The description is wrapped in HTML so the label stays plain and the text is
                    // shown in a light sans-serif font.
                    mDescription.setText(Html.fromHtml("Description: <font face='sans-serif-light'>"
                            + md.getDescription() + "</font>"));
                }
            }
            if (mLikeIcon != null) {
                if (md.getStats().isLiked()) {
                    mLikeIcon.setBackgroundResource(R.drawable.single_image_like_colour);
                } else {
                    mLikeIcon.setBackgroundResource(R.drawable.single_image_like_normal);
                }
            }
            if (mAvatarText != null) {
                mAvatarText.setText(md.getOwner().getName());
            }
            if (mScopeText != null) {
                if (md.getScopes() != null) {
                    ScopeBase scopeItem = md.getScopes().get(0);
                    if (scopeItem != null && scopeItem.getCaption() != null) {
                        mScopeText.setText(scopeItem.getCaption());
                    }
                }
            }

            if (mLocationText != null) {
                if (md.getLocation() == null) {
                    Resources res = getResources();
                    mLocationText.setText(res.getString(R.string.single_media_no_location));
                } else {
                    mLocationText.setText(md.getLocation().getAddress());
                }
            }

            if (mAvatar != null && mImageLoader != null) {
                String s = md.getOwner() == null ? null : md.getOwner().getAvatar();
                mImageLoader.displayImage(s, mAvatar, mDisplayOptionsAvatar);
            }

            if (mLikersHolder != null) {
                if (md.getStats().getLikeCount() > 0) {
                    // Counts are shown with a trailing colon, for example "12:", and each holder
                    // is hidden when its count is zero.
                    mLikersCount.setText(md.getStats().getLikeCount() + ":");
                    String likers = null;
                    mLikers.setText(likers);

                    mLikersHolder.setVisibility(View.VISIBLE);
                } else {
                    mLikersHolder.setVisibility(View.GONE);
                }
            }

            if (mRescopersHolder != null) {
                if (md.getStats().getRescopeCount() > 0) {
                    mRescopersCount.setText(md.getStats().getRescopeCount() + ":");
                    String rescopers = "";
                    mRescopers.setText(rescopers);

                    mRescopersHolder.setVisibility(View.VISIBLE);
                } else {
                    mRescopersHolder.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the list's height to fit its first rows items, for lists backed by a
     * CommentsListViewAdapter only (any other adapter makes the cast throw). It returns without
     * change for a missing adapter or one item or fewer, and treats rows below 1 as 1. It measures
     * each row at the list's width and adds dividers between rows: three 60 pixel rows with rows =
     * 5 and a 2 pixel divider give 180 + 2 * 2 = 184.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int rows) {
        CommentsListViewAdapter listAdapter = (CommentsListViewAdapter) listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        if (listAdapter.getCount() <= 1) {
            return;
        }

        if (rows < 1) {
            rows = 1;
        }

        int count = listAdapter.getCount() > rows ? rows : listAdapter.getCount();

        View view = null;
        for (int i = 0; i < count; i++) {
            // One view is passed back as convertView on each turn, so the adapter can reuse it
            // while measuring.
            view = listAdapter.getView(i, view, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (count - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Item id and reason for one report request.
     */
    class ReportParam {
        long mediaScopeId;
        ReportReason reportReason;

        public ReportParam(long mediaScopeId, ReportReason reportReason) {
            this.mediaScopeId = mediaScopeId;
            this.reportReason = reportReason;
        }

    }

    /**
     * Sends a report and shows a toast either way; an exception counts as failure.
     */
    private class ReportMediaTask extends AsyncTask<ReportParam, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(ReportParam... params) {
            boolean success = false;
            try {
                success = pantoOperations.report(params[0].mediaScopeId, params[0].reportReason);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ScopeUtils.customToast(getResources().getString(R.string.have_report), Toast.LENGTH_SHORT,
                        getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0, 0);
            } else {
                ScopeUtils.customToast(getResources().getString(R.string.report_error), Toast.LENGTH_SHORT,
                        getBaseContext(), R.layout.toast_save_media, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Removes an item from its scope on the server. The row is removed before the call and put
     * back if the call does not succeed.
     */
    private class RemoveMediaFromScopeTask extends AsyncTask<Void, Void, Boolean> {
        private long scopeId;
        private long mediaId;
        private ImageInfo media;

        private int position;

        RemoveMediaFromScopeTask(long scopeId, ImageInfo media, int position) {
            // Do not use the scopeId passed in because it could be wrong.
            if (media.getScopes() == null || media.getScopes().isEmpty() || media.getScopes().get(0).getId() == null) {
                // An item with no scope, or whose first scope has no id, is sent with scope id -1.
                this.scopeId = -1;
            } else {
                this.scopeId = media.getScopes().get(0).getId();
            }
            this.media = media;
            this.mediaId = media.getId();
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // The item is removed from the list and recorded as removed on the UI thread before
            // the server call. A failed removal puts it back in onPostExecute.
            mImageAdapter.updateEntryDelete(position);
            mPagerAdapter.notifyDataSetChanged();
            addRemovedEntries(media);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {

                // Files are not removed from the S3 bucket.
                boolean removeFromAmazon = false;

                if (removeFromAmazon) {
                    try {
                        final AwsToken token = pantoOperations.getUserS3Token();
                        final AmazonS3Client s3Client = S3Utils.getS3Client(token);
                        if (s3Client != null) {
                            if (media.getRetina() != null && media.getRetina().getFileName() != null) {
                                final DeleteObjectRequest request = new DeleteObjectRequest("example-bucket",
                                        media.getRetina().getFileName());
                                s3Client.deleteObject(request);
                            }
                            if (media.getThumbnail() != null && media.getThumbnail().getFileName() != null) {
                                final DeleteObjectRequest request = new DeleteObjectRequest("example-bucket",
                                        media.getThumbnail().getFileName());
                                s3Client.deleteObject(request);
                            }
                        }
                    } catch (AmazonServiceException ase) {
                    } catch (AmazonClientException ace) {
                    } catch (Exception e) {
                    }
                }
                // The server answer is the task result; a null connection counts as failure.
                return pantoOperations == null ? false : pantoOperations.removeMediaFromScope(scopeId, mediaId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the item goes back at its old index, or at the end if the list has since
            // shrunk: position 7 in a list of 5 lands at index 5. The first equal element is then
            // taken out of mRemovedEntries so the caller is not told it was removed.
            if (null == result || !result.equals(true)) {
                mImageAdapter.getEntries().add(Math.min(position, mImageAdapter.getEntries().size()), media);
                mImageAdapter.notifyDataSetChanged();
                mPagerAdapter.notifyDataSetChanged();
                mRemovedEntries.remove(media);
            }
        }
    }

    private class SetMediaUnbookmarkTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                return false;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, re-reads the current item from the cache by mMediaScopeId and refreshes
            // the detail views.
            if (null != result && result.equals(true)) {
                mMediaDetails = mMediaDetailsMap.get(mMediaScopeId);

                updatePager();
            }
        }
    }

    private class SetMediaBookmarkTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                return false;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, re-reads the current item from the cache by mMediaScopeId and refreshes
            // the detail views.
            if (null != result && result.equals(true)) {
                mMediaDetails = mMediaDetailsMap.get(mMediaScopeId);

                updatePager();
            }
        }
    }

    private class SetMediaUnlikeTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                // The second argument is passed as 0; the outcome is not shown to the user.
                return pantoOperations.unlike(params[0], 0L);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Loads one page for the list by operation type and inserts it at the head or the tail.
     */
    private class GetMediaTask extends AsyncTask<GetMediaTaskParam, Void, List<ImageInfo>> {

        private InsertPosition position;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ImageInfo> doInBackground(GetMediaTaskParam... params) {
            try {

                // Set here and read in onPostExecute; AsyncTask makes values written in
                // doInBackground visible in onPostExecute.
                position = params[0].insertPosition;
                switch (params[0].type) {
                    case SELECTION:
                        return pantoOperations.getFeedMedias(params[0].getId(), params[0].getPageNo(),
                                params[0].getPageSize());
                    // EVENT and SCOPE make the same call with the id, timestamp and page.
                    case EVENT:
                        ScopeImageList scopeImageList = pantoOperations.getJalnoTix(params[0].getId(),
                                params[0].getTimeStamp(), params[0].getPageNo(), params[0].getPageSize());
                        return scopeImageList.getImages();
                    case MYMEDIUM:
                        return pantoOperations.getMyPhotos(params[0].getPageNo(), params[0].getPageSize());
                    case OTHERSMEDIUM:
                        return pantoOperations.getUserPublicPhotos(params[0].getId(), params[0].getPageNo(),
                                params[0].getPageSize());
                    case SCOPE:
                        ScopeImageList scopeListMedia = pantoOperations.getJalnoTix(params[0].getId(),
                                params[0].getTimeStamp(), params[0].getPageNo(), params[0].getPageSize());

                        return scopeListMedia.getImages();
                    case MAPSEARCH:
                        // Takes longitude before latitude in this call.
                        return (pantoOperations.searchMediaByLocation(
                                ((GetMediaTaskMapSearchParam) params[0]).lng, ((GetMediaTaskMapSearchParam) params[0]).lat,
                                ((GetMediaTaskMapSearchParam) params[0]).radius,
                                ((GetMediaTaskMapSearchParam) params[0]).startTime,
                                ((GetMediaTaskMapSearchParam) params[0]).endTime,
                                ((GetMediaTaskMapSearchParam) params[0]).timeStamp,
                                ((GetMediaTaskMapSearchParam) params[0]).excludeScopeId,
                                ((GetMediaTaskMapSearchParam) params[0]).getPageNo(),
                                ((GetMediaTaskMapSearchParam) params[0]).getPageSize()));
                    case FEATURE:
                        return (pantoOperations.getFeatureImages(
                                ((GetFeatureMediaTaskParam) params[0]).getFeatureId(),
                                ((GetFeatureMediaTaskParam) params[0]).getItemId(),
                                ((GetFeatureMediaTaskParam) params[0]).getTimeStamp(),
                                ((GetFeatureMediaTaskParam) params[0]).getPageNo(),
                                ((GetFeatureMediaTaskParam) params[0]).getPageSize()));
                    case TAGSEARCH:
                        return pantoOperations.searchMediaByTag(
                                ((GetTagSearchMediaTaskParam) params[0]).getSearchTag(),
                                ((GetTagSearchMediaTaskParam) params[0]).getTimeStamp(),
                                ((GetTagSearchMediaTaskParam) params[0]).getPageNo(),
                                ((GetTagSearchMediaTaskParam) params[0]).getPageSize());
                    // FEED and any other type load nothing, which onPostExecute treats as an empty
                    // page.
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ImageInfo> entries) {

            // Load Media.
            if (entries != null && !entries.isEmpty()) {

                if (position.equals(InsertPosition.TAIL)) {
                    addResult(entries);
                } else {
                    addResultToHead(entries);
                }

                mImageAdapter.getEntries();
                mPagerAdapter.notifyDataSetChanged();

            } else {
                if (mSingleMediaListView.getVisibility() != View.VISIBLE) {
                    mSingleMediaListView.setVisibility(View.VISIBLE);
                }

                if (position.equals(InsertPosition.TAIL)) {
                    mEndlessScrollListener.setReachedLastPage(true);
                } else {
                    mEndlessScrollListener.setReachedFirstPage(true);
                }
            }
        }
    }

    private class FetchMediaDetailsTask extends AsyncTask<Long, Void, ImageInfo> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ImageInfo doInBackground(Long... params) {
            try {
                // Fetches one item by id; on error the null result makes showResult do nothing.
                return pantoOperations.getImage(params[0]);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ImageInfo mediaDetails) {
            showResult(mediaDetails);
        }
    }

    private class FetchCurrentUserTask extends AsyncTask<Void, Void, User> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected User doInBackground(Void... params) {
            try {
                return pantoOperations.currentUser();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            // May stay null if the request failed, which keeps the comment and rescope screens
            // closed.
            mCurrentUser = user;
        }
    }

    /**
     * Where the items came from; it picks the request used for more pages in
     * customLoadMoreDataFromApi and GetMediaTask. FEED items never load more.
     */
    public enum SingleMediaOperationType {
        SELECTION, EVENT, MYMEDIUM, OTHERSMEDIUM, SCOPE, MAPSEARCH, FEED, FEATURE, TAGSEARCH
    }

    /**
     * Display width and height in pixels as measured by getScreenSize.
     */
    public class ScreenSize {
        int width;
        int height;

        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    public void onStart() {
        super.onStart();
        // Analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    public void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;

        // A new receiver each time; on a "GCMNotification" broadcast with a non-empty bundle it
        // sets the shared notification flag and redraws the feed button at once.
        mNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle mBundle = null;
                if (intent != null) {
                    mBundle = intent.getBundleExtra("GCMNotificationBundle");
                }

                if (mBundle != null && !mBundle.isEmpty() && mControlPanel != null) {
                    // Show notification level on profile icon.
                    ControlPanel.setHasNotification(true);
                    // Update control panel instantly to reflect new
                    // notification
                    // status immediately.
                    mControlPanel.refreshFeedButton();
                }
            }
        };

        try {
            // Register to receive new GCM message notification through local
            // broadcast message.
            if (mNotificationReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                        new IntentFilter("GCMNotification"));
                mNotificationReceiverRegistered = true;
            }
        } catch (Exception e1) {

        }

        if (mImageAdapter != null) {
            // The list is redrawn in case items changed while another screen was on top.
            mImageAdapter.notifyDataSetChanged();
        }

        if (null != mLargeImageVP && mLargeImageVP.getVisibility() == View.VISIBLE) {
            // The pager video stopped in onPause starts again when the pager is still on screen.
            playSelectVideo(mLargeImageVP.getCurrentItem());
        }
    }

    void getMedia(GetMediaTaskParam param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new GetMediaTask().execute(param);
        }
    }

    /**
     * Caches every item by id and replaces the adapter's entries with this list.
     */
    private void showResult(List<ImageInfo> entries) {
        if (entries != null && mImageAdapter != null && mMediaDetailsMap != null) {
            for (int j = 0; j < entries.size(); j++) {
                mMediaDetailsMap.put(entries.get(j).getId(), entries.get(j));
            }

            mImageAdapter.setEntries(entries);
        }
    }

    /**
     * Add entries to adapter.
     *
     * @param entries
     */
    private synchronized void addResult(List<ImageInfo> entries) {
        if (entries != null && mImageAdapter != null) {
            mImageAdapter.addEntries(entries);
        }

        if (mSingleMediaListView.getVisibility() != View.VISIBLE) {
            mSingleMediaListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add entries to the head of adapter. Reselect the previously selected item
     * so that it is visible.
     *
     * @param entries
     */
    private synchronized void addResultToHead(List<ImageInfo> entries) {
        if (entries != null && mImageAdapter != null && mSingleMediaListView != null) {
            final int lastSelectedPosition = mPosition + mPageSize;

            // Block child layout while the new entries are inserted at the head.
            mSingleMediaListView.setBlockLayoutChildren(true);
            mImageAdapter.addEntriesToHead(entries);
            mSingleMediaListView.setBlockLayoutChildren(false);

            mSingleMediaListView.setSelection(lastSelectedPosition);
            mPosition = lastSelectedPosition;

            if (mSingleMediaListView.getVisibility() != View.VISIBLE) {
                mSingleMediaListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onLoadMoreItems(GetMediaTaskParam param) {
        getMedia(param);
    }

    /**
     * Retrieve the list of items in allEntries within the page that holds the
     * current position.
     *
     * @param allEntries      List<ImageInfo>
     * @param pageSize        int size of each page
     * @param currentPosition int position of the current item
     * @return List<ImageInfo>
     */
    public static List<ImageInfo> getCurrentPageEntries(List<ImageInfo> allEntries, int pageSize, int currentPosition) {

        List<ImageInfo> onePage = new ArrayList<ImageInfo>();

        if (allEntries != null && !allEntries.isEmpty()) {
            final int startPosition = currentPosition / pageSize * pageSize;
            final int endPosition = startPosition + pageSize;
            int total = allEntries.size();

            for (int i = startPosition; i < endPosition && i < total; i++) {
                onePage.add(allEntries.get(i));
            }
        }

        return onePage;
    }

    /**
     * Takes the same slice as getCurrentPageEntries, with the same start, end and zero page size
     * behaviour.
     */
    public static List<ImageInfo> getCurrentRecyclerviewPageEntries(List<ImageInfo> allEntries, int pageSize,
            int currentPosition) {

        List<ImageInfo> onePage = new ArrayList<ImageInfo>();

        if (allEntries != null && !allEntries.isEmpty()) {

            int redundantItems = 0;

            for (int i = 0; i < allEntries.size(); i++) {
                if (allEntries.get(i).getId() == -1) {
                    redundantItems++;
                } else {
                    break;
                }
            }

            final int startPosition = currentPosition / pageSize * pageSize;
            final int endPosition = startPosition + pageSize;

            int total = allEntries.size();

            for (int i = startPosition; i < endPosition && i < total; i++) {
                onePage.add(allEntries.get(i));
            }

        }

        return onePage;
    }

    protected SingleMediaOperationType getMediaOperationType() {
        return mOperationType;
    }

    /**
     * Appends without checking for duplicates; the list is created if it is null.
     */
    private void addRemovedEntries(ImageInfo media) {
        if (media != null) {
            if (mRemovedEntries == null) {
                mRemovedEntries = new ArrayList<ImageInfo>();
            }

            mRemovedEntries.add(media);
        }
    }

    /**
     * Removes any equal earlier entry before appending, so each item appears once and the latest
     * version is last: updating A, B and then A again leaves B, A.
     */
    public void addUpdateEntries(ImageInfo media) {
        if (media != null) {
            if (mUpdatedEntries == null) {
                mUpdatedEntries = new ArrayList<ImageInfo>();
            }

            if (mUpdatedEntries.contains(media)) {
                mUpdatedEntries.remove(media);
            }

            mUpdatedEntries.add(media);
        }
    }

    private List<ImageInfo> getRemovedEntries() {
        return mRemovedEntries;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * Stores the current row's like controls for the double-tap gesture.
     */
    public void setCurrentLikeImageView(ImageView imageView, ImageView likeHeart) {
        currentLikeImageView = imageView;
        currentLikeHeart = likeHeart;
    }

    /**
     * Opens the location search for an item that has a location; otherwise does nothing.
     */
    public void searchMediaByMediaLocation(ImageInfo imageInfo) {

        if (imageInfo != null && imageInfo.getLocation() != null) {
            Intent i = new Intent(getBaseContext(), SearchMediaByMediaLocationActivity.class);
            i.putExtra("MediaItem", imageInfo);
            startActivity(i);
        }
    }

    /**
     * Posts the long URL as JSON to the shortening endpoint and copies the short form to the
     * clipboard; when no answer comes back, the long URL is copied instead.
     */
    private class ShortenUrlTask extends AsyncTask<String, Void, String> {

        private final String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url?key="
                + getResources().getString(R.string.google_app_api_key);

        private String mLongUrl = null;

        @Override
        protected String doInBackground(String... arg) {
            String response = null;
            mLongUrl = arg[0];
            HttpClient hc = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 5000;
                // Gives up after 5 seconds while connecting and after 10 seconds of silence while
                // reading.
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the socket timeout (SO_TIMEOUT) in milliseconds, the
                // interval to wait for data arriving from the host.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                hc = new DefaultHttpClient(httpParameters);
                HttpPost request = new HttpPost(GOOGLE_URL);
                request.setHeader("Content-type", "application/json");
                request.setHeader("Accept", "application/json");

                JSONObject obj = new JSONObject();
                obj.put("longUrl", mLongUrl);

                request.setEntity(new StringEntity(obj.toString(), "UTF-8"));

                HttpResponse httpResponse = hc.execute(request);
                // Only a 200 answer is read; any other status leaves the response null.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();

                    response = out.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The client's connections are shut down whether or not the request worked.
                if (hc != null)
                    hc.getConnectionManager().shutdown();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, from an error or another status, falls back to copying the original
            // URL.
            if (result == null) {
                copyUrl(mLongUrl);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    // The short URL is read from the "id" field of the JSON answer; a parse error
                    // is only printed and nothing is copied.
                    final String id = json.getString("id");
                    if (json.has("id")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                copyUrl(id);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
