/*
 * Shows an AMap map centred on the user's position and lets the user search places by keyword from
 * a toolbar SearchView. Typing sends asynchronous input-tip requests, and onGetInputtips rebuilds
 * the dropdown from the answers. Submitting, or picking a tip, runs doSearch 200 ms later, and
 * onPoiSearched draws the matching POIs as an overlay. For location, the map calls activate, which
 * starts a one-shot AMapLocationClient; onLocationChanged stores the fix in mCurrentLocation, adds
 * a marker and moves the camera. When launched with a MediaUrl extra, tapping a marker offers a
 * driving route from mCurrentLocation to that marker, and the photo and scope buttons open result
 * screens for the circle the map currently shows.
 */
package com.jalnotix.android.activity.mapSearch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.event.MapSearchPhotoResultActivity;
import com.jalnotix.android.activity.event.MapSearchScopeResultActivity;
import com.jalnotix.android.activity.main.MainSearchHistoryCursorAdapter;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.gaode.util.AMapUtil;
import com.jalnotix.android.gaode.util.ToastUtil;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own location source, location listener, input-tip listener, POI search listener and
 * info window adapter, so every callback from the single AMap instance it owns arrives back in
 * this class and works on the same fields.
 */
public class GaodeMapSearchActivity extends AsyncAppCompatWithTransitionActivity implements
        PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback, LocationSource,
        AMapLocationListener, AMap.OnMapLoadedListener, Inputtips.InputtipsListener, PoiSearch.OnPoiSearchListener, AMap.InfoWindowAdapter{

    private static final String TAG = GaodeMapSearchActivity.class.getSimpleName();

    /**
     * Hooks this activity into the map as location source, load listener and info window adapter,
     * and locks the map to a flat view by turning off rotate and tilt gestures. It also hides the
     * built-in zoom controls and compass and enables the my-location layer. It does nothing while
     * mAMap is null, so initGaodeMap must assign mAMap before calling it.
     */
    private void setupGaodeMap() {
        if (mAMap != null) {
            mAMap.setLocationSource(this);
            mAMap.setOnMapLoadedListener(this);
            mUiSettings = mAMap.getUiSettings();
            mUiSettings.setRotateGesturesEnabled(false);
            mUiSettings.setTiltGesturesEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
            mUiSettings.setCompassEnabled(false);
            mAMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Enabling the my-location layer after setLocationSource is what lets the map call
            // activate on this activity to start positioning.
            mAMap.setMyLocationEnabled(true);
            mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            mAMap.setInfoWindowAdapter(this);
        }
    }
    private UiSettings mUiSettings;

    /**
     * Kept at 0 unless the launching intent carries a UserId extra, because onCreate passes this
     * value as the default to getLongExtra.
     */
    private long mUserId = 0;
    /**
     * Non-null only when the launching intent has a MediaUrl extra. It decides whether the
     * marker-click route dialog is installed and whether onMapLoaded moves the camera to the media
     * coordinates below, which fall back to 0.0 when their extras are missing.
     */
    private String mMediaUrl;
    private double mMediaLatitude;
    private double mMediaLongitude;
    private ImageLoader mImageLoader;

    private List<ImageInfo> mSearchResult;
    /**
     * Every task in this list is cancelled with interruption in onStop.
     */
    private List<AsyncTask> mAsyncTaskList;
    private Date mTimeStamp;
    /**
     * True when either the GPS or the network provider was enabled at creation time, and also when
     * no LocationManager was returned.
     */
    private boolean mLocationEnabled = false;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    private MenuItem mEventSearchMenuItem;
    private ImageView ivLocationViewBack;
    private LinearLayout mMapSearchButtonsHolder;
    private RelativeLayout mMapSearchButtonsHolderDot75AspectRatio;
    private ControlPanel mControlPanel;

    private ImageView mEventMyLocation;
    private ImageView mEventZoomOut;
    private TextView mMapGetPhotos;
    private TextView mMapGetScopes;

    private ImageView mMapGetPhotosDot75AspectRatio;
    private ImageView mMapGetScopesDot75AspectRatio;
    private Toolbar mToolbar;

    /**
     * Holds the image marker that addMediaMarkerOnMap adds once the media bitmap has loaded.
     */
    private Marker marker;

    private PantoOperations pantoOperations;
    private PantoAsyncTasks pat;
    /**
     * Static, so it is shared by every instance of this activity: onResume sets it to false and
     * onStop sets it back to true.
     */
    public static Boolean inBackground = true;
    /**
     * Built and registered in onResume and unregistered in onPause, so a receiver exists only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver mNotificationReceiver;

    /**
     * Trimmed keyword of the latest submit or suggestion pick; the delayed search runnables read
     * it when they fire, not when they are posted.
     */
    private String mSearchString;
    /**
     * Previous value of mSearchString, copied just before each new keyword is stored.
     */
    private String mSearchStringOld;
    private MainSearchHistoryCursorAdapter mSearchHistoryCursorAdapter;
    private SearchView mSearchView;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private boolean mUpdatesRequested = false;
    private DisplayMetrics metrics;// 得到窗口相关的信息
    /**
     * Created only when mMediaUrl is non-null, and only then attached to the map.
     */
    private AMap.OnMarkerClickListener mMarkerListener;

    private MapView mAMapView = null;

    /**
     * Last successful fix, or null before the first one. It is the start point for driving routes,
     * and the my-location button does nothing while it is null.
     */
    private AMapLocation mCurrentLocation;
    /**
     * Callback the map hands over in activate and deactivate clears. While it is null,
     * onLocationChanged ignores incoming fixes.
     */
    private OnLocationChangedListener mLocationListener;
    private DisplayImageOptions mDisplayOptions;

    private boolean mHasDrivingRoutePlanAdded = false;
    /**
     * At most one driving route is shown: a new successful route result removes this overlay
     * before drawing its own and storing it here.
     */
    private DrivingRouteOverlay mDrivingRouteOverlay;


    private AutoCompleteTextView searchAutoCompleteTextView;
    /**
     * Replaced by a new adapter on each successful tips response, so only the latest response's
     * tips are listed.
     */
    private ArrayAdapter<String> sugAdapter                       = null;
    /**
     * Page index of the POI query; doSearch resets it to 0, so only the first page is ever
     * requested.
     */
    private int                  currentPage                      = 0;            // 当前页面，从0开始计数
    private PoiResult            poiResult;                                       // poi返回的结果
    /**
     * Query of the most recent doSearch. onPoiSearched compares each result's query with it and
     * drops results from earlier keywords that arrive late.
     */
    private PoiSearch.Query      query;                                           // 搜索查询条件
    private AMap                 mAMap;
    private PoiSearch            mPoiSearch                       = null;
    private ProgressDialog       progDialog                       = null;
    private List<String> items;


    /**
     * Tip names from the latest successful tips response. The suggestion click and select handlers
     * index into it by position, so it must be filled before a suggestion is picked.
     */
    private List<String> suggest;
    @Override
    public void onGetInputtips(final List<Tip> tipList, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 正确返回
            suggest = new ArrayList<String>();
            for (int i = 0; i < tipList.size(); i++) {
                suggest.add(tipList.get(i).getName());
            }

            sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggest) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // super.getView returns the row's TextView, because the simple_list_item_1
                    // layout's root is a TextView.
                    TextView textView = (TextView) super.getView(position, convertView, parent);

                    String s;
                    // Without a text field there is nothing to highlight, so an empty string is
                    // used.
                    if(searchAutoCompleteTextView == null)
                        s = "";
                    else
                        s = searchAutoCompleteTextView.getText().toString().trim();


                    // Pattern.quote and Matcher.quoteReplacement make characters such as "." or
                    // "$" in the typed text match and insert literally. Only the first,
                    // case-sensitive occurrence is wrapped; for example "a.b" in "xa.by" becomes
                    // "x<font color='red'>a.b</font>y".
                    String text = textView.getText().toString().replaceFirst(Pattern.quote(s),
                            Matcher.quoteReplacement("<font color='red'>" + s + "</font>"));

                    // Html.fromHtml turns the inserted font tag into a colour span; SPANNABLE
                    // keeps that span when the text is stored on the view.
                    textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                    return textView;
                }
            };
            // Each response gets a fresh adapter, which discards the tips from any earlier
            // response.
            searchAutoCompleteTextView.setAdapter(sugAdapter);
            sugAdapter.notifyDataSetChanged();
        } else {
            // The result code is passed to ToastUtil.showerror to produce the error toast.
            ToastUtil.showerror(this, rCode);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mIsForward) {
            ScopeUtils.noTransition(this);
        }

        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        setContentView(R.layout.gaode_map_search_activity_layout);

        //Process the map searchactivity parametes.
        final Intent intent = getIntent();

        // Missing extras leave the user id at its current value and both coordinates at 0.0;
        // MediaUrl stays null.
        mUserId = intent.getLongExtra("UserId", mUserId);
        mMediaUrl = intent.getStringExtra("MediaUrl");
        mMediaLatitude = intent.getDoubleExtra("Latitude", 0.0);
        mMediaLongitude = intent.getDoubleExtra("Longitude", 0.0);

        mAsyncTaskList = new ArrayList<AsyncTask>();
        if (mSearchResult == null) {
            mSearchResult = new ArrayList<ImageInfo>();
        }
        mTimeStamp = new Date();

        // Options for the media image: transparent placeholders while loading, on an empty URI and
        // on failure, RGB_565 bitmaps to use less memory per pixel, a disk cache but no memory
        // cache, EXIF orientation applied, and power-of-two subsampling while decoding.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64)
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Set up the toolbar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(null);

        mAMapView = (MapView) findViewById(R.id.amapview);


        mEventMyLocation = (ImageView) findViewById(R.id.event_my_location);
        mEventZoomOut = (ImageView) findViewById(R.id.event_zoom_out);
        mMapGetPhotos = (TextView) findViewById(R.id.get_photos);
        mMapGetScopes = (TextView) findViewById(R.id.get_scopes);

        mMapSearchButtonsHolder = (LinearLayout) findViewById(R.id.map_search_buttons_holder);
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        // Highlights the location tab of the bottom control panel; onResume does this again each
        // time the screen returns.
        mControlPanel.updateSelectedButton(ControlButton.LOCATION);

        mMapSearchButtonsHolderDot75AspectRatio = (RelativeLayout) findViewById(R.id.map_search_buttons_holder_dot75_aspect_ratio);
        mMapGetPhotosDot75AspectRatio = (ImageView) findViewById(R.id.get_photos_dot75_aspect_ratio);
        mMapGetScopesDot75AspectRatio = (ImageView) findViewById(R.id.get_scopes_dot75_aspect_ratio);

        // On screens whose short side is at least 0.74 of the long side, the text buttons are
        // hidden and the image buttons shown instead. Those image buttons forward their taps to
        // the text buttons with performClick, so both sets run the same handler.
        metrics = getResources().getDisplayMetrics();
        if (isScreenDot75AspectRatio(metrics)) {
            mMapGetPhotos.setVisibility(View.GONE);
            mMapGetScopes.setVisibility(View.GONE);
            mMapSearchButtonsHolderDot75AspectRatio.setVisibility(View.VISIBLE);
        }

        // Get a PantoOperations reference from the authenticated ConnectionRepository for use in requesting Panto data,
        // or handle the non-existence of the connection as appropriate for your application.
        try {
            // If no primary connection exists, or the lookup throws, pat stays null and
            // addFavoriteScope and removeFavoriteScope then do nothing.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        }
        catch (Exception e) {
            // Without a connection the favorite scope operations are skipped
        }

        final LocationManager manager1 = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only when both the GPS and the network provider are off is location marked disabled and
        // a toast shown; one enabled provider is enough.
        if (manager1 != null && !manager1.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager1.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationEnabled = false;
            Toast.makeText(this, getResources().getString(R.string.map_search_activity_no_location_service_error_message), Toast.LENGTH_SHORT).show();

        } else {
            mLocationEnabled = true;
        }

        View mToolbarCustomView = getLayoutInflater().inflate(R.layout.main_toolbar_custom_layout, null);
        // The custom view holding the back arrow and the SearchView is added into the toolbar,
        // whose own navigation icon was cleared above.
        mToolbar.addView(mToolbarCustomView);

        ivLocationViewBack = (ImageView) mToolbarCustomView.findViewById(R.id.iv_locationview_back);
        ivLocationViewBack.setVisibility(View.VISIBLE);
        ivLocationViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSearchView = (SearchView) mToolbarCustomView.findViewById(R.id.main_searchView);
        // The cast requires the SearchView's parent in main_toolbar_custom_layout to be a
        // LinearLayout; any other parent type throws ClassCastException here.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams)mSearchView.getLayoutParams();
        mParams.leftMargin = 0;
        mSearchView.setLayoutParams(mParams);
        // The view is iconified by default but opened now, and clearFocus then keeps the keyboard
        // from popping up when the screen opens.
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setQueryHint(getString(R.string.map_search_activity_search_hint));

        //Setup cursor color
        EditText editTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);

        try {
            // Sets TextView's private mCursorDrawableRes field by reflection to give the search
            // field a red cursor. If the field is missing or inaccessible, the exception is
            // printed and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(editTextView, R.drawable.cursor_red);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //增加搜索文字提示
        int autoCompleteTextViewID = getResources().getIdentifier("search_src_text", "id", getPackageName());
        // The id is looked up by name at runtime. If no such id exists, getIdentifier returns 0,
        // the view is not found, and the null check below skips the whole tips setup.
        searchAutoCompleteTextView = (AutoCompleteTextView) mSearchView.findViewById(autoCompleteTextViewID);
        // Starts out empty; the first successful tips response replaces it.
        sugAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);

        if (searchAutoCompleteTextView != null) {
            //setAdapter
            searchAutoCompleteTextView.setAdapter(sugAdapter);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so the dropdown can open
            // after a single character.
            searchAutoCompleteTextView.setThreshold(0);

            searchAutoCompleteTextView.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2,
                        int arg3) {
                    // The empty city string passes no city to the tips query.
                    String newText = cs.toString().trim();
                    String city ="";

                    // Each change whose trimmed text passes this check starts a new asynchronous
                    // request whose answer arrives in onGetInputtips. Earlier requests are not
                    // cancelled, so fast typing yields several answers, each replacing the adapter
                    // in turn.
                    if (!AMapUtil.IsEmptyOrNullString(newText)) {
                        InputtipsQuery inputquery = new InputtipsQuery(newText, city);
                        Inputtips inputTips = new Inputtips(GaodeMapSearchActivity.this, inputquery);
                        inputTips.setInputtipsListener(GaodeMapSearchActivity.this);
                        inputTips.requestInputtipsAsyn();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                        int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            });

        }

        if(mSearchHistoryCursorAdapter != null) {
            mSearchView.setSuggestionsAdapter(mSearchHistoryCursorAdapter);
        }

        // Both click and select treat the position as an index into suggest and start a search
        // with that tip name. Returning true tells SearchView the event was handled.
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                doSearchFromSuggestion(suggest.get(position));
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                doSearchFromSuggestion(suggest.get(position));
                return true;
            }
        });

        // With an empty query, closing clears focus, leaves the screen, and returns true to
        // consume the event. With text present it returns false, so SearchView's default close
        // handling runs.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                boolean result = false;
                if (mSearchView.getQuery().toString().isEmpty()) {
                    mSearchView.clearFocus();
                    onBackPressed();
                    result = true;
                }
                return result;
            }
        });

        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also hides the soft keyboard.
                if (!hasFocus) {
                    v.clearFocus();
                    ScopeUtils.hideKeyboard(GaodeMapSearchActivity.this);
                }
            }
        });

        // A submit logs analytics, hides the keyboard, moves the old keyword into mSearchStringOld
        // and stores the trimmed new one. The search itself runs 200 ms later. Returning false
        // leaves SearchView free to run its default submit handling as well.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                UmengClickUtils.mapSearchClick(GaodeMapSearchActivity.this);
                mSearchView.clearFocus();
                ScopeUtils.hideKeyboard(GaodeMapSearchActivity.this);
                mSearchStringOld = mSearchString;
                mSearchString = query.trim();

                // The runnable reads mSearchString when it fires, so if a second submit lands
                // within 200 ms, both queued runnables search the newer keyword.
                mSearchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSearch(mSearchString);
                    }
                }, 200);


                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Clearing the field resets only mSearchString; mSearchStringOld keeps the last
                // searched keyword.
                if (newText.isEmpty()) {
                    //Reset string
                    mSearchString = "";
                }
                return false;
            }
        });


        mUpdatesRequested = false;
        mPrefs = getSharedPreferences("com.jalnotix.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();

        // MapView must receive the saved state in onCreate before getMap is called by
        // initGaodeMap.
        mAMapView.onCreate(savedInstanceState);
        initGaodeMap();

        if (mMediaUrl != null) {
            // On a marker tap it shows a bottom dialog whose positive action asks for a driving
            // route from the current fix to the tapped marker and whose negative action just
            // closes it.
            mMarkerListener = new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    FlurryAgent.logEvent("photo in map search tapped");
                    final Dialog dialog = new Dialog(GaodeMapSearchActivity.this, R.style.DialogSlideAnimation);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
                    TextView getRoute =
                            (TextView) dialogContentView.findViewById(R.id.dialog_common_postive_action);
                    TextView cancel = (TextView) dialogContentView.findViewById(R.id.dialog_common_negative_action);
                    LinearLayout dialogAction = (LinearLayout) dialogContentView.findViewById(R.id.dialog_common_positive_negative_holder);

                    getRoute.setText(GaodeMapSearchActivity.this.getResources().getString(R.string.event_mine_activity_dialog_direction));

                    dialog.setContentView(dialogContentView);
                    dialog.setCanceledOnTouchOutside(true);

                    getRoute.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("photo get direction tapped");

                            // A route is requested only when a fix exists and the marker has a
                            // position; in every case the dialog is dismissed afterwards.
                            if (mCurrentLocation != null && marker != null && marker.getPosition() != null) {
                                final RouteSearch mRouteSearch = new RouteSearch(getBaseContext());
                                // Only driving results are handled; bus, walk and ride callbacks
                                // are left empty because only a driving query is sent.
                                mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                                    @Override
                                    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
                                    }

                                    @Override
                                    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
                                        // On success with at least one path, the first path is
                                        // drawn, replacing any earlier route overlay, and the
                                        // camera zooms to fit it. A null result, null paths or an
                                        // empty path list show a not-found toast. Any other error
                                        // code shows a general route error toast.
                                        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                                            if (result != null && result.getPaths() != null) {
                                                if (result.getPaths().size() > 0) {
                                                    final DriveRouteResult mDriveRouteResult = result;
                                                    final DrivePath drivePath = mDriveRouteResult.getPaths().
                                                            get(0);
                                                    DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
                                                            getApplicationContext(),
                                                            mAMap, drivePath,
                                                            mDriveRouteResult.getStartPos(),
                                                            mDriveRouteResult.getTargetPos());
                                                    if (mDrivingRouteOverlay != null) {
                                                        mDrivingRouteOverlay.removeFromMap();
                                                    }
                                                    mDrivingRouteOverlay = drivingRouteOverlay;
                                                    drivingRouteOverlay.addToMap();
                                                    drivingRouteOverlay.zoomToSpan();
                                                } else {
                                                    ScopeUtils.toast(getString(R.string.gaode_lbs_map_get_driving_route_not_found_error), getBaseContext());
                                                }
                                            } else {
                                                ScopeUtils.toast(getString(R.string.gaode_lbs_map_get_driving_route_not_found_error), getBaseContext());
                                            }
                                        } else {
                                            ScopeUtils.toast(getString(R.string.baidu_lbs_map_get_driving_route_error), getBaseContext());
                                        }
                                    }

                                    @Override
                                    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {
                                    }

                                    @Override
                                    public void onRideRouteSearched(com.amap.api.services.route.RideRouteResult rideRouteResult, int i) {
                                    }
                                });
                                LatLonPoint startPoint = new LatLonPoint(mCurrentLocation.getLatitude(),  mCurrentLocation.getLongitude());
                                LatLonPoint endPoint = new LatLonPoint(marker.getPosition().latitude,  marker.getPosition().longitude);
                                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
                                // Uses the default driving strategy, with no pass-through points,
                                // no areas to avoid and an empty road to avoid.
                                RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
                                        fromAndTo,
                                        RouteSearch.DrivingDefault,
                                        null, null, "");

                                mRouteSearch.calculateDriveRouteAsyn(query);
                            }
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FlurryAgent.logEvent("cancel photo get direction tapped");
                            dialog.dismiss();
                        }
                    });

                    // The window attributes make the dialog span the full width, size its height
                    // to the content, and sit at the bottom centre. The transparent background
                    // removes the default window frame around the content.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Returning false lets the map run its own default marker-click handling as
                    // well.
                    return false;
                }
            };
            mAMap.setOnMarkerClickListener(mMarkerListener);
        }

        mEventMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("map search my location tapped");
                // getLocation does nothing until a fix exists; the View argument is not used.
                getLocation(null);
            }
        });
        mEventZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FlurryAgent.logEvent("map search zoom out tapped");
                if (mAMap != null) {
                    // Zooms out one level over a one-second animation.
                    mAMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
                }

            }
        });
        mMapGetPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("map search get photos tapped");
                UmengClickUtils.mapPhotoClick(GaodeMapSearchActivity.this);
                // Sends the camera target and a radius to the photo results screen. The radius is
                // half the distance measured by getGaodeMapVisiableDistance, in metres, so if that
                // distance is 4000 the Radius extra is 2000.0, a double because of the division by
                // 2.0.
                if (mAMap != null && mAMap.getCameraPosition() != null && mAMap.getCameraPosition().target != null) {
                    float dist = (float)getGaodeMapVisiableDistance(mAMap);

                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), MapSearchPhotoResultActivity.class);
                    intent.putExtra("Latitude", mAMap.getCameraPosition().target.latitude);
                    intent.putExtra("Longitude", mAMap.getCameraPosition().target.longitude);
                    intent.putExtra("Radius", dist / 2.0);

                    startActivity(intent);
                }
            }
        });
        mMapGetPhotosDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the text button so the near-square layout reuses the same handler,
                // including its analytics events.
                mMapGetPhotos.performClick();
            }
        });
        mMapGetScopes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("map search get scopes tapped");
                UmengClickUtils.mapScopeClick(GaodeMapSearchActivity.this);
                if (mAMap != null && mAMap.getCameraPosition() != null && mAMap.getCameraPosition().target != null) {
                    // Same target and radius calculation as the photo button, but the intent goes
                    // to the scope results screen.
                    float dist = (float)getGaodeMapVisiableDistance(mAMap);

                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), MapSearchScopeResultActivity.class);
                    intent.putExtra("Latitude", mAMap.getCameraPosition().target.latitude);
                    intent.putExtra("Longitude", mAMap.getCameraPosition().target.longitude);
                    intent.putExtra("Radius", dist / 2.0);

                    startActivity(intent);
                }
            }
        });
        mMapGetScopesDot75AspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapGetScopes.performClick();
            }
        });

        // A launching search or view intent is handled now that the map and SearchView are ready.
        processExtraData();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!mIsBackward) {
            ScopeUtils.noTransition(this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar's home item behaves like the back key; any other item goes to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // save the new intent
        super.onNewIntent(intent);
        setIntent(intent);

        if (mEventSearchMenuItem != null) {
            // If expanding the search menu item does not succeed, it is collapsed and expanded
            // again, with the SearchView forced open.
            if (!MenuItemCompat.expandActionView(mEventSearchMenuItem)) {
                if (MenuItemCompat.collapseActionView(mEventSearchMenuItem)) {
                    mSearchView.setIconified(false);
                    MenuItemCompat.expandActionView(mEventSearchMenuItem);
                }
            }
        }
        processExtraData();
    }

    private void processExtraData() {
        // get the intent
        Intent intent = getIntent();
        // handle query
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A search intent runs the POI search with its query and saves the query as a recent
        // suggestion under the given provider authority. A view intent from a suggestion passes
        // the suggestion's extra data key to getPlace instead.
        if (intent.getAction() != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            FlurryAgent.logEvent("map search go");
            // get intent action
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(intent.getStringExtra(SearchManager.QUERY));
            // add to suggestions
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.dalsanix.tujia.com.jalnotix.android.activity.mapSearch.MapSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);
        } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // get data ID from suggestions
            getPlace(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        }
    }



    /**
     * One dialog instance is reused across searches. Because it cannot be cancelled, it stays on
     * screen until onPoiSearched dismisses it.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在搜索...");
        progDialog.show();
    }



    private void dissmissProgressDialog() {
        // Safe to call before any search, since the dialog is only created on first show.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
    /**
     * Starts a fresh asynchronous POI search for the keyword, first page of up to 10 items. The
     * new query is stored in the query field first so onPoiSearched can tell its answer apart from
     * older ones; the progress dialog stays up until that answer arrives.
     */
    private void doSearch(String keyword) {
        Bundle args = new Bundle();
        args.putString(SearchManager.QUERY, keyword);

        showProgressDialog();
        currentPage = 0;
        query = new PoiSearch.Query(keyword, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        mPoiSearch = new PoiSearch(this, query);
        mPoiSearch.setOnPoiSearchListener(this);
        mPoiSearch.searchPOIAsyn();// 异步搜索
    }
    private void getPlace(String reference) {
        Bundle args = new Bundle();
        args.putString(SearchManager.QUERY, reference);
    }

    /**
     * Fetches the map from the MapView and configures it only on the first call, so repeated calls
     * keep the same AMap.
     */
    private void initGaodeMap(){
        if (mAMap == null) {
            mAMap = mAMapView.getMap();
            setupGaodeMap();
        }
    }


    /**
     * Loader id 0 queries PlaceProvider's search URI and id 1 its details URI, with the keyword as
     * the only selection argument; any other id returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == 0) {
            // create an instance of CursorLoader with the search uri and return it
            loader =  new CursorLoader(getBaseContext(), PlaceProvider.SEARCH_URI, null, null, new String[] {args.getString(SearchManager.QUERY)}, null);
        } else if (id == 1) {
            // create an instance of CursorLoader with the details uri and return it
            loader =  new CursorLoader(getBaseContext(), PlaceProvider.DETAILS_URI, null, null, new String[] {args.getString(SearchManager.QUERY)}, null);
        }
        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

    }

    public void onLoaderReset(Loader<Cursor> arg0) {

    }


    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {

    }

    @Override
    public void removeFavoriteScope(long scopeId) {
        if (pat != null) {
            pat.removeFavoriteScope(this, scopeId);
        }
    }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mLocationListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                mCurrentLocation = amapLocation;
                mLocationListener.onLocationChanged(amapLocation);
                addMyLocationMarker(amapLocation);
                centerMapOnMyLocation(amapLocation);
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode()+ ": " + amapLocation.getErrorInfo();
                ScopeUtils.toast(errText, getBaseContext());
            }
        }
    }


    @Override
    public void activate(final OnLocationChangedListener onLocationChangedListener) {
        mLocationListener = onLocationChangedListener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mLocationListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }


    @Override
    public void onMapLoaded() {
        if (mMediaUrl != null) {
            centerMapOnMediaLocation();
        }
    }


    @Override
    public void onPoiItemSearched(PoiItem arg0, int arg1) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        dissmissProgressDialog();// 隐藏对话框
        if (rcode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

                    if (poiItems != null && poiItems.size() > 0) {
                        // clear removes every marker and overlay, including any driving route and
                        // media marker, so the current-location marker is added back before the
                        // POIs are drawn and the camera zooms to fit them.
                        mAMap.clear();// 清理之前的图标
                        addMyLocationMarker(mCurrentLocation);
                        PoiOverlay poiOverlay = new PoiOverlay(mAMap, poiItems);
                        poiOverlay.removeFromMap();
                        poiOverlay.addToMap();
                        poiOverlay.zoomToSpan();
                    } else if (suggestionCities != null
                            && suggestionCities.size() > 0) {
                        // When no POIs come back but suggested cities do, showSuggestCity shows
                        // the same no-result toast as the empty case.
                        showSuggestCity(suggestionCities);
                    } else {
                        ToastUtil.show(this, R.string.gaode_lbs_map_no_result);
                    }
                }
            } else {
                ToastUtil.show(this, R.string.gaode_lbs_map_no_result);
            }
        } else {
            ToastUtil.showerror(this, rcode);
        }
    }

    /**
     * poi没有搜索到数据，返回一些推荐城市的信息
     */
    private void showSuggestCity(List<SuggestionCity> cities) {
        ToastUtil.show(this, R.string.gaode_lbs_map_no_result);

    }

    @Override
    public View getInfoWindow(Marker marker) {
        View view = getLayoutInflater().inflate(R.layout.custom_info_window,
                null);
        render(marker, view);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }


    /**
     * Draws the marker title in panto_text_black at 15 sp across its full length; a marker with no
     * title gets empty text.
     */
    public void render(Marker marker, View view) {
        String title = marker.getTitle();
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        if (title != null) {
            SpannableString titleText = new SpannableString(title);
            titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getBaseContext(), R.color.panto_text_black)), 0,
                    titleText.length(), 0);
            titleUi.setTextSize(15);
            titleUi.setText(titleText);
        } else {
            titleUi.setText("");
        }
    }




    /**
     * Each call adds a new marker rather than moving an existing one, and opens its info window
     * right away. It does nothing when the map or the location is null.
     */
    private void addMyLocationMarker(AMapLocation amapLocation) {
        if (mAMap != null && amapLocation != null) {
            Marker myLocationMarker = mAMap.addMarker(new MarkerOptions().title(getString(R.string.gaode_lbs_map_current_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_location))
                    .position(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()))
                    .draggable(false));
            myLocationMarker.showInfoWindow();
        }
    }

    /**
     * Centres at zoom 13 with a one-second animation; a null location or map only shows a toast.
     */
    private void centerMapOnMyLocation(AMapLocation amapLocation) {
        if (amapLocation != null && mAMap != null) {

            LatLng newLocation = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
            gaodeMapAnimateCamera(mAMap, newLocation, 13);
        } else {
            Toast.makeText(this, "No location information", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Moves the camera to the media coordinates at zoom 13 and starts a 50 by 50 load of the media
     * image with the shared display options.
     */
    private void centerMapOnMediaLocation() {
        if (mAMap != null && mMediaUrl != null) {
            final LatLng mediaLocation = new LatLng(mMediaLatitude, mMediaLongitude);
            gaodeMapAnimateCamera(mAMap, mediaLocation, 13);

            ImageLoader mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
            ImageSize targetSize = new ImageSize(50, 50); // result Bitmap will be fit to this size
            mImageLoader.loadImage(mMediaUrl, targetSize, mDisplayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }
            });
        }
    }

    /**
     * Takes longitude before latitude, unlike LatLng, which is built here as (latitude,
     * longitude). The marker is added only when the image finishes loading, with zIndex 9 so it is
     * drawn above markers with a lower zIndex, and it is kept in the marker field.
     */
    private void addMediaMarkerOnMap(String mediaUrl, double longitude, double latitude) {
        if (mAMap != null && mImageLoader != null && mediaUrl != null) {
            final LatLng mediaLocation = new LatLng(latitude, longitude);

            //Use media image as the marker on the map

            ImageSize targetSize = new ImageSize(50, 50); // result Bitmap will be fit to this size

            mImageLoader.loadImage(mMediaUrl, targetSize, mDisplayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(mediaLocation)
                            .icon(BitmapDescriptorFactory.fromBitmap(scaleBitmap(loadedImage)))
                            .zIndex(9)
                            .draggable(false);
                    marker = mAMap.addMarker(markerOptions);
                }
            });
        }
    }


    /**
     * Fits the longer side to 100 pixels, dividing the other side by the integer ratio of the
     * longer side to 100. Example: 400x300 gives ratio 4 and 100x75. Example: 250x100 gives ratio
     * 2 and 100x50, because the truncated ratio changes the shape from 2.5:1 to 2:1. Square images
     * become 100x100.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int defaultWidth = 100;
        int defaultHeight = 100;

        Log.v("Pictures", "Width and height are " + width + "--" + height);

        if (width > height) {
            // landscape
            int ratio = width / defaultWidth;
            width = defaultWidth;
            height = height / ratio;
        } else if (height > width) {
            // portrait
            int ratio = height / defaultHeight;
            height = defaultHeight;
            width = width / ratio;
        } else {
            // square
            height = defaultHeight;
            width = defaultWidth;
        }

        Log.v("Pictures", "after scaling Width and height are " + width + "--"
                + height);
        bm = Bitmap.createScaledBitmap(bm, width, height, true);
        return bm;
    }

    /**
     * Same as centring on the user, but at zoom 3, far wider than the zoom 13 used elsewhere.
     */
    private void zoomOutMapOnMyLocation(AMapLocation amapLocation) {
        if (mAMap != null && amapLocation != null) {

            LatLng newLocation = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

            gaodeMapAnimateCamera(mAMap, newLocation, 3);
        } else {
            Toast.makeText(this, "No location information", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Centres on a searched point at zoom 13, or shows a toast when the point or the map is null.
     */
    private void centerMapOnSearchLocation(LatLng newLocation) {
        if (newLocation != null && mAMap != null) {
            gaodeMapAnimateCamera(mAMap, newLocation, 13);
        } else {
            Toast.makeText(this, "No location information", Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Adds step to the current zoom but never beyond the map's maximum. Example: zoom 18 plus step
     * 2 with a maximum of 19 animates to 19, while zoom 15 plus 2 animates to 17.
     */
    private void centerAndZoomInMap(LatLng newLocation, float step) {
        //check if location is null
        if (newLocation != null && mAMap != null) {
            //Check if the zoom in have hit the top
            gaodeMapAnimateCamera(mAMap, newLocation, (((mAMap.getCameraPosition().zoom + step) <= mAMap.getMaxZoomLevel())) ? (mAMap.getCameraPosition().zoom + step) : mAMap.getMaxZoomLevel());
        }
    }

    @Override
    public void onStop() {
        // The flag is set before super.onStop, so it reads as background from the start of
        // stopping. Every listed task is then cancelled with interruption.
        inBackground = true;

        super.onStop();
        //Cancel Async task
        if (mAsyncTaskList != null) {
            for (AsyncTask asyncTask : mAsyncTaskList) {
                asyncTask.cancel(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the map, stops positioning through deactivate, and unregisters the receiver that
        // onResume registered.
        mAMapView.onPause();

        deactivate();

        if (mNotificationReceiver != null) {
            try {
                // Any IllegalArgumentException from unregistering is swallowed, and the field is
                // nulled only when unregistering returns normally.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            } catch(IllegalArgumentException e) {

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map resumes and a new receiver is registered on each resume, matching the
        // unregistration in onPause.
        mAMapView.onResume();

        inBackground = false;

        mNotificationReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle notificationBundle = null;
                if(intent != null) {
                    notificationBundle = intent.getBundleExtra("GCMNotificationBundle");
                }

                // A GCMNotification broadcast that carries a non-empty GCMNotificationBundle extra
                // sets the control panel's shared notification flag and refreshes its feed button.
                if(notificationBundle != null && !notificationBundle.isEmpty() && mControlPanel != null) {
                    ControlPanel.setHasNotification(true);
                    mControlPanel.refreshFeedButton();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mNotificationReceiver,
                new IntentFilter("GCMNotification"));
        mControlPanel.updateSelectedButton(ControlButton.LOCATION);


    }


    @Override
    protected void onDestroy() {
        // Destroys the map and, if a location client is still held, destroys that too; onPause
        // normally releases it already through deactivate.
        super.onDestroy();
        //销毁地图
        mAMapView.onDestroy();

        if(null != mlocationClient){
            mlocationClient.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state is saved into the same bundle that onCreate later hands to
        // mAMapView.onCreate.
        mAMapView.onSaveInstanceState(outState);
    }


    /**
     * Activity created with non-zero result request code returns
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Decide what to do based on the original request code
        switch (requestCode) {
            // Request code 9000 and every other code end the same way: only a debug log with the
            // unknown-request message.
            case 9000:
                switch (resultCode) {
                    default:
                        Log.d("com.jalnotix.android",
                                getString(R.string.unknown_activity_request_code,
                                        requestCode));
                        break;
                }

                break;
            default:
                // Report that this Activity received an unknown requestCode
                Log.d("com.jalnotix.android",
                        getString(R.string.unknown_activity_request_code,
                                requestCode));

                break;
        }
    }

    /**
     * Centres on the last fix if one exists; the View argument is ignored and the my-location
     * button passes null.
     */
    public void getLocation (
            View v) {
        if (mCurrentLocation != null) {
            centerMapOnMyLocation(mCurrentLocation);
        }
    }

    /**
     * Zooms out around the last fix; does nothing before the first fix.
     */
    public void getLocationZoomOut () {
        if (mCurrentLocation != null) {
            zoomOutMapOnMyLocation(mCurrentLocation);

        }
    }

    /**
     * Opens MeActivity with the owner id and media URL under the UserId and MediaUrl keys.
     */
    public void startMeActivity(long mediaOwnerId, String mediaUrl) {
        Intent meIntent = new Intent();
        meIntent.setClass(getBaseContext(), MeActivity.class);
        meIntent.putExtra("UserId", mediaOwnerId);
        meIntent.putExtra("MediaUrl", mediaUrl);
        startActivity(meIntent);
    }

    @Override
    public void addFavoriteScope(long scopeId) {
        if (pat != null) {
            pat.addFavoriteScope(this, scopeId);
        }
    }


    /**
     * Compares the short side with the long side regardless of orientation. Example: 1080x1920
     * gives 0.5625, so false; 1536x2048 gives 0.75, so true, since 0.74 is the cut-off. Null
     * metrics or a zero dimension give false.
     */
    private boolean isScreenDot75AspectRatio(DisplayMetrics metrics) {
        boolean result = false;

        if (metrics != null) {
            int width;
            int height;

            if (metrics.widthPixels < metrics.heightPixels) {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            } else {
                width = metrics.heightPixels;
                height = metrics.widthPixels;
            }

            if (width != 0 && height != 0) {
                //Get widthheightRatio higher or equals dot75 should apply dot75
                float AspectRatio = (float)width / (float)height;

                if (AspectRatio >= 0.74) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds a camera position with tilt 0 and bearing 0, so the animation also resets any tilt or
     * rotation. The amap argument is only null-checked; changeCamera always animates mAMap.
     */
    public void gaodeMapAnimateCamera(AMap amap, LatLng location, float zoomLevel) {
        if (amap != null && location != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoomLevel, 0, 0));
            changeCamera(cameraUpdate, null);
        }
    }

    /**
     * Animates over 1000 ms with the given callback; it does nothing while mAMap is null.
     */
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        if(mAMap != null) {
            mAMap.animateCamera(update, 1000, callback);
        }
    }

    /**
     * Returns, in metres from AMapUtils.calculateLineDistance, the ground length of a horizontal
     * line on the target's screen row from x=0 to x=2*min(center.x, center.y), or -1 when aMap is
     * null. Example: centre (540, 900) gives min 540 and a line from 0 to 1080. Example: centre
     * (960, 540) also gives a line from 0 to 1080.
     */
    public double getGaodeMapVisiableDistance(AMap aMap)
    {
        double visiabledistance = -1;

        if(aMap != null) {
            //Get coordiate
            LatLng mTarget = aMap.getCameraPosition().target;
            Point center = aMap.getProjection().toScreenLocation(mTarget);

            int height = center.x;
            int width = center.y;

            // Measure along the shorter half of the screen
            if (height > width) {
                height = center.y;
                width = center.x;
            }

            Point leftSideOfCenterPoint = new Point(0, center.y);

            // The right end lies at twice the smaller coordinate of the centre point, so the
            // measured line starts at the left screen edge.
            Point rightSideOfCenterPoint = new Point(2 * height, center.y);

            LatLng leftSideOfCenterLatLng = aMap.getProjection().fromScreenLocation(leftSideOfCenterPoint);
            LatLng rightSideOfCenterLatLng = aMap.getProjection().fromScreenLocation(rightSideOfCenterPoint);

            visiabledistance = AMapUtils.calculateLineDistance(leftSideOfCenterLatLng, rightSideOfCenterLatLng);
        }

        return visiabledistance;
    }


    /**
     * Puts the chosen tip into the search field without submitting it, so the query listener's
     * submit does not fire. It then queues the same 200 ms delayed search as a manual submit, and
     * that search reads mSearchString when it runs.
     */
    private void doSearchFromSuggestion(String keyword) {
        mSearchView.clearFocus();
        ScopeUtils.hideKeyboard(GaodeMapSearchActivity.this);

        mSearchView.setQuery(keyword, false);
        mSearchStringOld = mSearchString;
        mSearchString = keyword.trim();

        mSearchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSearch(mSearchString);
            }
        }, 200);
    }
}
