/*
 * Builds the home screen fragment: a swipe-to-refresh page with an auto-rotating banner, a tab
 * pager that holds a mixed-content list and a feed, search entry points, and four shortcut
 * buttons. onCreate loads the saved user, the API client and the last cached home response.
 * onCreateView wires the views, renders that cached response through updateData, and then starts
 * GetFeaturesTask, whose live result is rendered the same way and saved back to shared preferences
 * as the next cache. updateData sends the first feature scope to the banner pager and the later
 * scopes to the mixed list through refreshLists. The banner advances every 3 seconds through a
 * scheduled executor that posts to a main-thread Handler; onPause stops it and onResume restarts
 * it. A second set of pager adapters and search helpers switches mViewPager between the default
 * fragments and the search result fragments.
 */
package com.jalnotix.android.activity.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.event.MapSearchPhotoResultActivity;
import com.jalnotix.android.activity.feed.FeedFragment;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.activity.mapSearch.GaodeMapSearchActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.ShowUserMediaListImageAdapter;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.search.SearchFragmentActivity;
import com.jalnotix.android.activity.search.SearchPhotoFragment;
import com.jalnotix.android.activity.search.SearchScopeFragment;
import com.jalnotix.android.activity.search.SearchUserFragment;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.android.customview.ViewPager.ScopeViewPager;
import com.jalnotix.android.customview.ViewPager.ViewPagerIndicator.CirclePageIndicator;
import com.jalnotix.android.dialog.SignUpInfoDialog;
import com.jalnotix.android.object.BannerItem;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.object.SearchHistoryItem;
import com.jalnotix.android.object.SearchType;
import com.jalnotix.android.prepare.activity.CalendarSignActivity;
import com.jalnotix.android.prepare.activity.LiveListActivity;
import com.jalnotix.android.prepare.activity.StarGroupActivity;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.adapter.UserRecyclerAdapter;
import com.jalnotix.android.prepare.fragment.MainFeatureFragment;
import com.jalnotix.android.prepare.fragment.MainMixedFragment;
import com.jalnotix.android.prepare.fragment.MainPictureFragment;
import com.jalnotix.android.prepare.fragment.MainTextFragment;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.view.ForbidViewPager;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.FeatureItemUser;
import com.jalnotix.shared.dto.FeatureType;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.shared.response.HomePageResponse;
import com.jalnotix.shared.response.NoticeCountResponse;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.ScreenSize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.springframework.social.ExpiredAuthorizationException;

/**
 * Main fragment to show results in search showResults view selected from search menu.
 */
