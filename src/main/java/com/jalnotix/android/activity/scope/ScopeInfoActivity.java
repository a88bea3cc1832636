/*
 * Shows the details of a scope passed in the launching intent: the caption, the owner's name and
 * avatar, a type description chosen from the share and source types, the duration, the tag, the
 * description, and a still map framed on the scope's location and radius. Members are fetched in
 * pages by background tasks as the horizontal list scrolls to its end. The scroll listener and the
 * member task share mHasRequestedMore, mLoadedPage and mLastPage, so only one scroll-triggered
 * request runs at a time. The exit label opens a bottom dialog, and confirming it runs a removal
 * task that returns RESULT_OK with the scope id. The activity passes its resume, pause and destroy
 * callbacks on to the map view.
 */
package com.jalnotix.android.activity.scope;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ScopeUserItem;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.ScreenSize;
import com.jalnotix.utils.SphericalUtil;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class ScopeInfoActivity extends AsyncAppCompatWithTransitionActivity implements View.OnClickListener {

    /**
     * A Flurry session starts on every start and ends in onStop, so it covers only the time the
     * activity is visible.
     */
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, this.getString(R.string.flurry_api_key));
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private ScreenSize mScreenSize;
    private Toolbar mToolbar;

    private ImageView mScopeInfoBack;
    private ImageView mScopeCreatorAvatar;
    private TextView mScopeInfoTitle, mScopeCreatorName;
    private TextView mScopeTypeDescription, mScopeDuration, mScopeDescription, mScopeTag;
    private RelativeLayout mScopeMemberHolder, mScopeDurationHolder, mScopeTagHolder;
    private LinearLayout mScopeDescriptionHolder, mScopeLocationHolder, mScopeBaiduMapHolder;
    private HListView mScopeMemberList;
    /**
     * Built over mScopeMembers in onCreate and fed each loaded page through addUsers.
     */
    private ScopeMineMemberListViewAdapter mImageAdapter;

    private ImageLoader mImageLoader;
    protected DisplayImageOptions mDisplayOptionsAvatar; // display options

    // Baidu map
    private MapView mBaiduMapView = null;
    private Fragment mMapFragment;
    private LocationClient mLocationClient;
    private BDLocationListener mLocationListener;
    private BaiduMap mBaiduMap;

    private PantoOperations pantoOperations;

    /**
     * Taken from the "Scope" extra. When it is null, map centering, the exit dialog and member
     * paging all do nothing.
     */
    private Scope mScope;
    private List<ScopeUserItem> mScopeMembers = new ArrayList<>();

    /**
     * Set once a page comes back null or empty, after which scrolling requests no more pages.
     */
    private boolean mLastPage = false;
    /**
     * True while a scroll-triggered page request is outstanding. It is cleared in
     * GetScopeMembersTask.onPostExecute whatever the result.
     */
    private boolean mHasRequestedMore = false;
    /**
     * The next page number to request. It starts at 0 and is post-incremented per request, so the
     * requests ask for pages 0, 1, 2 and so on.
     */
    private int mLoadedPage = 0;
    private int mPageSize = 50;

    private TextView mExitTv;
    /**
     * Comes from the "UserId" extra, or -1 if absent. It is compared with member ids to reveal the
     * exit option and is sent in the removal request.
     */
    private long mMyId;
    /**
     * Kept so that the task callbacks can show toasts.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The slide-up entry transition pairs with the slide-down transition in onBackPressed.
        ScopeUtils.slideUpTransition(this);
        mScreenSize = new ScreenSize(this);
        setContentView(R.layout.scope_info_activity_layout);
        mExitTv = (TextView) findViewById(R.id.tv_remove_scope);
        // Clicks on the exit label go to this activity's onClick switch.
        mExitTv.setOnClickListener(this);

        try {
            // If this lookup throws, the exception is swallowed and pantoOperations stays null.
            // Each task's own catch then turns the call into a null or false result instead of a
            // crash.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {

        }

        // init asyncImageLoader
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Avatar options show the default avatar while loading, for an empty URI and on failure.
        // Images are cached on disk only, and RGB_565 stores 2 bytes per pixel instead of 4 for
        // ARGB_8888.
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

        Intent intent = getIntent();
        mScope = (Scope) intent.getSerializableExtra("Scope");
        // A missing "UserId" extra yields -1.
        mMyId = intent.getLongExtra("UserId", -1);

        mScopeInfoBack = (ImageView) findViewById(R.id.scope_info_back);
        mScopeInfoTitle = (TextView) findViewById(R.id.scope_info_title);
        // The view is stored as an ImageView but is a RoundedImageView, so it is cast back below
        // to set the corner radius of 30dp converted to pixels.
        mScopeCreatorAvatar = (RoundedImageView) findViewById(R.id.scope_info_creator_avatar);
        mScopeCreatorName = (TextView) findViewById(R.id.scope_info_creator);
        mScopeTypeDescription = (TextView) findViewById(R.id.scope_info_scope_type_description);
        mScopeMemberHolder = (RelativeLayout) findViewById(R.id.scope_info_member_holder);
        mScopeMemberList = (HListView) findViewById(R.id.scope_info_member_list);
        mScopeDescriptionHolder = (LinearLayout) findViewById(R.id.scope_info_description_holder);
        mScopeDescription = (TextView) findViewById(R.id.scope_info_scope_description);
        mScopeTagHolder = (RelativeLayout) findViewById(R.id.scope_info_tag_holder);
        mScopeTag = (TextView) findViewById(R.id.scope_info_tag);
        mScopeDurationHolder = (RelativeLayout) findViewById(R.id.scope_info_duration_holder);
        mScopeDuration = (TextView) findViewById(R.id.scope_info_duration);
        mScopeLocationHolder = (LinearLayout) findViewById(R.id.scope_info_location_holder);
        mScopeBaiduMapHolder = (LinearLayout) findViewById(R.id.scope_info_baidu_map_holder);

        // Setup the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((RoundedImageView) mScopeCreatorAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(30, getBaseContext()));

        // The map holder is shown for every scope, even for types whose location holder
        // displayScopeInfo later hides.
        mScopeBaiduMapHolder.setVisibility(View.VISIBLE);
        mBaiduMapView = (MapView) findViewById(R.id.scope_info_bdmap);
        mBaiduMapView.showZoomControls(false);
        mBaiduMapView.showScaleControl(false);
        mBaiduMap = mBaiduMapView.getMap();

        // All gestures are off, so the map is a fixed picture that the user cannot pan or zoom.
        mBaiduMap.getUiSettings().setAllGesturesEnabled(false);
        ViewGroup.LayoutParams params = mBaiduMapView.getLayoutParams();

        // Make the map as high as the screen is wide, in pixels
        params.height = getResources().getDisplayMetrics().widthPixels;
        // For example, a screen 1080 px wide gives a map 1080 px tall, which makes the map square.
        mBaiduMapView.setLayoutParams(params);

        // Centering waits for the map-loaded callback and needs a scope with a location. The
        // scope's radius sets how much area is framed.
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                if (mScope != null && mScope.getLocation() != null) {
                    LatLng scopeCenter = new LatLng(mScope.getLocation().getLatitude(), mScope.getLocation().getLongitude());
                    centerBaiduMapOnSearchLocation(scopeCenter, mScope.getRadius());
                }
            }
        });

        // The location client is set up and started here, and its listener stops it on the first
        // fix without reading the position.
        initBaiduLBS();
        startBaiduLBS();

        // The cast holds because mScopeMembers is created as an ArrayList.
        mImageAdapter = new ScopeMineMemberListViewAdapter(getBaseContext(), (ArrayList<ScopeUserItem>) mScopeMembers);
        mScopeMemberList.setAdapter(mImageAdapter);

        displayScopeInfo(mScope);

        mScopeMemberList.setOnScrollListener(new HListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // For example, with firstVisibleItem 40, visibleItemCount 10 and totalItemCount
                // 50, the sum 50 >= 50 requests page mLoadedPage. An empty list (0 >= 0) also
                // triggers a request, which loads the first page.
                if (!mHasRequestedMore) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (lastInScreen >= totalItemCount) {
                        if (!mLastPage && mScope != null) {
                            // Reached the end of the list: load the next page of members
                            mHasRequestedMore = true;
                            getScopeMembers(mScope.getId(), mLoadedPage++, mPageSize);
                        }
                    }
                }
            }
        });

        mScopeMemberList.setOnItemClickListener(new HListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        mScopeInfoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is given each lifecycle event so that it follows the activity's state. The
        // null checks guard the callbacks if onCreate did not reach the map setup.
        if (mBaiduMapView != null) {
            mBaiduMapView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBaiduMapView != null) {
            mBaiduMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBaiduMapView != null) {
            mBaiduMapView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // The slide-down transition runs after the finish that the superclass triggers, so it
        // mirrors the slide-up used on entry.
        super.onBackPressed();
        ScopeUtils.slideDownTransition(this);
    }

    @Override
    public void onClick(View view) {
        // Only the exit label is handled. Any other view falls through to default and nothing
        // happens.
        switch (view.getId()) {
            case R.id.tv_remove_scope:
                if (mScope != null) {
                    // The dialog reuses a generic positive/negative layout, with the positive
                    // action relabeled as remove.
                    final Dialog dialog = new Dialog(view.getContext(), R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
                    TextView remove = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                    remove.setText(R.string.remove_scope_me);
                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(true);

                    remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The dialog is dismissed before the removal starts. The task sends
                            // the current scope id and mMyId.
                            new RemoveUserFromScopeTask(mScope.getId(), mMyId).execute();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copying the window's current attributes keeps its other settings, so only
                    // the width, height and gravity change, which turns it into a full-width sheet
                    // at the bottom of the screen.
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    // A transparent window background lets the inflated layout's own shape show
                    // without the dialog frame.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                }
                break;
            default:
                break;
        }
    }

    private void getScope(Long scopeResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetScopeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scopeResId);
        } else {
            new GetScopeTask().execute(scopeResId);
        }
    }

    private void getScopeMembers(long scopeResId, int pageNumber, int pageSize) {
        // On API 11 and above, the thread-pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetScopeMembersTask(scopeResId, pageNumber, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetScopeMembersTask(scopeResId, pageNumber, pageSize).execute();
        }
    }

    private String secFormatter(long timeSecond) {
        String hms = "";
        int sec =  (int) (timeSecond % 60);
        int min = (int) (timeSecond / 60 % 60);

        String strSec = Integer.valueOf(sec).toString();
        String strMin = Integer.valueOf(min).toString();

        hms = strMin + ":" + (strSec.length() == 1 ? ("0" + strSec) :strSec);
        return hms;
    }

    private void displayScopeInfo(Scope scope) {
        // Nothing is shown unless both the scope and its owner are present.
        if (scope != null && scope.getOwner() != null) {
            // Name
            mScopeInfoTitle.setText(scope.getCaption());
            // tool bar
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(scope.getCaption());
            }

            mScopeCreatorName.setText(scope.getOwner().getName());
            if (mImageLoader != null) {
                mImageLoader.displayImage(scope.getOwner().getAvatar(), mScopeCreatorAvatar, mDisplayOptionsAvatar);
            }
            // Type
            String typeDesc = "";
            // PUBLIC with MEMBER source shows the plain public text and hides location. PUBLIC
            // with ALL or USER picks the text by whether a location and both times exist, and
            // fills in the duration and tag. Any other share type shows the private text and hides
            // duration, location and tag. PUBLIC with any other source leaves typeDesc empty.
            if (scope.getShareType() == ShareType.PUBLIC) {
                if (scope.getSourceType() == ScopeSourceType.MEMBER) {
                    typeDesc = getResources().getString(R.string.scope_info_activity_public_scope);
                    mScopeLocationHolder.setVisibility(View.GONE);
                } else if (scope.getSourceType() == ScopeSourceType.ALL || scope.getSourceType() == ScopeSourceType.USER) {
                    if (scope.getLocation() != null) {
                        if (scope.getStartTime() != null && scope.getEndTime() != null) {
                            typeDesc = getResources().getString(R.string.scope_info_activity_public_scope_with_location_time);
                        } else {
                            typeDesc = getResources().getString(R.string.scope_info_activity_public_scope_with_location);
                        }
                    } else {
                        typeDesc = getResources().getString(R.string.scope_info_activity_public_scope_without_location);
                    }

                    // Duration
                    if (scope.getStartTime() != null && scope.getEndTime() != null) {
                        String duration = ScopeUtils.durationToString(getBaseContext(), scope.getStartTime(), scope.getEndTime());
                        mScopeDuration.setText(duration);
                    }

                    // Tag
                    if (scope.getTag() != null) {
                        mScopeTag.setText(scope.getTag());
                        mScopeTag.setVisibility(View.VISIBLE);
                        mScopeTagHolder.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                typeDesc = getResources().getString(R.string.scope_info_activity_private_scope);
                mScopeDurationHolder.setVisibility(View.GONE);
                mScopeLocationHolder.setVisibility(View.GONE);
                mScopeTagHolder.setVisibility(View.GONE);
            }
            mScopeTypeDescription.setText(typeDesc);

            // Description
            String desc = scope.getDescription();
            // A null or empty description hides its whole holder. A non-empty one is rendered with
            // every Linkify link type.
            if (desc != null && !desc.isEmpty()) {
                ScopeUtils.linkifyHtml(mScopeDescription, desc, Linkify.ALL);
            } else {
                mScopeDescriptionHolder.setVisibility(View.GONE);
            }
        }
    }

    private class GetScopeTask extends AsyncTask<Long, Void, Scope> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Scope doInBackground(Long... scopeResourceId) {

            Scope result;
            try {
                result = pantoOperations.getScope(((scopeResourceId[0])));
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Scope result) {
            if (result != null) {
                mScope = result;
            }
        }
    }

    /**
     * Fetches one page of members using the page number and size captured when the task is
     * created.
     */
    private class GetScopeMembersTask extends AsyncTask<Void, Void, List<ScopeUserItem>> {

        long scopeId;
        int pageNo;
        int pageSize;

        GetScopeMembersTask(long scopeId, int pageNo, int pageSize) {
            this.scopeId = scopeId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<ScopeUserItem> doInBackground(Void... params) {
            List<ScopeUserItem> result;
            try {
                // Any exception, including one from a null pantoOperations, is logged and turns
                // into a null result.
                result = pantoOperations.getScopeMembers(scopeId, pageNo, pageSize);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ScopeUserItem> results) {
            // A failed request and an empty page both end paging, because either way mLastPage
            // blocks further requests.
            if (results == null || results.isEmpty()) {
                mLastPage = true;
            } else {
                // Show the exit option only if the current user is a member
                for (ScopeUserItem item : results) {
                    if(item.getId() == mMyId){
                        mExitTv.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                if (mImageAdapter != null) {
                    mImageAdapter.addUsers(results);
                }
            }
            // Clearing the flag on every outcome lets the next scroll to the end request the
            // following page unless mLastPage is now set.
            mHasRequestedMore = false;
        }
    }

    /**
     * Asks the server to remove userId from scopeId and reports the outcome with a toast.
     */
    private class RemoveUserFromScopeTask extends AsyncTask<Void, Void, Boolean> {

        long scopeId;
        long userId;

        RemoveUserFromScopeTask(long scopeId, long userId) {
            this.scopeId = scopeId;
            this.userId = userId;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // The result starts as false, so an exception leaves the failure branch as the
            // outcome.
            Boolean result = false;
            try {
                result = pantoOperations.removeUserFromScope(scopeId, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A result that is null or not true counts as failure.
            if (result != null && result.equals(true)) {
                Toast.makeText(mContext, getResources().getString(R.string.remove_scope_me_success), Toast.LENGTH_SHORT).show();
                Intent removeResult = new Intent();
                // The caller receives "DeleteScope" = 0 and the removed "ScopeId", both alongside
                // RESULT_OK.
                removeResult.putExtra("DeleteScope", 0);
                removeResult.putExtra("ScopeId", scopeId);
                setResult(Activity.RESULT_OK, removeResult);
                finish();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.remove_scope_me_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void centerBaiduMapOnSearchLocation(LatLng location, double radius) {
        // Without a location or a map, the user sees a long toast instead.
        if (location != null && mBaiduMap != null) {
            animateBaiduMapToMeters(location, radius);
        } else {
            Toast.makeText(this, "No location information", Toast.LENGTH_LONG).show();
        }
    }

    private void animateBaiduMapToMeters(LatLng centerPoint, double meters) {
        // The smaller screen side sets a square viewport. For example, 1080×1920 gives 1080, and
        // bounds from SphericalUtil.calculateBounds around the center with the given meters are
        // fitted into 1080×1080.
        if (mBaiduMap != null && centerPoint != null && mScreenSize != null) {
            int screenDim;
            if (mScreenSize.height() > mScreenSize.width()) {
                screenDim = mScreenSize.width();
            } else {
                screenDim = mScreenSize.height();
            }

            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
                    .newLatLngBounds(SphericalUtil.calculateBounds(
                            centerPoint, meters), screenDim, screenDim);
            mBaiduMap.animateMapStatus(mapStatusUpdate);
        }
    }

    private void initBaiduLBS() {
        // Options: high-accuracy mode, bd09ll coordinates, a 5000 ms scan interval, and no address
        // or device direction.
        LocationClientOption locOption = new LocationClientOption();
        locOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locOption.setCoorType("bd09ll");
        locOption.setScanSpan(5000);
        locOption.setIsNeedAddress(false);
        locOption.setNeedDeviceDirect(false);

        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.setLocOption(locOption);

        // The listener ignores the location it receives and stops the client on the first
        // callback.
        mLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                stopBaiduLBS();
            }
        };
    }

    private void startBaiduLBS() {
        // The listener is registered before start so that the first fix reaches it.
        if (mLocationClient != null) {
            mLocationClient.registerLocationListener(mLocationListener);
            mLocationClient.start();
        }
    }

    private void stopBaiduLBS() {
        // Unregistering and stopping are both guarded by the client null check, so this is
        // harmless if initBaiduLBS never ran.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
        }
    }
}
