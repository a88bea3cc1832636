/*
 * Hosts a two-page pager whose swiping is turned off: page 0 is the logout confirmation and page 1
 * is the main feed fragment, which is shown at start. On creation the activity sets up the image
 * loader, looks up the country code if none is stored, registers any stored Baidu push token and
 * forwards a launch-time scope id or URL to ScopeMineActivity. When the main fragment reports that
 * it has been created, a Baidu location client takes one fix, saves it to the user preferences,
 * stops itself and asks the fragment to load features for those coordinates. The pager adapter
 * keeps the attached fragments in a SparseArray, which is how the push receiver, the token
 * callback and refresh reach the page-1 fragment. onResume registers a local "GCMNotification"
 * receiver and onPause unregisters it.
 */
package com.jalnotix.android.activity.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.event.MapSearchPhotoResultActivity;
import com.jalnotix.android.activity.homepage.ShowFeatureMediaActivity;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.android.baidupush.ScopeBaiduPushMessageReceiver;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ViewPager.ScopeViewPager;
import com.jalnotix.android.gcm.MessageReceivingService;
import com.jalnotix.android.object.ScopeAddress;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.LocationUtil;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.ScreenSize;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.social.ExpiredAuthorizationException;

/**
 * Activity to show the content of fragments respectively.
 *
 */