@SuppressLint("ValidFragment")
public class JalnoTixMainFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = JalnoTixMainFragment.class.getSimpleName();

    public static Boolean inBackground = true;

    /**
     * These fields are static, so the async helper, the API client and the current user are shared
     * by every instance of this fragment and outlive any one view. pantoOperations is replaced
     * whenever onCreateView runs while connected, and GetFeaturesTask looks it up lazily when it
     * is still null.
     */
    private static PantoAsyncTasks pat;
    private static PantoOperations pantoOperations;
    private static User mCurrentUser;
    /**
     * Page size passed to every list and search fragment that this class creates.
     */
    private static int mPageSize = 50;
    private static ScreenSize mScreenSize;

    private DisplayMetrics metrics;

    private Context mContext;

    private ScheduledExecutorService mScheduledExecutorService;
    private ViewPager mViewPager;

    private MainPhotoFragment mPhotoFragment;
    private MainScopeFragment mScopeFragment;
    private MainUserFragment mUserFragment;
    private com.jalnotix.android.prepare.fragment.MainUserFragment mMainUserFragment;

    private SearchScopeFragment mSearchScopeFragment;
    private SearchPhotoFragment mSearchPhotoFragment;
    private SearchUserFragment mSearchUserFragment;

    private RadioGroup mRadioGroupSearch;
    private RadioButton mRadioButtonSearchScopes;
    private RadioButton mRadioButtonSearchPhotos;
    private RadioButton mRadioButtonSearchUsers;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private SearchType mSearchType;
    /**
     * Checked together with mCurrentUser before GetFeaturesTask asks the server for the current
     * user; that request is made only while this flag is false.
     */
    private boolean mIsGettingUser = false;

    /**
     * Latest home response, either cached or live. Both search entry points pass its topSearches
     * to SearchFragmentActivity, and they pass nothing while it is null.
     */
    private HomePageResponse mResponse;

    private ArrayList<FeatureItemUser> mUserList =
            new ArrayList<FeatureItemUser>();
    private ArrayList<ImageInfo> mPhotoList =
            new ArrayList<ImageInfo>();

    private ShowUserMediaListImageAdapter mPhotoAdapter;
    private MainScopeRecyclerViewAdapter mFeatureImageAdapter;
    private UserRecyclerAdapter mUserRecyclerAdapter;

    private List<Feature> mFeatures;

    private RecyclerView mFeatureListRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mToastLayout;
    private ControlPanel mControlPanel;

    private String mSearchStringOld;
    private String mSearchString = "";

    private SearchView searchView;
    private Adapter mImageAdapter;
    private TextView mainSearchText;
    private TextView topSearchText;
    private MainSearchHistoryCursorAdapter mSearchHistoryCursorAdapter;
    private ArrayList<UserItemFollowInfo> mMainPageUserItems = new ArrayList<UserItemFollowInfo>();
    private ArrayList<Scope> mMainPageScopes = new ArrayList<Scope>();
    /**
     * True while mViewPager holds MainFragmentPagerAdapter; doSearchFromSuggestion switches to the
     * search pagers only while this is true.
     */
    private boolean mIsDefaultFragments = true;
    /**
     * Optional host callback. onCreate notifies it only if it was set before onCreate ran.
     */
    private JalnoTixMainFragmentListener mCallback;
    private Date mTimeStamp = new Date();
    private Location mCurrentLocation;
    private BDLocation mCurrentBaiduLocation;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private MainTextFragment mTextFragment;
    private MainPictureFragment mPictureFragment;
    private MainFeatureFragment mFeatureFragment;
    private View mFlagView;
    private ArrayList<Fragment> mMainMixedFragments = new ArrayList<Fragment>();
    private CirclePageIndicator mBannerIndicator;
    private ScopeViewPager mBannerViewPager;
    private Menu menu;
    public PantoOperations panto;
    private FeedFragment feedFragment;
    private List<String> items;
    private RadioButton star;
    private RadioButton shopping;
    private RadioButton liveStreaming;
    private RadioButton sign;
    private SharedPreferences savedValues;
    /**
     * Preferences file that holds the last successful home response as JSON under lastData and its
     * save time in milliseconds under lastDate; GetFeaturesTask.onPostExecute writes both values.
     */
    private SharedPreferences lastTimeData;
    private String numOfMissedMessages;

    private RelativeLayout searchTextView;
    private long nowDate = 0;
    private long lastDate = 0;
    /**
     * Cached JSON, read once in onCreate. When it is non-null, onCreateView renders it before the
     * live request returns, so the page is not blank while loading.
     */
    private String lastData;

    public void setJalnoTixMainFragmentListener(JalnoTixMainFragmentListener callback){
        this.mCallback = callback;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display metrics and screen size are taken from the host activity, so onCreate needs the
        // fragment to be attached.
        metrics = getResources().getDisplayMetrics();

        /** initialize **/
        mContext = getActivity();
        mScreenSize = new ScreenSize(getActivity());
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        lastTimeData = mContext.getSharedPreferences("lastTimeData",0);
        // Reads the response stored by the last successful GetFeaturesTask; the value is null on
        // first launch or after the app data is cleared.
        lastData = lastTimeData.getString("lastData",null);
        if (null != mScopeUserSharedPreference) {
            mScopeUserSharedPreference.init(mContext);
            long userId = mScopeUserSharedPreference.getUserId();
            // Only a positive stored id counts as logged in. In that case the saved user becomes
            // the shared current user and the push alias is set to the id as text, for example 42
            // becomes "42".
            if (userId > 0) {
                mCurrentUser = mScopeUserSharedPreference.getUser();
                JPushInterface.setAlias(mContext, String.valueOf(userId),null);
            }
        }

        // If no primary connection exists, the exception is printed and panto stays null;
        // FeedFragment is later created with whatever value this step leaves.
        try {
            panto = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the user is loaded above, because loadHistory reads history only for a
        // logged-in user.
        loadHistory();

        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // fragment's lifetime.
        getActivity().registerReceiver(mReceiver, new IntentFilter("new_notice") );

        setHasOptionsMenu(true);
        // The host is told that creation finished only after the user, the client and the history
        // are set up.
        if (null != mCallback) {
            mCallback.onJalnoTixMainFragmentCreateCompleted();
        }
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.rb_scope_media_main_star:
                Intent intent = new Intent(mContext, StarGroupActivity.class);
                // Request code 100 identifies the result coming back from the star group screen.
                startActivityForResult(intent,100);
                break;
            case R.id.rb_scope_media_main_shopping:
                // mCallback is used without a null check, so setJalnoTixMainFragmentListener
                // must be called before this button can be clicked.
                mCallback.onShoppingSelecter(1);
                break;
            case R.id.rb_scope_media_main_live_streaming:
                startActivity(new Intent(mContext, LiveListActivity.class));
                break;
            case R.id.rb_scope_media_main_sign:
                // isSinged is set from the server's isSign flag on each home response and after a
                // successful sign-in below, so a tap after signing in opens the calendar without a
                // new request.
                if(isSinged) {
                    startActivity(new Intent(mContext, CalendarSignActivity.class));
                }else {
                    // The progress dialog is dismissed in both the success listener and the error
                    // listener, so it never outlives the request.
                    final ProgressDialog progressDialog = new ProgressDialog(mContext);
                    progressDialog.show();
                    NetworkApi.signIn(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            UmengClickUtils.signInClick(mContext);
                            new SignUpInfoDialog(mContext).show();
                            progressDialog.dismiss();
                            // Marks the sign-in as done locally, so later taps go straight to the
                            // calendar until a home response says otherwise.
                            isSinged = true;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            // A non-empty error message opens the calendar page anyway. In every
                            // error case a toast shows that message, or the no_intent string when
                            // the message is empty.
                            if (!TextUtils.isEmpty(error.getMessage())) {
                                // 跳转日历默认页
                                startActivity(new Intent(mContext, CalendarSignActivity.class));
                            }
                            Toast.makeText(mContext, TextUtils.isEmpty(error.getMessage()) ? getString(R.string.no_intent) :
                                    error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.scope_media_main_fragment, container, false);

        star = (RadioButton) v.findViewById(R.id.rb_scope_media_main_star);
        shopping = (RadioButton) v.findViewById(R.id.rb_scope_media_main_shopping);
        liveStreaming = (RadioButton) v.findViewById(R.id.rb_scope_media_main_live_streaming);
        sign = (RadioButton) v.findViewById(R.id.rb_scope_media_main_sign);

        // All four shortcut buttons share this fragment's onClick, which dispatches on the view
        // id.
        star.setOnClickListener(this);
        shopping.setOnClickListener(this);
        liveStreaming.setOnClickListener(this);
        sign.setOnClickListener(this);

        // navigation icon is set to null to disable it initially
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.scope_toolbar);
        toolbar.setNavigationIcon(null);
        // The custom toolbar layout is inflated without a parent and added by hand, so its search
        // bar sits inside the toolbar.
        View toolbarCustomView = inflater.inflate(R.layout.main_toolbar_custom_layout,null);
        toolbar.addView(toolbarCustomView);
        mainSearchText = (TextView) v.findViewById(R.id.tv_main_search);
        topSearchText = (TextView) toolbarCustomView.findViewById(R.id.tv_search);

        v.findViewById(R.id.iv_toolbar_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click is reported to analytics before the map search screen opens.
                UmengClickUtils.homeMapClick(mContext);
                startActivity(new Intent(mContext, GaodeMapSearchActivity.class));
            }
        });
        // The top bar is forced visible, and tapping it opens the full search screen with the
        // current top searches, like the search icon further down.
        toolbarCustomView.findViewById(R.id.ll_top_bar).setVisibility(View.VISIBLE);
        toolbarCustomView.findViewById(R.id.ll_top_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengClickUtils.homeSearchClick(getActivity());
                Intent intent = new Intent(mContext, SearchFragmentActivity.class);
                if (null != mResponse) {
                    intent.putExtra("topSearch", mResponse.topSearches);
                }
                startActivity(intent);
            }
        });
        mFlagView = v.findViewById(R.id.iv_flag);
        // initialize search view
        searchView = (SearchView)toolbarCustomView.findViewById(R.id.main_searchView);
        // The search view is configured here but stays hidden; searching goes through
        // SearchFragmentActivity from the bars above.
        searchView.setVisibility(View.GONE);

        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        if (null != getActivity() && null != getActivity().getCurrentFocus()) {
            getActivity().getCurrentFocus().clearFocus();
        }
        searchView.setQueryHint(getString(R.string.search_activity_search_hint));

        // The API client is taken from the current connection only when connected, whatever the
        // host, so a client kept from a user who has since logged out is replaced.
        if (isConnected()) {
            try {
                pantoOperations = MainApplication.getContext().getConnectionRepository()
                        .findPrimaryConnection(PantoOperations.class).getApi();
                // The async helper is rebuilt around the new client, so both static fields point
                // to the same connection.
                pat = new PantoAsyncTasks(pantoOperations);
            } catch (Exception e) {
            }
        }

        // initialize image loader
        ScopeImageUtils.initImageLoader(mContext);

        // Swipe-refresh layout
        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout)v.findViewById(
                R.id.main_feature_swiperefresh);

        // home page tabs: mixed content and feed
        mForbidViewPager = (ForbidViewPager)v.findViewById(R.id.vp_main);
        // Tab titles come from the home_title array and are paired by index with the fragment
        // list: mixed content at position 0 and the feed at position 1.
        String[] title = getResources().getStringArray(R.array.home_title);
        // The list is cleared before filling because onCreateView can run again for the same
        // fragment instance, for example after its view was destroyed.
        mMainMixedFragments.clear();
        mMainMixedFragments.add(new MainMixedFragment());
        feedFragment = FeedFragment.newInstance(panto, mPageSize, "Feed");
        mMainMixedFragments.add(feedFragment);
        mForbidViewPager.setAdapter(new PageFragmentAdapter(getActivity()
                .getSupportFragmentManager(), mMainMixedFragments, title));
        // With an offscreen limit of 1, the tab next to the visible one stays created, so
        // switching between the two tabs does not rebuild either.
        mForbidViewPager.setOffscreenPageLimit(1);

        TabLayout mTabLayout = (TabLayout) v.findViewById(R.id.main_tabs);
        mTabLayout.setupWithViewPager(mForbidViewPager);

        mForbidViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the selected position to an analytics tab name, for example 1 becomes
                // "tab_two"; a position with no case sends an empty name.
                tabValue = "";
                switch(position) {
                    case 0:
                        tabValue = "tab_one";
                        break;
                    case 1:
                        // Opening the feed tab hides the new-content dot and reports the follow
                        // time to the server. The report is sent only while the dot is visible, so
                        // repeated visits do not repeat it.
                        if (mFlagView.getVisibility() == View.VISIBLE) {
                            mFlagView.setVisibility(View.GONE);
                            NetworkApi.postFollowTime(new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                }
                            });
                        }
                        tabValue = "tab_two";
                        break;
                    case 2:
                        tabValue = "tab_three";
                        break;
                    case 3:
                        tabValue = "tab_four";
                        break;
                    case 4:
                        tabValue = "tab_five";
                        break;
                }
                UmengClickUtils.homeFeatureClick(getActivity(),tabValue);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        v.findViewById(R.id.iv_main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SearchFragmentActivity.class);
                if (null != mResponse) {
                    intent.putExtra("topSearch", mResponse.topSearches);
                }
                startActivity(intent);
            }
        });

        //listener for appbar scroll
        AppBarLayout appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // percentage is how far the app bar has collapsed. Example: a scroll range of 400
                // and an offset of -100 give 0.25, so the toolbar is hidden and the app bar alpha
                // is 0.75. At full collapse, 400/400 gives 1, which shows the toolbar at full
                // alpha.
                int maxScroll = appBarLayout.getTotalScrollRange();
                float percentage = (float) Math.abs(verticalOffset) / maxScroll;
                // Pull-to-refresh is enabled only when the app bar is fully expanded (offset 0),
                // so a downward drag while it is collapsed scrolls the bar instead of refreshing.
                mSwipeRefreshLayout.setEnabled(verticalOffset >= 0);
                if (percentage < 1f) {
                    toolbar.setVisibility(View.GONE);
                    appBarLayout.setAlpha(1f - percentage);
                } else {
                    appBarLayout.setAlpha(1f);
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });

        //banner initial
        mBannerIndicator = (CirclePageIndicator) v.findViewById(R.id.indicators);
        mBannerViewPager = (ScopeViewPager) v.findViewById(R.id.toolbar_viewpager);

        mToastLayout = (LinearLayout) v.findViewById(R.id.toast_layout_root);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_error_outline_black_24dp);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(getString(R.string.connection));

        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75, mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes the feed tab and the home data side by side; the feed gets the
                // layout so it can take part in stopping the spinner.
                if (null != feedFragment) {
                    feedFragment.refreshData(mSwipeRefreshLayout);
                }
                initiateRefresh();
            }
        });

        // The cached response is rendered first, so banner and lists show at once; the
        // initiateRefresh call below then replaces them with live data.
        if(lastData != null){
            HomePageResponse lastResoponse = (new Gson().fromJson(lastData, HomePageResponse.class));
            updateData(lastResoponse);
        }
        initiateRefresh();

        // The update check runs only with a network connection. Without one, the connection toast
        // slides in and is hidden again when the animation ends.
        if (hasNetwork()) {
            new GetVersionUpdateTask().execute();
        } else {
            final Animation slide = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_and_up);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Fill-after is turned off and the layout is set to GONE, so the toast does
                    // not stay on screen after sliding back.
                    slide.setFillAfter(false);
                    mToastLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToastLayout.startAnimation(slide);
            mToastLayout.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the banner timer while the fragment is not visible; onResume creates a new
        // executor, because a shut-down executor cannot be restarted.
        if (null != mScheduledExecutorService) {
            mScheduledExecutorService.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner adapter is set only in setupToolbarViewPager, which creates the executor
        // first, so a non-null adapter means the executor exists. The timer is restarted only when
        // there is more than one page to rotate.
        if (null != mBannerViewPager.getAdapter() && mBannerViewPager.getAdapter().getCount() > 1
                && mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            mScheduledExecutorService.scheduleAtFixedRate(mBannerRunnable, 3, 3, TimeUnit.SECONDS);
        }
        // The notice count is requested again on every resume.
        new NoticeTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadHistory() {
        // History is loaded only on Honeycomb or later and only for a logged-in user; otherwise
        // the suggestion adapter stays null and addSearchHistory does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mCurrentUser != null) {
            // Uses the "main_search" type, the same key saveSearchHistoryToSqlite writes under.
            items = getSearchHistory(mCurrentUser.getId(), "main_search");
            mSearchHistoryCursorAdapter = new MainSearchHistoryCursorAdapter(
                    mContext, getSearchCursor(items), items);
        }

    }

    private MatrixCursor getSearchCursor(List<String> items) {
        // A null list is treated as empty, which gives a cursor with no rows.
        if (items == null) {
            items = new ArrayList<String>();
        }
        // The "_id" column is required by Android cursor adapters. The id is the item's index, for
        // example ["a","b"] gives rows (0,"a") and (1,"b").
        String[] columns = new String[] { "_id", "text" };
        Object[] temp = new Object[] { 0, "scope" };
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < items.size(); i++) {
            // One array is reused for every row, since MatrixCursor.addRow copies the values into
            // the cursor.
            temp[0] = i;
            temp[1] = items.get(i);
            cursor.addRow(temp);
        }
        return cursor;
    }

    /**
     * Walks the view tree depth-first and turns every TextView descendant white; recursion stops
     * at a TextView, and null or other leaf views are ignored.
     */
    private void changeSearchViewTextColor(View view) {

        if (view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.WHITE);
                return;
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // The websearch action opens the full search screen, without the top searches that the
            // search bars pass.
            case R.id.action_websearch:
                Intent intent = new Intent();
                intent.setClass(mContext, SearchFragmentActivity.class);
                startActivity(intent);
                return true;
            // Home/Up is consumed here and does nothing further.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The text is stored under "msg" in the arguments Bundle, which Android keeps when it
     * re-creates the fragment.
     */
    public static JalnoTixMainFragment newInstance(String text) {

        JalnoTixMainFragment f = new JalnoTixMainFragment();

        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager counts as offline.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    public boolean hasNetwork() {
        return isConnected();
    }

    public ImageLoader getImageLoader() {
        return ScopeImageUtils.getImageLoader(mContext);
    }

    private void initiateRefresh() {
        // Shows the spinner before the task starts. GetFeaturesTask.onPostExecute hides it through
        // onRefreshComplete whether or not data arrived.
        mSwipeRefreshLayout.setRefreshing(true);
        // The stored location is passed longitude first, matching the parameter order of
        // getFeatures.
        getFeatures(ScopeUserSharedPreference.getLocation().getLongitude()
                , ScopeUserSharedPreference.getLocation().getLatitude(), true);
    }

    public boolean isRefreshing() {
         return false;
    }

    /**
     * Stop the refreshing indicator
     */
    private void onRefreshComplete() {
        // Only an active spinner is turned off, so calling this again is harmless.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);

        }
    }

    /**
     * Updates the shared static user and, when the host activity is present, persists it through
     * that activity's user preference; the host is expected to be an AsyncAppCompatActivity.
     */
    private void saveUserInfo(User user) {
        // save
        mCurrentUser = user;
        if (getActivity() !=null) {
            if (((AsyncAppCompatActivity) getActivity()).getScopeUserSharedPreference() != null) {
                ((AsyncAppCompatActivity) getActivity()).getScopeUserSharedPreference()
                        .setUser(user);
            }
        }
    }

    /**
     * Refresh list items with response object
     * @param result
     */
    private boolean  updateData(HomePageResponse result) {
        // Renders one response: a random top search in both search bars, the later feature scopes
        // in the mixed list, and up to 15 items of the first feature scope in the banner. Returns
        // true only when there are no feature scopes.
        mResponse = result;
        if (null != mResponse.topSearches
                && mResponse.topSearches.IMAGE.size() > 0) {
            String randomSearch = String.format(getResources().getString(R.string.format_search),
                    mResponse.topSearches.IMAGE.get((int)(Math.random() * mResponse.topSearches.IMAGE.size())));
            mainSearchText.setText(randomSearch);
            topSearchText.setText(randomSearch);
        }
        refreshLists(mResponse);
        // With no feature scopes the banner is left as it was and true is returned.
        if (result.featureScopes.size() == 0) {
            return true;
        } else {
            List<FeatureItem> firstFeatureItems = result.featureScopes.get(0).getItemList();
            List<BannerItem> bannerItems = new ArrayList<BannerItem>();
            int count = 0;
            for (FeatureItem item : firstFeatureItems) {
                try {
                    String dateString = ScopeUtils.durationToShortString(item.getStartTime(), item.getEndTime());
                    // The item key is parsed as a long; a key that is not numeric throws, and that
                    // item is skipped.
                    BannerItem bannerItem = new BannerItem(Long.valueOf(item.getKey()), item.getLabel(), dateString,
                            item.getLocation(), item.getImagePath());
                    bannerItem.h5Url = item.h5Url;
                    bannerItem.scopeType = item.getFeatureItemType().name();
                    if (null != item.owner) {
                        bannerItem.userName = item.owner.name;
                    }
                    bannerItems.add(bannerItem);
                    // The count rises only for items that converted without an exception, so the
                    // banner gets at most 15 valid items, for example the first 15 of 20.
                    ++count;
                    if (count >= 15) {
                        break;
                    }
                } catch (Exception e) {

                }
            }

            // The banner pager is rebuilt only when at least one item converted, so a response
            // whose items all fail keeps the earlier banner.
            if (!bannerItems.isEmpty()) {
                setupToolbarViewPager(bannerItems);
            }
        }
        return false;
    }

    public void getFeatures(Double lng, Double lat, boolean isLoadingFromServer) {
        // From Honeycomb on, execute() runs tasks one at a time; the thread pool executor lets
        // this fetch run alongside other AsyncTasks such as the notice and update tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetFeaturesTask(lng, lat, isLoadingFromServer).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetFeaturesTask(lng, lat, isLoadingFromServer).execute();
        }
    }

    /**
     * Returns true for USER features and for the global "happening now" SCOPE feature, and false
     * for every other feature.
     */
    private boolean isPreload(Feature feature, FeatureItem featureItem) {
        boolean preload = false;
        if (feature.getFeatureType() == FeatureType.USER) {
            preload = true;
        } else if (feature.getFeatureType() == FeatureType.SCOPE && feature.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_HAPPENING_NOW_ID) {

            preload = true;
        }
        return preload;
    }

    private void refreshLists(HomePageResponse response) {
        if (response.featureScopes.size() == 0) {
        } else {
            // The last entry in mMainMixedFragments is the feed, so the loop stops before it.
            // Fragment i receives feature scope i + 1, because scope 0 feeds the banner; with the
            // two current fragments, the mixed list gets scope 1.
            for (int i = 0; i < mMainMixedFragments.size() - 1; i++) {
                ((MainMixedFragment)mMainMixedFragments.get(i))
                        .updateList(response.featureScopes.get(i + 1).getItemList());
            }
        }
    }

    /**
     * Getters and setters
     */

    public PantoOperations getPantoOperations() {
        return pantoOperations;
    }

    public void setPantoOperations(PantoOperations pantoOperations) {
        JalnoTixMainFragment.pantoOperations = pantoOperations;
    }

    public void startMeActivity(long userId, String imageUrl) {
        // Does nothing unless a user is logged in.
        if (mCurrentUser != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, MeActivity.class);
            intent.putExtra("UserId", userId);
            intent.putExtra("MediaUrl", imageUrl);
            startActivity(intent);
            // activity slide
            if (isAdded()) {
                // The slide animation is applied only while the fragment is attached, since
                // getActivity() is needed for it.
                getActivity().overridePendingTransition(R.anim.activity_slide_right_in,
                        R.anim.activity_slide_left_out);
            }
        }
    }

    public void startScopeActivity(FeatureItem item) {
        if (null != item && null != item.getKey()) {
            Intent intent = new Intent();

            try {
                // A key of 0 opens a photo search around the device location; any other numeric
                // key opens that scope. A key that is not numeric throws, and the exception is
                // swallowed, so the tap does nothing.
                long scopeId = Long.valueOf(item.getKey());
                if (scopeId == 0) {
                    intent.setClass(mContext, MapSearchPhotoResultActivity.class);

                    // Users in China use the Baidu location and others use the Android location;
                    // if the chosen one is null, the intent is sent without coordinates.
                    if (ScopeUserSharedPreference.isUserInChina()) {
                        if (null != mCurrentBaiduLocation) {
                            intent.putExtra("Latitude", mCurrentBaiduLocation.getLatitude());
                            intent.putExtra("Longitude", mCurrentBaiduLocation.getLongitude());
                        }
                    } else {
                        if (null != mCurrentLocation) {
                            intent.putExtra("Latitude", mCurrentLocation.getLatitude());
                            intent.putExtra("Longitude", mCurrentLocation.getLongitude());
                        }
                    }
                    // The search radius is always 1000.0 for this path.
                    intent.putExtra("Radius", 1000.0);
                    startActivity(intent);
                    if (isAdded()) {
                        getActivity().overridePendingTransition(
                                R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
                    }
                } else {
                    // A minimal Scope built from the item's key, label, image and H5 address is
                    // passed along with the id and name, so the scope screen has header data
                    // before it loads more.
                    Scope scope = new Scope();
                    scope.setId(scopeId);
                    scope.setCaption(item.getLabel());
                    scope.setCoverImage(item.getImagePath());
                    scope.setH5Url(item.h5Url);
                    intent.setClass(mContext, ScopeMineActivity.class);
                    intent.putExtra("Scope", scope);
                    intent.putExtra("ScopeId", scopeId);
                    intent.putExtra("ScopeName",
                            item.getLabel() == null ? "" : item.getLabel());
                    // Request code 10 identifies the result coming back from the scope screen.
                    startActivityForResult(intent, 10);
                    // activity anim
                    if (isAdded()) {
                        getActivity().overridePendingTransition(
                                R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * @param featureId
     * @param item
     * @param isByLoaction
     */
    public void startFeatureActivity(long featureId, FeatureItem item, boolean isByLoaction) {
        // isByLoaction tells the feature screen whether to load media by location; TRENDING items
        // pass false, and NEARBY and MULTI_SCOPE items pass true.
        Intent intent = new Intent();
        intent.setClass(mContext, ShowFeatureMediaActivity.class);
        intent.putExtra("FeatureId", featureId);
        intent.putExtra("FeatureItem", item);
        intent.putExtra("FeatureMediaByLoation", isByLoaction);
        startActivity(intent);
        if (isAdded()) {
            getActivity().overridePendingTransition(R.anim.activity_slide_right_in,
                    R.anim.activity_slide_left_out);
        }
    }

    public void setNotification() {
    }

    /**
     * Helper function to handle feature type
     * @param featureId
     * @param item
     */
    public void FeatureItemClicked(long featureId, FeatureItem item) {
        // Items without a type are ignored, so the switch below never sees null.
        if (null == item || null == item.getFeatureItemType()) {
            return;
        }
        switch (item.getFeatureItemType()) {
            case USER:
                startMeActivity(item.getId(), item.getImagePath());
                break;
            case TRENDING:
                startFeatureActivity(featureId, item, false);
                break;
            case SCOPE:
            case H5:
                startScopeActivity(item);
                break;
            case NEARBY:
            case MULTI_SCOPE:
                // The placeholder "photo near you" item in the nearby feature only shows a toast
                // asking the user to turn on location; every other NEARBY or MULTI_SCOPE item
                // opens the feature screen by location.
                if (featureId == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID && item.getId().longValue() == ScopeConstants.JALNOTIX_GLOBAL_FAKE_FEATURE_ITEM_PHOTO_NEAR_YOU_ID) {
                    ScopeUtils.toast(getString(R.string.scope_media_main_activity_turn_on_location_message), mContext);
                } else {
                    startFeatureActivity(featureId, item, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * set location
     * @param location
     */
    public void setLocation(Location location)
    {
        // Used by startScopeActivity when the user is outside China.
        this.mCurrentLocation = location;
    }

    public void setLocation(BDLocation location) {
        // Used by startScopeActivity when the user is in China.
        this.mCurrentBaiduLocation = location;
    }

    /**
     * set user
     * @param user
     */
    public void setCurrentUser(User user)
    {
        mCurrentUser = user;
    }

    public void radioGroupListener() {
        // Clearing the check before adding the listener means setChecked(true) below does fire
        // onCheckedChanged, which selects the scope page.
        mRadioGroupSearch.clearCheck();
        mRadioGroupSearch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_group_search_scopes:
                        FlurryAgent.logEvent("Search scopes segment");
                        // Each segment logs an analytics event every time, but switches pages only
                        // when the search type changes.
                        if (mSearchType != SearchType.SCOPE) {
                            mSearchType = SearchType.SCOPE;
                            switchFragment(0);
                        }
                        break;
                    case R.id.radio_group_search_photos:
                        FlurryAgent.logEvent("Search photos segment");
                        if (mSearchType != SearchType.PHOTO) {
                            mSearchType = SearchType.PHOTO;
                            switchFragment(1);
                        }
                        break;
                    case R.id.radio_group_search_users:
                        FlurryAgent.logEvent("Search users segment");
                        if (mSearchType != SearchType.USER) {
                            mSearchType = SearchType.USER;
                            switchFragment(2);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        mRadioButtonSearchScopes.setChecked(true);
    }

    private void switchFragment(int target) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(target);
        }
    }

    private void switchToSearchFragments() {
        if (mViewPager != null) {
            // Swaps in the search adapter and marks the pager as no longer default, then shows the
            // page for the current search type: scope 0, photo 1, user 2.
            mViewPager.setAdapter(new SearchFragmentPagerAdapter(getChildFragmentManager()));
            mViewPager.getAdapter().notifyDataSetChanged();
            mIsDefaultFragments = false;
            switch (mSearchType) {
                case SCOPE:
                    switchFragment(0);
                    break;
                case PHOTO:
                    switchFragment(1);
                    break;
                case USER:
                    switchFragment(2);
                    break;
                default:
                    break;
            }
        }
    }

    private void switchToDefaultFragments() {
        if (mViewPager != null) {
            // A new MainFragmentPagerAdapter creates new scope, photo and user fragments and
            // stores them in the fields, which are then refilled from the cached main-page scopes
            // and users.
            mViewPager.setAdapter(new MainFragmentPagerAdapter(getChildFragmentManager()));
            mViewPager.getAdapter().notifyDataSetChanged();
            mIsDefaultFragments = true;
            if (null != mScopeFragment) {
                mScopeFragment.clearData();
                mScopeFragment.setData(mMainPageScopes);
            }
            if (null != mUserFragment) {
                mUserFragment.clearData();
                mUserFragment.setData(mMainPageUserItems);
            }
            if (null != mPhotoFragment) {

            }
            switch (mSearchType) {
                case SCOPE:
                    switchFragment(0);
                    break;
                case PHOTO:
                    switchFragment(1);
                    break;
                case USER:
                    switchFragment(2);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isSearchViewEmpty() {
        // A missing search view counts as empty.
        return searchView == null || searchView.getQuery().length() == 0;
    }

    private void doSearch(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);

        // For the current page, instantiateItem returns the fragment the adapter already holds, so
        // the query goes to the visible instance and not a new one.
        Fragment currentFrag = ((Fragment) mViewPager.getAdapter().instantiateItem(mViewPager,
                mViewPager.getCurrentItem()));

        // The query is delivered only when the search type matches the fragment's class and that
        // fragment is visible; otherwise it is dropped.
        if (mSearchType == SearchType.PHOTO && currentFrag instanceof SearchPhotoFragment) {
            SearchPhotoFragment fragPhoto = ((SearchPhotoFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
                    mViewPager.getCurrentItem()));

            if (fragPhoto != null && fragPhoto.isVisible()) {
                fragPhoto.setQueryString(query);
            }
        } else if (mSearchType == SearchType.SCOPE && currentFrag instanceof SearchScopeFragment) {
            SearchScopeFragment fragScope = ((SearchScopeFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
                    mViewPager.getCurrentItem()));

            if (fragScope != null && fragScope.isVisible()) {
                fragScope.setQueryString(query);
            }
        } else if (mSearchType == SearchType.USER && currentFrag instanceof SearchUserFragment) {
            SearchUserFragment fragUser = ((SearchUserFragment) mViewPager.getAdapter().instantiateItem(mViewPager,
                    mViewPager.getCurrentItem()));

            if (fragUser != null && fragUser.isVisible()) {
                fragUser.setQueryString(query);
            }
        }
    }

    private void doSearchFromSuggestion(String query) {
        // Set query
        searchView.clearFocus();
        ScopeUtils.hideKeyboard(getActivity());
        // The query is placed in the view without submitting it (false); the search is run below
        // instead.
        searchView.setQuery(query, false);
        // The previous string is kept in mSearchStringOld, and the new one is trimmed, for example
        // " cat " becomes "cat".
        mSearchStringOld = mSearchString;
        mSearchString = query.trim();
        // search
        if (mIsDefaultFragments) {
            // change fragment pagers to search showResults pagers and fragments
            switchToSearchFragments();
        }
        // Deferred by 200 ms on the view's message queue, so doSearch runs after the adapter
        // change above rather than in the same call.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSearch(mSearchString);
            }
        }, 200);
    }

    private void addSearchHistory(String query) {
        if (mSearchHistoryCursorAdapter != null) {
            // The cursor is rebuilt from the items list that loadHistory gave the adapter; with no
            // adapter (older SDK or no user) the query is not recorded.
            mSearchHistoryCursorAdapter.insertItem(query);
            mSearchHistoryCursorAdapter.changeCursor(getSearchCursor(items));
        }
    }

    private ArrayList<String> getSearchHistory(long userId, String searchType) {
        ArrayList<String> searchHistories = new ArrayList<String>();
        // The database helper is closed in finally, so it is released even if the read throws.
        DatabaseHelper db = new DatabaseHelper(mContext.getApplicationContext());
        try {
            searchHistories = db.getSearchHistory(userId, searchType);
        } finally {
            if (db != null) {
                db.closeDB();
            }
        }
        return searchHistories;
    }

    private void saveSearchHistoryToSqlite(List<String> searchHistories, long userId) {
        DatabaseHelper db = new DatabaseHelper(mContext.getApplicationContext());
        // All of this user's history rows are deleted before the list is written again, so the
        // table mirrors the list.
        db.deleteData("search_history", userId);

        try {
            // Inserts from the end of the list back to the start; for example ["a","b","c"] is
            // written as c, b, a.
            for (int i = searchHistories.size(); i > 0; i--) {
                String searchStirng = searchHistories.get(i - 1);
                db.insertSearchHistory(new SearchHistoryItem(userId, "main_search", searchStirng));
            }
        } finally {
            if (db != null) {
                db.closeDB();
            }
        }
    }

    private void cancelLoading() {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            switch (mViewPager.getCurrentItem()) {
                case 1:
                    if (mSearchPhotoFragment != null && mViewPager.getCurrentItem() == 0) {
                        mSearchPhotoFragment.cancelLoading();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private Runnable mBannerRunnable = new Runnable() {
        public void run() {
            // Runs on the executor's background thread and only posts a message, so the page
            // change happens on the Handler's thread.
            mBannerHandler.obtainMessage().sendToTarget();
        }
    };

    /**
     * Created with the default constructor while the fragment is built on the main thread, so
     * handleMessage runs on the UI thread where the pager can be changed.
     */
    private Handler mBannerHandler = new Handler() {

        @Override public void handleMessage(Message msg) {
            // Advances one page and wraps to 0. Example: 5 pages with current page 4 give (4 + 1)
            // % 5 = 0, which is set without animation so the jump back does not scroll across
            // every page.
            final int item = (mBannerViewPager.getCurrentItem() + 1)
                    % mBannerViewPager.getAdapter().getCount();
            boolean animationEnabled = item == 0 ? false : true;
            mBannerViewPager.setCurrentItem(item, animationEnabled);
        }
    };

    private void setupToolbarViewPager(final List<BannerItem> items) {
        if (null != getActivity()) {
            BannerAdapter adapter = new BannerAdapter(getActivity().getSupportFragmentManager());
            // Page layout for items [A, B, C]: the loop gives [A, B, C], addFirstFragment appends
            // A to give [A, B, C, A], and addLastFragment inserts C at the front to give [C, A, B,
            // C, A].
            for (BannerItem item : items) {
                adapter.addFragment(MainBannerFragment.newInstance(pantoOperations, item), item);
            }
            adapter.addFirstFragment(MainBannerFragment.newInstance(pantoOperations, items.get(0)),
                    items.get(0));
            adapter.addLastFragment(
                    MainBannerFragment.newInstance(pantoOperations, items.get(items.size() - 1)),
                    items.get(items.size() - 1));

            // start looping runnable
            if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
                // A new executor is created only when none is running, so a second updateData call
                // does not stack timers. The task first fires 3 s after it starts and then every 3
                // s.
                mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                mScheduledExecutorService.scheduleAtFixedRate(mBannerRunnable, 3, 3, TimeUnit.SECONDS);
            }

            mBannerViewPager.setAdapter(adapter, true);
            mBannerViewPager.setOnItemClickListener(new ScopeViewPager.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Positions past the end of items are ignored.
                    if (items == null || position >= items.size()) {
                        return;
                    }
                    BannerItem bannerItem = items.get(position);
                    if (bannerItem != null) {
                        Scope scope = new Scope();
                        scope.setId(bannerItem.getId());
                        scope.setCaption(bannerItem.getTitle());
                        scope.setCoverImage(bannerItem.getImageUrl());
                        scope.setH5Url(bannerItem.h5Url);
                        // use enum type name instead
                        scope.contentType = bannerItem.scopeType;
                        // The banner click is reported to analytics with the scope id before the
                        // screen opens.
                        UmengClickUtils.mainBannerClick(mContext,scope.getId());

                        Intent intent = new Intent();
                        intent.setClass(mContext, ScopeMineActivity.class);
                        intent.putExtra("Scope", scope);
                        intent.putExtra("ScopeId", bannerItem.getId());
                        intent.putExtra("ScopeName",
                                bannerItem.getTitle() == null ? "" : bannerItem.getTitle());
                        startActivity(intent);
                        if (isAdded()) {
                            getActivity()
                                    .overridePendingTransition(R.anim.activity_slide_right_in,
                                            R.anim.activity_slide_left_out);
                        }
                    }

                }
            });

            mBannerIndicator.setViewPager(mBannerViewPager, 1, true);
            mBannerIndicator.resetPage();
            mBannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Keeps two parallel lists aligned by index, so a page's fragment and its BannerItem share a
     * position; getPageTitle reads the title from that item.
     */
    static class BannerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<BannerItem> mBanners = new ArrayList<>();

        public BannerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, BannerItem bannerItem) {
            mFragments.add(fragment);
            mBanners.add(bannerItem);
        }

        /**
         * Inserts at index 0, which makes this page the first one in the pager.
         */
        public void addLastFragment(Fragment fragment, BannerItem bannerItem) {
            mFragments.add(0, fragment);
            mBanners.add(0, bannerItem);
        }

        /**
         * Appends at the end, which makes this page the last one in the pager.
         */
        public void addFirstFragment(Fragment fragment, BannerItem bannerItem) {
            mFragments.add(fragment);
            mBanners.add(bannerItem);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mBanners.get(position).getTitle();
        }
    }

    private class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> mDefaultFragmentList = new ArrayList<Fragment>();

        public MainFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Creating the adapter also replaces the outer photo, scope and user fragment fields
            // with new instances; a user id of -1 stands for no logged-in user.
            mPhotoFragment = MainPhotoFragment.newInstance(pantoOperations, mPageSize, "Photo");
            mScopeFragment = MainScopeFragment.newInstance(pantoOperations, mPageSize, "Scope");
            mUserFragment = MainUserFragment.newInstance(pantoOperations, mPageSize, "User",
                    mCurrentUser == null ? -1 : mCurrentUser.getId());

            // The order scope, photo, user fixes positions 0, 1 and 2, which the SearchType
            // switches rely on.
            mDefaultFragmentList.add(mScopeFragment);
            mDefaultFragmentList.add(mPhotoFragment);
            mDefaultFragmentList.add(mUserFragment);
        }

        /**
         * Return fragment with respect to Position .
         */
        @Override
        public Fragment getItem(int position) {
            return mDefaultFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mDefaultFragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments of the default types report POSITION_UNCHANGED, so notifyDataSetChanged
            // keeps them in place; any other object reports POSITION_NONE and is removed.
            if (object instanceof MainPhotoFragment || object instanceof MainScopeFragment
                    || object instanceof MainUserFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }
    }

    private class SearchFragmentPagerAdapter extends FragmentPagerAdapter {
        public SearchFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return fragment with respect to Position .
         */
        @Override
        public Fragment getItem(int pos) {
            // Called only when the FragmentPagerAdapter has no fragment yet for that position; any
            // position outside 0 to 2 falls back to a scope search fragment.
            Fragment fragment = null;
            switch (pos) {
                case 0:
                    fragment = SearchScopeFragment.newInstance(
                            pantoOperations, mPageSize, "Scope", null);
                    break;
                case 1:
                    fragment = SearchPhotoFragment.newInstance(
                            pantoOperations, mPageSize, "Photo", null);
                    break;
                case 2:
                    // Needs a logged-in user, because mCurrentUser.getId() is read here.
                    fragment = SearchUserFragment.newInstance(
                            pantoOperations, mPageSize, "User", mCurrentUser.getId(), null);
                    break;
                default:
                    // return scope tab on default
                    fragment = SearchScopeFragment.newInstance(
                            pantoOperations, mPageSize, "Scope", null);
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment the manager already holds instead of
            // calling getItem, so the fields record the instance actually shown.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    if (createdFragment instanceof SearchScopeFragment) {
                        mSearchScopeFragment = (SearchScopeFragment) createdFragment;
                    }
                    break;
                case 1:
                    if (createdFragment instanceof SearchPhotoFragment) {
                        mSearchPhotoFragment = (SearchPhotoFragment) createdFragment;
                    }
                    break;
                case 2:
                    if (createdFragment instanceof SearchUserFragment) {
                        mSearchUserFragment = (SearchUserFragment) createdFragment;
                    }
                    break;
                default:
                    break;
            }
            return createdFragment;
        }

        @Override
        public int getCount() {
            // The pager always has exactly three search pages: scope, photo and user.
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SearchPhotoFragment
                    || object instanceof SearchScopeFragment
                    || object instanceof SearchUserFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }
    }

    public interface JalnoTixMainFragmentListener{
        /**
         * The host implements these; onShoppingSelecter receives 1 from the shopping shortcut.
         */
        void onRefresh();
        void onJalnoTixMainFragmentCreateCompleted();
        void onShoppingSelecter(int i);
    }

    /**
     * Async task to refresh home page fragments contents
     */
    private class GetFeaturesTask extends AsyncTask<Void, Void, HomePageResponse> {

        /**
         * Longitude and latitude are stored but are not read in the shown task body.
         * isLoadingFromServer is forced to true whenever a network is present, and isLiveData
         * becomes true once a server call returns.
         */
        private Double lng;
        private Double lat;
        private boolean isLoadingFromServer = true;
        private boolean hasLocationChanged = true;
        private boolean isLiveData = false;

        GetFeaturesTask(Double lng, Double lat, boolean isLoadingFromServer) {
            this.lng = lng;
            this.lat = lat;
            this.isLoadingFromServer = isLoadingFromServer;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected HomePageResponse doInBackground(Void... params) {
            HomePageResponse result = null;
            // Checked once at the start; the branch below and the flag update depend on this
            // single reading.
            boolean isNetworkAvailable = ScopeUtils.isNetworkAvailable(mContext);
            if (isNetworkAvailable) {
                isLoadingFromServer = true;
            }
            // A network forces isLoadingFromServer to true above, so this local database branch is
            // reached only when no network is available.
            if (!isLoadingFromServer || !isNetworkAvailable) {
                if (ScopeUserSharedPreference.hasNetworkLocationChanged()) {
                    if (!isNetworkAvailable) {
                        DatabaseHelper db = new DatabaseHelper(
                                mContext.getApplicationContext());
                        try {
                            List<Feature> localFeatures = db.getFeatures();
                            if (null != localFeatures) {
                                for (Feature f : localFeatures) {
                                    if (f.getFeatureType() == FeatureType.SCOPE
                                            && f.getId() == ScopeConstants.JALNOTIX_GLOBAL_FEATURE_SCOPE_NEARBY_ID) {
                                        List<FeatureItem> itemList = f.getItemList();
                                        if (null != itemList && !itemList.isEmpty()) {
                                            FeatureItem nearbyItem = itemList.get(0);
                                            f.getItemList().clear();
                                            f.getItemList().add(nearbyItem);
                                        }
                                    }
                                }
                            }

                        } finally {
                            if (null != db) {
                                db.closeDB();
                            }
                        }
                    }
                } else {
                    DatabaseHelper db = new DatabaseHelper(
                            mContext.getApplicationContext());
                    try {
                        List<Feature> localFeatures = db.getFeatures();

                    } finally {
                        if (null != db) {
                            db.closeDB();
                        }
                    }
                }
            }
            // If the fragment has detached, the task returns null, and onPostExecute then skips
            // all work because isAdded() is false.
            Activity activity = getActivity();
            if (null == activity) {
                return result;
            }
            // The client is looked up again only if it is null and a network exists; with no
            // client the task yields null, and onPostExecute just stops the spinner.
            if (pantoOperations == null && hasNetwork()) {
                try {
                    pantoOperations = MainApplication
                            .getContext().getConnectionRepository()
                            .findPrimaryConnection(PantoOperations.class).getApi();
                } catch (Exception e) {

                }
            }

            if (pantoOperations == null) {
                return result;
            }

            try {
                // The current user is fetched and saved first, only when none is known, then the
                // home data is requested; both use the same client.
                if (mCurrentUser == null && !mIsGettingUser) {
                    User user = pantoOperations.currentUser();
                    if (null != user) {
                        saveUserInfo(user);
                    }
                }
                result = pantoOperations.getHomePageData();
                isLiveData = true;
            } catch (ExpiredAuthorizationException e) {
                // An expired token triggers one retry through redoWithRefreshToken; any other
                // exception leaves result null.
                result = redoWithRefreshToken(activity);
            } catch (Exception e) {
                if (isAdded()) {
                }
            }
            return result;
        }

        private HomePageResponse redoWithRefreshToken(Activity activity) {
            HomePageResponse result = null;
            if (activity != null) {
                // A successful refresh-token login takes a new client from the host activity and
                // repeats the user and home-data calls; if that retry throws, the login page is
                // shown and the error is logged.
                if (((AsyncAppCompatActivity) activity).loginWithRefreshToken()) {
                    try {
                        pantoOperations = ((AsyncAppCompatActivity) activity)
                                .getPantoOperations();
                        if (mCurrentUser == null && !mIsGettingUser) {
                            User user = pantoOperations.currentUser();
                            if (null != user) {
                                saveUserInfo(user);
                            }
                        }
                        result = pantoOperations.getHomePageData();
                        isLiveData = true;
                    } catch (Exception ie) {
                        ((AsyncAppCompatActivity) activity).showLoginPage();
                        Log.e(TAG, ie.getLocalizedMessage(), ie);
                    }
                } else {
                    // A failed refresh login logs out and ignores errors. Only while the fragment
                    // is still added does it disconnect and show the login page, since that needs
                    // a live host.
                    try {
                        if (pantoOperations != null) {
                            pantoOperations.logout();
                        }
                    } catch (Exception e1) {

                    }
                    if (isAdded()) {
                        ((AsyncAppCompatActivity) activity).disconnect();
                        ((AsyncAppCompatActivity) activity).showLoginPage();
                    }
                }
            }
            return result;
        }

        /**
         * Replaces the cached features: the item table and the feature table are emptied, then
         * each feature is inserted, and the helper is closed in finally even if an insert throws.
         */
        private void saveFeaturesToSqlite(List<Feature> features) {
            DatabaseHelper db = new DatabaseHelper(
                    mContext.getApplicationContext());
            // delete feature table and feature item table
            db.deleteData("feature_item");
            db.deleteData("feature");

            try {
                for (Feature f : features) {
                    db.insertFeature(f);
                }
            } finally {
                if (null != db) {
                    db.closeDB();
                }
            }
        }

        /**
         * Logs out through the shared client and ignores any exception.
         */
        public void logoutIgnoreException() {
            try {
                if (pantoOperations != null) {
                    pantoOperations.logout();
                }
            } catch (Exception e1) {

            }
        }

        @Override
        protected void onPostExecute(HomePageResponse result) {
            // Runs only while attached, since it touches views and resources.
            if (isAdded()) {
                if (result != null) {
                    // isSinged is true only when isSign is exactly "1"; the follow dot follows
                    // followScopes the same way.
                    isSinged = "1".equals(result.isSign);
                    mFlagView.setVisibility("1".equals(result.followScopes) ? View.VISIBLE : View.GONE);
                    boolean isNoScopes = updateData(result);

                    // The live response is serialised with Gson and saved with the current time.
                    // onCreate reads lastData back on the next launch, so the newest successful
                    // response becomes the cached one.
                    Date date = new Date(System.currentTimeMillis());
                    long lastTime = date.getTime();
                    String newResult = new Gson().toJson(result);
                    SharedPreferences.Editor editor1 = lastTimeData.edit();
                    editor1.putString("lastData",newResult);
                    editor1.putLong("lastDate",lastTime);
                    editor1.commit();
                }
                // The spinner is stopped whether or not data arrived.
                onRefreshComplete();
            }
        }
    }

    /**
     * Checks a remote version file. It returns the download address when the server's versionCode
     * is higher than the installed one, and returns null on no update or on any failure.
     */
    private class GetVersionUpdateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            StringBuffer sb = new StringBuffer();
            try {
                PackageManager mManager = mContext.getPackageManager();
                ApplicationInfo appInfo = mManager.getApplicationInfo(mContext.getPackageName(),
                        PackageManager.GET_META_DATA);
                // The base address comes from the jalnotix.backend system property, with a
                // built-in default. The path is the UMENG_CHANNEL manifest meta-data value plus
                // ".json", so each channel reads its own version file.
                URL mUrl = new URL(System.getProperty("jalnotix.backend", "https://updates.example") + "/" + appInfo.metaData.getString("UMENG_CHANNEL") + ".json");
                HttpURLConnection mConnection = (HttpURLConnection)mUrl.openConnection();
                try {
                    // The reader and the connection are closed in nested finally blocks, so both
                    // are released even when reading throws.
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    try {
                        String line = null;
                        while((line = buffer.readLine()) != null){
                            sb.append(line);
                        }
                    } finally {
                        buffer.close();
                    }
                } finally {
                    mConnection.disconnect();
                }
                JSONObject mInfoJson = new JSONObject(sb.toString());
                int mVersionCode = mInfoJson.getInt("versionCode");
                PackageInfo info = mManager.getPackageInfo(mContext.getPackageName(), 0);
                // Example: a remote versionCode of 12 against an installed 11 returns the "url"
                // field; 11 or lower falls through to null.
                if(mVersionCode > info.versionCode){
                    return mInfoJson.getString("url");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Shows the update dialog only when a URL was returned and the fragment is still added.
            if (!TextUtils.isEmpty(s) && isAdded()) {
                UpdateAppManager updateAppManager = new UpdateAppManager(mContext);
                updateAppManager.showNoticeDialog(s);
            }
        }
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Pager for the home tabs, mixed content and feed, filled in onCreateView.
     */
    private ForbidViewPager mForbidViewPager;

    /**
     * Analytics name of the last selected home tab, set in the page-change listener.
     */
    private String tabValue = "";

    /**
     * Whether the user has signed in today, taken from the server's isSign value and set after a
     * successful sign-in; onClick reads it for the sign button.
     */
    private boolean isSinged = false;

    private class NoticeTask extends AsyncTask<Void,Void,String> {
    @Override
    protected String doInBackground(Void... params) {
    // Without a client the task returns null; with one it returns the new-notice value from the
    // server, or null if the call throws.
    if (pantoOperations != null) {
        try{
            NoticeCountResponse response = pantoOperations.getNoticeCount();
            return response.data.new_notice;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    return null;
    }

    @Override
    protected void onPostExecute(String s) {
    }
    }
}
