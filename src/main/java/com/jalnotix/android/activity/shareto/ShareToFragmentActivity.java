/*
 * Hosts the upload-destination fragment for media shared in from another app. onCreate reads the
 * intent's extras and data URI to get a picture file name, scope and content type, and reads the
 * user id, location flag and last upload scope from preferences. If a file name results, it passes
 * these values to a SelectUploadDestinationFragment as arguments. A background task fetches the
 * current user and pushes it to that fragment, or opens the login page when none comes back. The
 * fragment calls back through the listener methods to share, upload or go back, and a local
 * broadcast receiver, registered only between onResume and onPause, flags incoming notifications.
 */
package com.jalnotix.android.activity.shareto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.feed.FeedNotificationFragmentActivity;
import com.jalnotix.android.camera.SelectUploadDestinationFragment;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.dialog.ShareDialog;
import com.jalnotix.android.object.ScopeShareContentType;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.object.SocialMediaShareParam;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;
import com.tencent.connect.dataprovider.CallbackManager;

import org.springframework.social.ExpiredAuthorizationException;

/**
 * Implements the fragment's listener so the fragment can call back into this activity for Twitter
 * sharing, finished uploads and back navigation.
 */
public class ShareToFragmentActivity extends AbstractAsyncFragmentActivity implements
		SelectUploadDestinationFragment.OnSelectUploadDestinationFragmentListener {

	private static final String TAG = ShareToFragmentActivity.class.getSimpleName();

	// notification var
	private BroadcastReceiver mNotificationReceiver;
	/**
	 * Static, so it is shared by every instance: onResume sets it false and onStop sets it true.
	 */
	public static Boolean inBackground = true;

	// image loader
	private ImageLoader mImageLoader;
	/**
	 * All three option sets cache on disk but not in memory and show transparent64 while loading,
	 * for empty URIs and on failure; they differ only in the displayer.
	 */
	private DisplayImageOptions mDisplayOptions;
	private DisplayImageOptions mDisplayOptionsShot;
	private DisplayImageOptions mDisplayOptionsShotBackground;

	private Bundle mSavedBundle;
	private TextView mScopeName;

	// user
	private User mUser;
	/**
	 * Starts from the "UserId" preference (default 0) and is replaced by the fetched user's id in
	 * saveUserInfo.
	 */
	private long mUserId;

	// location
	private Location mCurrentLocation;
	/**
	 * Passed to the fragment as the "Lat" and "Lng" arguments and returned by getLat/getLng;
	 * nothing in this class assigns them, so both stay 0.0.
	 */
	private double mLat;
	private double mLng;

	private Uri mShareUri;
	/**
	 * Derived from the data URI in onCreate; while it is null, addShareToFragment adds no
	 * fragment.
	 */
	private String mPictureFileName;
	private ScopeShareContentType mShareContentType;
	private String mShareContentUrl;
	private String mLocalMediaType;

	private Scope mScope = null;
	/**
	 * -1 means no scope; onCreate replaces it with the intent scope's id or with the
	 * "CameraLastUploadId" preference.
	 */
	private long mScopeId = -1L;
	private boolean mGPSEnabled = false;
	private boolean mStoreLocation = false;

	private boolean isForAvatar = false;
	private boolean isForScope = false;
	private boolean hasUploadedPhoto = false;

	private SelectUploadDestinationFragment shareToFragment;

	ShareDialog facebookShareDialog;
	CallbackManager facebookCallbackManager;

	/**
	 * Sets the same defaults as the field initializers; onCreate later overwrites the content type
	 * from the intent.
	 */
	public ShareToFragmentActivity() {
		super();
		mScope = null;
		mScopeId = -1L;
		mGPSEnabled = false;
		mStoreLocation = false;
		isForAvatar = false;
		isForScope = false;
		hasUploadedPhoto = false;

		mShareContentType = ScopeShareContentType.LOCAL_URI;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the fragment is added only on first creation; after recreation the fragment
		// manager restores the existing fragment instead.
		mSavedBundle = savedInstanceState;

		// disable the transition animation
		overridePendingTransition(0, 0);

		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

		// prepare image loader display setting
		mDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent64).showImageForEmptyUri(R.drawable.transparent64)
				.showImageOnFail(R.drawable.transparent64).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(100)).handler(new Handler()).build();
		// Rounded-corner displayers use a 30 dp radius here and a 40 dp radius for the background
		// variant, converted to pixels for this device.
		mDisplayOptionsShot = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent64).showImageForEmptyUri(R.drawable.transparent64)
				.showImageOnFail(R.drawable.transparent64).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(30, getBaseContext()))).handler(new Handler()).build();
		mDisplayOptionsShotBackground = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparent64).showImageForEmptyUri(R.drawable.transparent64)
				.showImageOnFail(R.drawable.transparent64).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(40, getBaseContext()))).handler(new Handler()).build();

		Intent intent = getIntent();
		// Passing the field as the default keeps false when the extra is absent.
		isForAvatar = intent.getBooleanExtra("TakePhotoForAvatar", isForAvatar);
		mScope = (Scope) intent.getSerializableExtra("Scope");
		mShareContentType = (ScopeShareContentType) intent.getSerializableExtra("ShareContentType");
		mShareContentUrl = intent.getStringExtra("ShareContentUrl");
		mLocalMediaType = intent.getStringExtra("ShareLocalMediaItemType");
		
		// A caller that omits the content type falls back to LOCAL_URI, so the switch below never
		// sees null.
		if (mShareContentType == null) {
			mShareContentType = ScopeShareContentType.LOCAL_URI;
		}
		
		if (mScope != null) {
			mScopeId = mScope.getId();
		}

		mShareUri = getIntent().getData();
		if (mShareUri != null) {
			// WEB passes the URI string through unchanged, LOCAL_ABSOLUTE_PATH takes its path.
			// LOCAL_URI resolves it to a file path, which can be null.
			switch (mShareContentType) {
				case WEB:
					mPictureFileName = mShareUri.toString();
					break;
				case LOCAL_ABSOLUTE_PATH:
					mPictureFileName = mShareUri.getPath();
					break;
				case LOCAL_URI:
					mPictureFileName = getFilePathFromUri(mShareUri);
					break;
			}
		}
		
		ScopeUserSharedPreference scopePreferences = getScopeUserSharedPreference();
		if (scopePreferences != null) {
			mUser = scopePreferences.getUser();
		}
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("JalnoTixPrefsFile", 0);
		if (prefs != null) {
			mUserId = prefs.getLong("UserId", 0);
			mStoreLocation = prefs.getBoolean("preference_location", false);
			// With no scope in the intent, the last camera upload scope is used, still -1 if none
			// was stored; isForScope is set only when the intent carried a scope.
			if (mScope == null) {
				mScopeId = prefs.getLong("CameraLastUploadId", mScopeId);
			}
			else {
				isForScope = true;
			}
		}

		// Must come before findViewById below, or the container lookup returns null and no
		// fragment is added.
		setContentView(R.layout.common_fragment_activity_layout);
		
		// Without network the user stays whatever the shared preference held, and the login page
		// is not shown.
		if (ScopeUtils.isNetworkAvailable(getBaseContext())) {
			getCurrentUser();
		}

		if (findViewById(R.id.common_fragment_container) != null) {
			if (mSavedBundle == null) {
				// initial static data fragment set-up by creating the fragment and add it to activity
				// the adding process is asynchronous, so anything that depends on the fragment being present
				// must be done in onActivityCreated() - guaranteed that the fragment is initialized
				addShareToFragment();

	            FlurryAgent.logEvent("Share media from other app");
			}
		}
	}

	/**
	 * Copies the current fields into arguments once, so later changes reach the fragment only
	 * through calls such as updateCurrentUser; the fragment is reused if it already exists.
	 */
	private void addShareToFragment() {
		if (mPictureFileName != null) {
			if (shareToFragment == null) 
				shareToFragment = new SelectUploadDestinationFragment();
			Bundle args = new Bundle();
			args.putString("PictureFileName", mPictureFileName);
			args.putSerializable("ShareContentType", mShareContentType);
			args.putString("ShareContentUrl", mShareContentUrl);
			args.putString("ShareLocalMediaItemType", mLocalMediaType);
			args.putLong("ScopeId", mScopeId);
			args.putDouble("Lat", mLat);
			args.putDouble("Lng", mLng);
			shareToFragment.setArguments(args);
			// The tag is how onActivityResult and the enable/disable helpers find this fragment
			// again.
			getSupportFragmentManager().beginTransaction().add(R.id.common_fragment_container, shareToFragment, SelectUploadDestinationFragment.TAG).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		inBackground = false;

		// A new receiver is made on every resume; onPause unregisters it and clears the field, so
		// registrations do not pile up.
		mNotificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getBundleExtra("GCMNotificationBundle");
				if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
					ControlPanel.setHasNotification(true);
				}
			}
		};
		// Any exception from registration is ignored, leaving notifications unflagged for this
		// resume.
		try {
			if (mNotificationReceiver != null) {
				LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("GCMNotification"));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mNotificationReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that case is ignored and the field keeps its value.
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
				mNotificationReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		inBackground = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results are forwarded to the tagged fragment as well, since it may have started the
		// activity that returned.
		Fragment shareSelectFragment = getSupportFragmentManager().findFragmentByTag(SelectUploadDestinationFragment.TAG);
		if (shareSelectFragment != null) {
			shareSelectFragment.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == 40 && resultCode == RESULT_OK) {
			int result = data.getIntExtra("InCameraSelectMediaResult", -1);
			if (result == 0) {
			}
		}
	}

	// ////////////////////////////// Interface OnSelectUploadDestinationFragmentListener /////////////////////////////////
	@Override
	public void onTwitterShare(SocialMediaShareParam param) {
		new TwitterTask().execute(param);
	}

	//////////////////////////////// Interface OnSelectUploadDestinationFragmentListener ///////////////////////////////
	@Override
	public void onUploadMedia(ScopeBase scope) {
		// The flag is set before finishing; here the feed is opened directly rather than through
		// onBackPressed.
		setHasUploadedPhoto(true);
		Intent intent = new Intent(getBaseContext(), FeedNotificationFragmentActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onBackFromShare(SelectUploadDestinationFragment.ActionType backActionType) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// With an empty back stack the activity closes, opening the feed first if an upload
		// happened; otherwise only the top fragment entry is popped.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count == 0) {
			if (hasUploadedPhoto) {
				Intent intent = new Intent(getBaseContext(), FeedNotificationFragmentActivity.class);
				startActivity(intent);
			}

			super.onBackPressed();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	// ///////////////////////////// Protected ////////////////////////////////
	protected void setScopeName(String sName) {
		if (mScopeName != null) {
			mScopeName.setText(sName);
		}
	}

	// ///////////////////////////// public /////////////////////////////////////
	public void setHasUploadedPhoto(Boolean upload) {
		// A null argument throws NullPointerException when unboxed to the boolean field.
		hasUploadedPhoto = upload;
	}

	public double getLat() {
		return mLat;
	}

	public double getLng() {
		return mLng;
	}

	public Location getLocation1() {
		return mCurrentLocation;
	}

	/**
	 * Each of these four helpers finds the fragment by tag and does nothing when it is absent or
	 * of another type.
	 */
	private void enableFacebookShareButton() {
		Fragment shareSelectFragment = getSupportFragmentManager().findFragmentByTag(SelectUploadDestinationFragment.TAG);
		if (shareSelectFragment != null && shareSelectFragment instanceof SelectUploadDestinationFragment) {
			((SelectUploadDestinationFragment) shareSelectFragment).enableFacebookShareButton();
		}
	}

	private void disableFacebookShareButton() {
		Fragment shareSelectFragment = getSupportFragmentManager().findFragmentByTag(SelectUploadDestinationFragment.TAG);
		if (shareSelectFragment != null && shareSelectFragment instanceof SelectUploadDestinationFragment) {
			((SelectUploadDestinationFragment) shareSelectFragment).disableFacebookShareButton();
		}
	}

	private void enableTwitterShareButton() {
		Fragment shareSelectFragment = getSupportFragmentManager().findFragmentByTag(SelectUploadDestinationFragment.TAG);
		if (shareSelectFragment != null && shareSelectFragment instanceof SelectUploadDestinationFragment) {
			((SelectUploadDestinationFragment) shareSelectFragment).enableTwitterShareButton();
		}
	}

	private void disableTwitterShareButton() {
		Fragment shareSelectFragment = getSupportFragmentManager().findFragmentByTag(SelectUploadDestinationFragment.TAG);
		if (shareSelectFragment != null && shareSelectFragment instanceof SelectUploadDestinationFragment) {
			((SelectUploadDestinationFragment) shareSelectFragment).disableTwitterShareButton();
		}
	}
	
	/**
	 * Reads the "_data" column of the first row. Returns null for a null URI, a null cursor, an
	 * empty result, a missing column or an IndexOutOfBoundsException.
	 */
	private String getFilePathFromUri(Uri uri) {
		if (uri != null) {
			Cursor cursor = null;
			try {
				String[] proj = { "_data" };
				cursor = getContentResolver().query(uri, proj, null, null, null);
				if (cursor == null) {
					return null;
				}

				// A missing "_data" column throws IllegalArgumentException, caught below and
				// turned into null.
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (!cursor.moveToFirst()) {
					return null;
				}
				return cursor.getString(column_index);
			}
			catch (IndexOutOfBoundsException e){
				return null;
			}
			catch (IllegalArgumentException e){
				return null;
			} finally {
				// Runs on every exit, including the early returns, so the cursor is closed once
				// opened.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
	
	private void getCurrentUser() {
		// From API 11 the default AsyncTask executor is serial; the thread pool lets this fetch
		// run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			new FetchCurrentUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	new FetchCurrentUserTask().execute();
        }
	}
	
	private class FetchCurrentUserTask extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected User doInBackground(Void... params) {
			User user = null;
			// When pantoOperations is null the task returns null, which leads to the login page.
			if (pantoOperations != null) {
				try {
					user = pantoOperations.currentUser();
				} catch (ExpiredAuthorizationException e) {
					if (loginWithRefreshToken()) {
						try {
							user = pantoOperations.currentUser();
						} catch (Exception e1) {
							logoutIgnoreException();
							disconnect();
						}
					}
					else {
						logoutIgnoreException();
						disconnect();
					}
				} catch (Exception e) {
				}
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			// A null user, for whatever reason, sends the user to the login page.
			if (user != null) {
				saveUserInfo(user);
			}
			else {
				showLoginPage();
			}
		}
	}
	
	private void saveUserInfo(User user) {
		mUser = user;
		mUserId = user.getId();

		if (getScopeUserSharedPreference() != null) {
			getScopeUserSharedPreference().setUser(user);
		}
		
		// shareToFragment is set only when addShareToFragment ran in this instance, so after
		// recreation the restored fragment is not updated here.
		if (shareToFragment != null) {
			shareToFragment.updateCurrentUser(user);
		}

	}

	class Media {
		public long id;
		public boolean video;
		public Uri uri;
		public long date;
		public int orientation;

		/**
		 * Plain value holder that copies each argument into its public field.
		 */
		Media(long id, boolean video, Uri uri, long date, int orientation) {
			this.id = id;
			this.video = video;
			this.uri = uri;
			this.date = date;
			this.orientation = orientation;
		}
	}

	private class TwitterTask extends AsyncTask<SocialMediaShareParam, Void, Boolean> {
		private String errorMessage = null;

		@Override
		protected void onPreExecute() {
			// The button stays disabled until onPostExecute re-enables it, which happens for
			// success and failure alike.
			disableTwitterShareButton();
			ScopeUtils.toast(getString(R.string.camera_fragment_activity_twitter_share_toast), getBaseContext());
		}

		@Override
		protected Boolean doInBackground(SocialMediaShareParam... params) {
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			String toastMessage;
			if (result) {
				toastMessage = "Twitter status updated";
			}
			else {
				// For example, errorMessage "timeout" gives "Failed update twitter status:
				// timeout"; a null errorMessage adds no suffix.
				toastMessage = "Failed update twitter status" + (errorMessage==null? "" : (": " + errorMessage));
			}
			ScopeUtils.toast(toastMessage, getBaseContext());

			enableTwitterShareButton();
		}

	}
	
	private boolean isContentFromWeb() {
		// True only for WEB content, where mPictureFileName holds the URI string rather than a
		// local path.
		return mShareContentType == ScopeShareContentType.WEB;
	}

}