@SuppressLint("ValidFragment")
public class JalnoTixMainFragmentActivity extends AsyncAppCompatActivity implements
		PantoFollowUserAsyncTaskCallback, PantoUnfollowUserAsyncTaskCallback,
		PantoAddFavoriteScopeAsyncTaskCallback, PantoRemoveFavoriteScopeAsyncTaskCallback,
        LogoutFragment.LogoutFragmentListener, JalnoTixMainFragment.JalnoTixMainFragmentListener {

	/**
	 * Builds the two pages and records which fragment instance is attached at each position, so
	 * the activity can call into the live page-1 fragment.
	 */
	private class JalnoTixMainPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Keyed by pager position. It is filled in instantiateItem and emptied in destroyItem, so
		 * getRegisteredFragment returns null for a page that is not attached.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public JalnoTixMainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
            Fragment fragment;
			// FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
			// the position yet, so this is the only place that creates pages: 0 gives the logout
			// page and 1 the main page.
			switch (pos) {
			case 0:
                fragment = LogoutFragment.newInstance("Logout");
                break;
			case 1:
                fragment = JalnoTixMainFragment.newInstance("JalnoTixMain");
                break;
			default:
                fragment = JalnoTixMainFragment.newInstance("JalnoTixMain");
                break;
			}

            return fragment;
        }

		@Override
		public int getCount() {
			// Exactly two pages: position 0 is the LogoutFragment and position 1 is the
			// JalnoTixMainFragment. The default branch in getItem is never reached while the
			// count stays 2.
			return 2;
		}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back a fragment that the FragmentManager restored instead of one
            // built by getItem, so recording it here covers both new and restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the fragment is detached, so callers never get a
            // fragment that the adapter has already let go.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = JalnoTixMainFragmentActivity.class
			.getSimpleName();

	private ScopeViewPager mViewPager;
	private JalnoTixMainPagerAdapter mPagerAdapter;

	private CharSequence mTitle;

	private Dialog googlePlayErrorDialog;
	/**
	 * Nothing in this class sets it to false, so onResume always registers the notification
	 * receiver.
	 */
	private boolean isGoogleServiceAllowed = true;
	private Date mTimeStamp = new Date();
	private BroadcastReceiver mNotificationReceiver;

	private Adapter mImageAdapter;

	private List<Feature> mFeatures;
	private Location mCurrentLocation;

	private int mPageSize = 50;
	/**
	 * Latest Baidu coordinates, both null until the first fix; getFeaturesUsingCurrentLocation
	 * sends nulls to the fragment while they are unset.
	 */
	private Double lat = null;
	private Double lng = null;

    /**
     * Last Baidu fix, used by startScopeActivity for map search when the user is in China.
     */
    private BDLocation mCurrentBaiduLocation;
	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;

    private static ScreenSize mScreenSize;

    /**
     * Set by the first back press on page 1 and cleared 2000 ms later; a second press while it is
     * set leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Shared flag, false from onResume until onStop and true otherwise, including before the first
     * resume.
     */
    public static Boolean inBackground = true;
    private SharedPreferences savedValues;
    /**
     * Holds a SharedPreferences key, not a count. It is set in startPushNotificationService only
     * when a push token exists, and onResume reads the missed-message count under this key.
     */
    private String numOfMissedMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Force ImageLoader be initialized once at here.
        ScopeImageUtils.initImageLoader(getBaseContext());

        // Rebuilt on every creation; the field is static, so all instances share the newest value.
        mScreenSize = new ScreenSize(this);

		setContentView(R.layout.scope_media_main_fragment_activity_layout);

		mViewPager = (ScopeViewPager) findViewById(R.id.viewPager);
		mPagerAdapter = new JalnoTixMainPagerAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setPageMarginDrawable(R.color.universal_background_transparent);
        // With swiping off, the pages change only through setCurrentItem (switchFragment and
        // onCancelClicked), so the user cannot drag onto the logout page.
        mViewPager.setPagingEnabled(false);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						switch (position) {
						case 0:
							break;
						case 1:
						    break;
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
		// Opens on the main page; the logout page is reached only when page 0 is selected in code.
		mViewPager.setCurrentItem(1);

        // Resolve the current country code if it is not known yet
        if (mScopeUserSharedPreference.getCurrentCountryCode() == null) {
            // Asks for an address once, only while no country code is stored yet.
            new LocationUtil(getBaseContext(),
                    new LocationUtil.GetAddressListener() {

                        @Override
                        public void onGetAddress(ScopeAddress scopeAddress) {
                            // Only a two-letter code is kept: "CN" is stored with the current
                            // time, while null or "CHN" leaves the preference unset, so the lookup
                            // runs again on the next creation.
                            if (scopeAddress != null && scopeAddress.getCountryCode() != null && scopeAddress.getCountryCode().length() == 2) {
                                mScopeUserSharedPreference.setCurrentCountryCode(scopeAddress.getCountryCode(), new Date());
                            }
                        }
                    }, mScopeUserSharedPreference.getLanguageType());
        }

		startPushNotificationService();

        // -1 means the launch intent carried no scope id.
        long scopeId = getIntent().getLongExtra("scope_id", -1);
        String scopeUrl = getIntent().getStringExtra("scope_url");
		// The id wins over the URL: with scope_id=7 and a scope_url both present, the forwarded
		// Scope gets id 7 and type, and the URL is dropped.
		if (scopeId != -1 || !TextUtils.isEmpty(scopeUrl)) {
			Intent mScopeIntent = new Intent(this, ScopeMineActivity.class);
            Scope scope = new Scope();
            if (scopeId != -1) {
                scope.setId(scopeId);
                scope.contentType = getIntent().getStringExtra("scope_type");
                mScopeIntent.putExtra("ScopeId", scopeId);
            }
            else if (!TextUtils.isEmpty(scopeUrl)) {
                scope.setH5Url(scopeUrl);
            }

			mScopeIntent.putExtra("Scope", scope);
			startActivity(mScopeIntent);
		}
	}

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

	@Override
	public void onPause() {
		super.onPause();

		// The receiver is unregistered and set to null here, so each onResume registers exactly
		// one new receiver and none stays behind while paused.
		if (googlePlayErrorDialog != null)
			googlePlayErrorDialog.dismiss();
		if (mNotificationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mNotificationReceiver);
			mNotificationReceiver = null;
		}
	}

    @Override
	public void onResume() {
		super.onResume();

		inBackground = false;

		// Flurry Agent
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

		// Gcm Message Receiver
		if (isGoogleServiceAllowed) {
			// Reacts only when the intent carries a non-empty "GCMNotificationBundle" and a
			// JalnoTixMainFragment is attached at position 1; in that case the fragment is told to
			// show its notification state.
			mNotificationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle b = null;
					if (intent != null) {
						// Bundle coming from server
						b = intent.getBundleExtra("GCMNotificationBundle");
					}

                    Fragment activeFragment = null;
                    if (mPagerAdapter != null) {
                        activeFragment = mPagerAdapter.getRegisteredFragment(1);
                    }
					if (b != null && !b.isEmpty() && activeFragment != null
							&& activeFragment instanceof JalnoTixMainFragment) {
						((JalnoTixMainFragment) activeFragment).setNotification();
					}
				}
			};

            // Register for GCM Push Notification Broad Cast
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mNotificationReceiver,
					new IntentFilter("GCMNotification"));

            // The preferences come from a static field of MessageReceivingService. While it is
            // null the missed count stays 0 and the badge is left alone; otherwise the count is
            // read and 0 is passed to setBadge.
            savedValues = MessageReceivingService.savedValues;
            int numOfMissedMessages = 0;
            if (savedValues != null) {
                numOfMissedMessages = savedValues.getInt(this.numOfMissedMessages, 0);
                MessageReceivingService.setBadge(getBaseContext(), 0);
            }

            // If there are messages, avoid to show empty msg panel.
            if (!getMessage(numOfMissedMessages).equals("\n"))
            {
                // getMessage returns exactly "\n" when it found nothing, so the flag is set only
                // when cached lines or launch extras exist. Calling it with a count above 0 also
                // cancels the notification and clears the stored counters, so the cached lines are
                // used up here.
                ControlPanel.setHasNotification(true);
            }
		}
	}

    /**
     * Builds text from cached push lines when the missed count is positive, and otherwise from the
     * launching intent's extras written as key=value lines; one newline is always added. Example:
     * count 3 with 2 stored lines "a" and "b" gives "a\nb\n\n". A non-String extra comes out as
     * "key=null" because Bundle.getString returns null for other types.
     */
    private String getMessage(int numOfMissedMessages) {
        String message = "";

        String linesOfMessageCount = getString(R.string.lines_of_message_count);
        if(numOfMissedMessages>0)
        {
            // Show the messages as of way when message service is called
            for (int i = 0 ; i < savedValues.getInt(linesOfMessageCount, 0); i++)
            {
                // Lines are stored under MessageLine0 up to MessageLine(n-1), where n is the
                // stored line count.
                String line = savedValues.getString("MessageLine" + i, "");
                message += line + "\n";
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the posted notification whose id is the notification_number resource id.
            notificationManager.cancel(R.string.notification_number);

            // Zeroing the counters stops the same lines from being shown again on the next resume.
            clearMessage();
        }
        else {
            // No messages are cached, so read the extras of the launching intent.
            Intent messageIntent = getIntent();
            if (messageIntent != null) {
                Bundle extras = messageIntent.getExtras();
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    String messageContent = "";
                    for (String key : keys) {
                        messageContent += key + "=" + extras.getString(key) + "\n";
                    }

                    message += messageContent;
                }
            }
        }

        // Used for judge between messages and no messages.
        message += "\n";

        return message;
    }

    /**
     * Zeroes both the missed-message count and the stored line count. It assumes savedValues is
     * set, which holds because it is reached only when a positive count was read from it. commit
     * writes the change synchronously.
     */
    private void clearMessage() {
        String linesOfMessageCount = getString(R.string.lines_of_message_count);

        SharedPreferences.Editor editor = savedValues.edit();
        editor.putInt(this.numOfMissedMessages, 0);
        editor.putInt(linesOfMessageCount, 0);
        editor.commit();
    }

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

		// Turns off Flurry's own capture of uncaught exceptions for the session.
		FlurryAgent.setCaptureUncaughtExceptions(false);
	}

	@Override
	public void onStop() {
		super.onStop();

        inBackground = true;

        FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onDestroy() {
		// The location client is stopped before the activity is torn down, so its listener cannot
		// fire into a destroyed activity.
		stopBaiduLBS();
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        if (mViewPager != null) {
            // On the logout page back works as usual. On the main page it takes two presses within
            // 2000 ms: the first press only shows a toast and sets the flag.
            if (mViewPager.getCurrentItem() == 0) {
                super.onBackPressed();
            } else if (mViewPager.getCurrentItem() == 1) {
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                doubleBackToExitPressedOnce = true;
                ScopeUtils.toast(getResources().getString(R.string.main_press_back_twice_exit_msg), getBaseContext());

                // The Handler is created on the UI thread, so the reset runs there and does not
                // race the back-press check.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	public void onCheckTokenAsyncTaskFinished(Object result, Exception e) {
		// Once the token check finishes, the signed-in user is passed to the attached main
		// fragment; nothing happens if the page is detached or no user is known.
		super.onCheckTokenAsyncTaskFinished(result, e);

		Fragment activeFragment = null;
        if (mPagerAdapter != null) {
            activeFragment = mPagerAdapter.getRegisteredFragment(1);
        }

		if (activeFragment != null
				&& activeFragment instanceof JalnoTixMainFragment
				&& mCurrentUser != null) {
			((JalnoTixMainFragment) activeFragment).setCurrentUser(mCurrentUser);
		}
	}

	/**
	 * Returns false when there is no ConnectivityManager or no active network; otherwise it
	 * returns that network's connected state.
	 */
	public boolean isConnected() {
		boolean connected = false;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null)
				connected = networkInfo.isConnected();
		}
		return connected;
	}

	public boolean hasNetwork() {
		return isConnected();
	}

	public ImageLoader getImageLoader() {
        // Delegates to ScopeImageUtils on every call instead of caching a loader in this activity.
        return ScopeImageUtils.getImageLoader(getBaseContext());
	}

	public Adapter getImageAdapter() {
		return mImageAdapter;
	}

	public void setImageAdapter(Adapter imageAdapter) {
		mImageAdapter = imageAdapter;
	}

	/**
	 * Called from the logout page; it disconnects and replaces the whole task with the login
	 * screen.
	 */
	public void onLogoutClicked() {
		disconnectInternal();
	}

	/**
	 * Cancelling on the logout page returns to the main page.
	 */
	public void onCancelClicked() {
		if (mViewPager != null)
			mViewPager.setCurrentItem(1);
	}

    /**
     * With an expired location, a new Baidu fix is requested and the listener then loads the
     * features. Otherwise features are reloaded at once from the stored location with the
     * refreshing flag set. startBaiduLBS does nothing until initBaiduLBS has built the client.
     */
    @Override
    public void onRefresh() {
        if (mScopeUserSharedPreference != null) {
            if (mScopeUserSharedPreference.isLocationExpired()) {
                startBaiduLBS();
            } else {
                if (mPagerAdapter != null) {
                    Fragment activeFragment = mPagerAdapter.getRegisteredFragment(1);
                    // The cast relies on getItem always placing a JalnoTixMainFragment at
                    // position 1.
                    if (activeFragment != null && ScopeUserSharedPreference.getLocation() != null) {
                        ((JalnoTixMainFragment) activeFragment).getFeatures(ScopeUserSharedPreference.getLocation().getLongitude(), ScopeUserSharedPreference.getLocation().getLatitude(), true);
                    }
                }
            }
        }
    }

    /**
     * Starts locating once the main fragment has been created.
     */
    @Override
    public void onJalnoTixMainFragmentCreateCompleted() {

        // Start to get location.
        initBaiduLBS();
        // Location starts only after the fragment exists, so the listener's result always has a
        // page-1 fragment that can receive it.
        startBaiduLBS();
    }

    @Override
    public void onShoppingSelecter(int position) {

    }

    /**
     * Builds a fresh client and listener; any earlier client is stopped first so its listener is
     * unregistered before the fields are replaced. The 5000 ms scan span has no lasting effect
     * because the listener stops the client after the first callback.
     */
    private void initBaiduLBS() {
        LocationClientOption locOption = new LocationClientOption();
        locOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        locOption.setCoorType("bd09ll");//返回的定位结果是百度经纬度,默认值gcj02
        locOption.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms
        locOption.setIsNeedAddress(true);//返回的定位结果包含地址信息
        locOption.setNeedDeviceDirect(true);//返回的定位结果包含手机机头的方向

        stopBaiduLBS();
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.setLocOption(locOption);
        mLocationListener = new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                LatLng latLng = null;

                if (bdLocation != null) {
                    // The coordinates are cached in the fields as well as in the preferences;
                    // getFeaturesUsingCurrentLocation reads the fields.
                    mCurrentBaiduLocation = bdLocation;
                    lat = bdLocation.getLatitude();
                    lng = bdLocation.getLongitude();

                    latLng = new LatLng(
                            bdLocation.getLatitude(),
                            bdLocation.getLongitude());

                    if (mScopeUserSharedPreference != null) {
                        // The fix is saved with the current time and written out, so later calls
                        // to getLocation return it.
                        mScopeUserSharedPreference.setLocation(latLng, new Date());
                        mScopeUserSharedPreference.writeUserPreference();
                    }
                } else {
                    // Toast error for if get location failed
                    ScopeUtils.toast(getString(R.string.baidu_lbs_map_get_location_error), getBaseContext());
                }

                // Stopping here makes each start a one-shot request, whether the fix succeeded or
                // not.
                stopBaiduLBS();

                if (mPagerAdapter != null) {
                    Fragment activeFragment = mPagerAdapter.getRegisteredFragment(1);
                    if (activeFragment != null) {
                        // With a fix, the fragment gets the location and a feature request for it;
                        // without one, features are requested with null coordinates. Both keep the
                        // fragment's current refreshing state.
                        if (latLng != null) {
                            ((JalnoTixMainFragment) activeFragment).setLocation(bdLocation);
                            ((JalnoTixMainFragment) activeFragment).getFeatures(latLng.longitude, latLng.latitude, ((JalnoTixMainFragment) activeFragment).isRefreshing());
                        } else {
                            ((JalnoTixMainFragment) activeFragment).getFeatures(null, null, ((JalnoTixMainFragment) activeFragment).isRefreshing());
                        }
                    }
                }
            }
        };
    }

    /**
     * The listener is registered before start so the first callback is not missed.
     */
    private void startBaiduLBS() {
        if (mLocationClient != null) {
            mLocationClient.registerLocationListener(mLocationListener);
            mLocationClient.start();
        }
    }

    private void stopBaiduLBS() {
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
        }
    }

	@Override
	public PantoOperations getPantoOperations() {
		return pantoOperations;
	}

	public void setPantoOperations(PantoOperations pantoOperations) {
		this.pantoOperations = pantoOperations;
	}

	/**
	 * Opens the profile screen for the given user and image, with a slide-in transition.
	 */
	public void startMeActivity(long userId, String imagePath) {
		Intent meIntent = new Intent();
		meIntent.setClass(getBaseContext(), MeActivity.class);
		meIntent.putExtra("UserId", userId);
		meIntent.putExtra("MediaUrl", imagePath);
		startActivity(meIntent);
		overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
	}

	/**
	 * The item key is parsed as a long. Key "0" opens map search at the current location with a
	 * 1000 m radius, using the Baidu fix for users in China and mCurrentLocation otherwise; with
	 * no fix the coordinates are left out. Any other number, for example "42", opens
	 * ScopeMineActivity for scope 42 with request code 10. A key that is not a number throws
	 * NumberFormatException, which the empty catch swallows, so nothing opens.
	 */
	public void startScopeActivity(FeatureItem featureItem) {
		if (featureItem == null || featureItem.getKey() == null)
			return;

		Intent mScopeIntent = new Intent();
		try {
			long scopeId = Long.valueOf(featureItem.getKey());
			if (scopeId == 0) {
				mScopeIntent.setClass(getBaseContext(),
						MapSearchPhotoResultActivity.class);

                // judge user is china
                if (ScopeUserSharedPreference.isUserInChina()) {
                    // use current baidu location
                    if (mCurrentBaiduLocation != null) {
                        mScopeIntent.putExtra("Latitude",
                                mCurrentBaiduLocation.getLatitude());
                        mScopeIntent.putExtra("Longitude",
                                mCurrentBaiduLocation.getLongitude());
                    }
                } else {
                    // Default use current google location
                    if (mCurrentLocation != null) {
                        mScopeIntent.putExtra("Latitude",
                                mCurrentLocation.getLatitude());
                        mScopeIntent.putExtra("Longitude",
                                mCurrentLocation.getLongitude());
                    }
                }
                // Set default radius as 1 KM
                mScopeIntent.putExtra("Radius", 1000d);

				startActivity(mScopeIntent);
				overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);

			} else {
				Scope s = new Scope();
				s.setId(scopeId);
				s.setCaption(featureItem.getLabel());
				s.setCoverImage(featureItem.getImagePath());
				mScopeIntent.setClass(getBaseContext(), ScopeMineActivity.class);
				mScopeIntent.putExtra("Scope", s);
				mScopeIntent.putExtra("ScopeId", scopeId);
				mScopeIntent.putExtra("ScopeName",
						(featureItem.getLabel() == null) ? "" : featureItem
								.getLabel());
				// Started for a result with request code 10.
				startActivityForResult(mScopeIntent, 10);
				overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens the feature media screen with both the feature id and the item.
	 */
	public void startFeatureActivity(long featureId, FeatureItem fi) {
		Intent mFeatureIntent = new Intent();
		mFeatureIntent.setClass(getBaseContext(), ShowFeatureMediaActivity.class);
		mFeatureIntent.putExtra("FeatureId", featureId);
		mFeatureIntent.putExtra("FeatureItem", fi);
		startActivity(mFeatureIntent);
		overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
	}

    // region token
	private void baiduRegister(final String token) {
		// Sends the push token to the server on a background thread. An expired authorization
		// leads to one refresh-token login and one more try; if either fails, the session is
		// cleaned up. Other exceptions are ignored. The result is true whenever pantoOperations
		// exists, and with no onPostExecute it is thrown away.
		new AsyncTask<Object, Void, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				Boolean result = false;
				if (pantoOperations == null) {
					result = false;
				} else {
					try {
						pantoOperations.setRegistrationId(token);
					} catch (ExpiredAuthorizationException e) {
						if (loginWithRefreshToken()) {
							try {
								pantoOperations.setRegistrationId(token);
							} catch (Exception ex2) {
								cleanupConnection();
							}
						} else {
							cleanupConnection();
						}
					} catch (Exception e) {
					}
					result = true;
				}
				return result;
			}

		}.execute(null, null, null);
	}
	
	/**
	 * Errors from the server logout are swallowed so that disconnect and the login page always
	 * follow.
	 */
	private void cleanupConnection() {
		try {
			pantoOperations.logout();
		} catch (Throwable t) {
		}

		disconnect();

        showLoginPage();
	}

	/**
	 * The flags clear the task, so the login screen becomes its only activity. The
	 * BackwardTransition extra asks it for the reverse animation, matched here by
	 * backwardTransitionNormal.
	 */
	private void disconnectInternal() {
		disconnect();

		Intent mainIntent = new Intent(this, LoginFragmentActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("BackwardTransition", true);
		finish();
		startActivity(mainIntent);
		ScopeUtils.backwardTransitionNormal(this);
	}

    // endregion

    // region follow user
	@Override
	public void followUser(long userId) {
		// Each favorite and follow call does nothing while pat is null and otherwise passes this
		// activity as the callback; the finished callbacks below have empty bodies.
		if (pat != null)
			pat.followUser(this, userId);
	}

	@Override
	public void onFollowUserAsyncTaskFinished(Boolean result) {

	}

	@Override
	public void unfollowUser(long userId) {
		if (pat != null)
			pat.unfollowUser(this, userId);
	}

	@Override
	public void onUnfollowUserAsyncTaskFinished(Boolean result) {

	}

    // endregion

    // region add and remove scope

	@Override
	public void addFavoriteScope(long scopeId) {
		if (pat != null)
			pat.addFavoriteScope(this, scopeId);
	}

	@Override
	public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {

	}

	@Override
	public void removeFavoriteScope(long scopeId) {
		if (pat != null)
			pat.removeFavoriteScope(this, scopeId);
	}

	@Override
	public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {

	}

    // endregion

	private void switchFragment(int position) {
		// Switches pages by index: 0 is logout and 1 is main.
		if (mViewPager != null)
			mViewPager.setCurrentItem(position);
	}

    // region Baidu push notification


    /**
     * Registers the stored Baidu push token and starts the message receiving service.
     */
    private void startPushNotificationService() {
        // A missing or empty token skips all three steps: server registration, setting the
        // missed-message key and starting the receiving service.
        String token = ScopeBaiduPushMessageReceiver.readScopeBaiduPushToken(getApplicationContext());
        if (token != null && !token.isEmpty()) {
            // region register baidu notification for panto server
            baiduRegister(token);
            // endregion

            numOfMissedMessages = getString(R.string.num_of_missed_messages);
            startService(new Intent(this, MessageReceivingService.class));
        }
    }

    // endregion

    // region getters and setters


    public User getCurrentUser() {
		return mCurrentUser;
	}

    /**
     * Uses the coordinates cached by the last Baidu fix, not the stored preference, and always
     * asks for a refresh. The longitude goes first, as in the other getFeatures calls.
     */
    public void getFeaturesUsingCurrentLocation() {
        if (mPagerAdapter != null) {
            Fragment activeFragment = mPagerAdapter.getRegisteredFragment(1);
            if (activeFragment != null) {
                if (lat != null && lng != null)
                    ((JalnoTixMainFragment) activeFragment).getFeatures(lng, lat, true);
                else
                    ((JalnoTixMainFragment) activeFragment).getFeatures(null, null, true);
            }
        }
    }

    // endregion
}
