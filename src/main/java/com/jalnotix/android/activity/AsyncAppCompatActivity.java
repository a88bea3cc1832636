/*
 * Base activity that gives each screen a tinted status bar, the shared user preferences, the
 * cached signed-in user and an API client taken from the application's primary connection.
 * onCreate loads preferences, binds the API through initServiceBinding and starts a country-code
 * lookup when the stored code is missing or expired. onResume starts a token check, and
 * onCheckTokenAsyncTaskFinished either refreshes the cached user or signs out and opens the login
 * screen. onPause writes the user back to preferences. The two login methods replace the primary
 * connection, rebind the API and store the refresh token in a separate preference file that
 * disconnect leaves alone.
 */
package com.jalnotix.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoCheckTokenAsyncTaskCallback;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.object.ScopeAddress;
import com.jalnotix.android.object.ScopeLanguage;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.LocationUtil;
import com.jalnotix.utils.SignupUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.springframework.social.ExpiredAuthorizationException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.HttpClientErrorException;

public abstract class AsyncAppCompatActivity extends AppCompatActivity implements
		AsyncActivity, PantoCheckTokenAsyncTaskCallback {

	protected final static String TAG = AsyncAppCompatActivity.class
			.getSimpleName();

	protected ProgressDialog progressDialog;
	private boolean destroyed = false;

	protected ConnectionRepository connectionRepository;
	protected PantoConnectionFactory connectionFactory;
	protected PantoOperations pantoOperations;
	protected PantoAsyncTasks pat;

	/**
	 * Static, so every activity of this type shares one preference object and one cached user.
	 */
	protected static ScopeUserSharedPreference mScopeUserSharedPreference;
	protected static User mCurrentUser;

	// backward transition
	protected boolean mIsBackward = false;
	// forward transition
	protected boolean mIsForward = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// System barcolorise
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// Draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Finally change the color
			window.setStatusBarColor(Color.parseColor("#333333"));
		} else {
			Window window = getWindow();
			// Translucent status bar
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// create our manager instance
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setTintColor(Color.parseColor("#555555"));
		}

		// init preferences manager
		mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
		// The preference object is a singleton, so only the first activity created initialises it.
		if (!ScopeUserSharedPreference.isInitialized()) {
			mScopeUserSharedPreference.init(getBaseContext());
		}
		if (mCurrentUser == null) {
			// the user that the sign-in stored, until this screen's token check reads it again
			mCurrentUser = mScopeUserSharedPreference.getUser();
		}

		// get forward/backward parameter from intent
		Intent intent = getIntent();
		// Both flags default to false when the extra is absent.
		if (intent != null) {
			mIsBackward = intent.getBooleanExtra(
					"BackwardTransition", false);
			mIsForward = intent.getBooleanExtra(
					"ForwardTransition", false);
		}

		// Runs before the token check in onResume, which does nothing unless this call managed to
		// create pat.
		initServiceBinding();

		// switch language
		ScopeLanguage.switchLanguage(getBaseContext(),
				mScopeUserSharedPreference.getLanguageType());

		// country code
		if (mScopeUserSharedPreference.getCurrentCountryCode() == null
				|| mScopeUserSharedPreference.isCountryCodeExpired()) {
			com.jalnotix.android.object.ScopeLanguageType currentLanguageType = mScopeUserSharedPreference
					.getLanguageType();
			new LocationUtil(getBaseContext(),
					new LocationUtil.GetAddressListener() {
						@Override
						public void onGetAddress(ScopeAddress address) {
							if (address != null
									&& address.getCountryCode() != null) {
								postGetCountryCode(address.getCountryCode());
							}
						}
					}, currentLanguageType);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// check token
		checkToken();

		// Analytics
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// write user sharedpreference
		if (mCurrentUser != null) {
			mScopeUserSharedPreference.setUser(mCurrentUser);
		}
		// Preferences are written even when no user is cached, so other pending preference values
		// are still flushed.
		mScopeUserSharedPreference.writeUserPreference();
		MobclickAgent.onPause(this);
	}

	@Override
	public MainApplication getApplicationContext() {
		return (MainApplication) super.getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		// Dismissing before destroyed is set lets dismissProgressDialog still act during teardown.
		dismissProgressDialog();
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onBackPressed() {
		if (!isFinishing()) {
			// Pops one fragment per back press and leaves the activity only once the platform back
			// stack is empty.
			int backStackCount = getFragmentManager().getBackStackEntryCount();
			if (backStackCount == 0) {
				super.onBackPressed();
			} else {
				getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onCheckTokenAsyncTaskFinished(Object result, Exception exception) {
		// An expired authorization or an HTTP client error ends the session: logout still uses the
		// old pantoOperations reference, disconnect then drops the connection and preferences, and
		// the login screen replaces the task.
		if (exception != null
				&& (exception instanceof ExpiredAuthorizationException || exception instanceof HttpClientErrorException)) {
			logoutIgnoreException();
			disconnect();
			showLoginPage();
			return;
		} else if (result != null && result instanceof User) {
			mCurrentUser = (User) result;
			// keep user preference data fresh
			if (mScopeUserSharedPreference != null) {
				// set current user's latest item data
				mScopeUserSharedPreference.setUser((User) result);
				// flush cached data to sharedpreferences
				mScopeUserSharedPreference.writeUserPreference();
			}
		} else if (mScopeUserSharedPreference != null) {
			// With no fresh user and no auth error, the cached user is rebuilt from the stored id,
			// name and avatar, but only when the stored id is positive.
			long userId = mScopeUserSharedPreference.getUserId();
			if (userId > 0) {
				if (mCurrentUser == null) {
					mCurrentUser = new User();
				}
				mCurrentUser.setId(userId);
				mCurrentUser.setUsername(mScopeUserSharedPreference
						.getUserName());
				mCurrentUser.setAvatar(mScopeUserSharedPreference
						.getUserAvatar());
			}
		}
	}

	@Override
	public void showLoadingProgressDialog() {
		showProgressDialog(getString(R.string.general_loading_message));
	}

	@Override
	public void showProgressDialog(CharSequence message) {
		// A single dialog is created once and reused, so later calls only replace its message and
		// show it again.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(message);
			progressDialog.show();
		} else {
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	@Override
	public void dismissProgressDialog() {
		if (progressDialog != null && !destroyed) {
			progressDialog.dismiss();
		}
	}

	protected void initServiceBinding() {
		initPantoOperation();
	}

	/**
	 * The same primary connection is looked up twice. When none exists, pantoOperations and pat
	 * keep whatever they held before, and any exception leaves them unchanged.
	 */
	private void initPantoOperation() {
		try {
			if (getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class) != null) {
				pantoOperations = getApplicationContext()
						.getConnectionRepository()
						.findPrimaryConnection(PantoOperations.class).getApi();

				pat = new PantoAsyncTasks(pantoOperations);
			}
		} catch (Exception e) {

		}
	}

	public PantoOperations getPantoOperations() {
		return pantoOperations;
	}

	public PantoAsyncTasks getPantoAsyncTasks() {
		return pat;
	}

	/**
	 * Needs connectionFactory and connectionRepository to be set first, which
	 * loginWithRefreshToken does. Returns true only when the new connection was added and the
	 * token stored; a duplicate connection or any other exception returns false.
	 */
	public boolean connectAndStoreToken(AccessGrant accessGrant) {
		boolean loginFreshToken = false;

		try {
			if (connectionFactory != null && accessGrant != null) {
				// Builds the new connection, then drops the old primary connection so only the new one remains.
				Connection<PantoOperations> connection = connectionFactory
						.createConnection(accessGrant);
				// disconnect clears mCurrentUser and the default preferences but not
				// "JalnoTixPrefsFile", so the token written below stays.
				disconnect();
				if (connectionRepository != null && connection != null) {
					connectionRepository.addConnection(connection);
					initServiceBinding();
					// get a reference to the application SharedPreferences
					// object so we have write access
					SharedPreferences settings = getSharedPreferences(
							"JalnoTixPrefsFile", 0);
					SharedPreferences.Editor editor = settings.edit();
					// set the shared preferences values
					editor.putString("refresh_token",
							accessGrant.getRefreshToken());
					editor.putLong("expires_in",
							accessGrant.getExpireTime());
					// commit back to shared preferences
					editor.commit();

					loginFreshToken = true;
				}
			}
		} catch (DuplicateConnectionException e) {
			/* already logged in */
		} catch (Exception e) {
			/* other unforseen exceptions */
		}

		return loginFreshToken;
	}

	/**
	 * Reads the refresh token from "JalnoTixPrefsFile", exchanges it for a new grant through
	 * SignupUtil on the calling thread, then swaps in the new connection exactly as
	 * connectAndStoreToken does. Returns false when no token is stored, the exchange yields no
	 * grant, or any step throws.
	 */
	public boolean loginWithRefreshToken() {
		boolean loginFreshToken = false;
		// use shared preferences to retrieve the refresh token
		SharedPreferences settings = getSharedPreferences("JalnoTixPrefsFile",
				0);
		String refreshToken = settings.getString("refresh_token", null);

		if (refreshToken != null) {
			// get a reference to the application connection repository
			connectionRepository = getApplicationContext()
					.getConnectionRepository();
			connectionFactory = getApplicationContext()
					.getPantoConnectionFactory();

			String baseuri = getString(R.string.base_uri);
			AccessGrant accessGrant = SignupUtil.loginWithRefreshToken(baseuri,
					refreshToken);
			if (accessGrant != null && connectionRepository != null
					&& connectionFactory != null) {
				try {
					Connection<PantoOperations> connection = connectionFactory
							.createConnection(accessGrant);
					disconnect();
					connectionRepository.addConnection(connection);
					initServiceBinding();
					// get a reference to the application SharedPreferences
					// object so we have write access
					SharedPreferences.Editor editor = settings.edit();
					// set the shared preferences values
					editor.putString("refresh_token",
							accessGrant.getRefreshToken());
					editor.putLong("expires_in",
							accessGrant.getExpireTime());
					// commit back to shared preferences
					editor.commit();
					loginFreshToken = true;
				} catch (Exception e) {/* else ignore */
				}
			}
		}

		return loginFreshToken;
	}

	protected void logoutIgnoreException() {
		try {
			// A null pantoOperations raises an exception here, which the catch below swallows.
			pantoOperations.logout();
		} catch (Exception e) { /* ignore */
		}
	}

	/**
	 * Clears the primary connection and the whole default preference file, including stored AWS
	 * credentials. The refresh token kept in "JalnoTixPrefsFile" is left in place.
	 */
	public void disconnect() {
		mCurrentUser = null; // onPause would otherwise store the signed-out user again
		try {
			Connection<PantoOperations> c = getApplicationContext()
					.getConnectionRepository().findPrimaryConnection(
							PantoOperations.class);
			if (c != null) {
				getApplicationContext().getConnectionRepository()
						.removeConnection(c.getKey());
			}
		} catch (Exception e) { /* ignore */
		}

		// clear shared preferences
		try {
			final SharedPreferences savedValues = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Clear stored AWS credentials
			AmazonSharedPreferencesWrapper.clearCredentials(savedValues);
			SharedPreferences.Editor editor = savedValues.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoginPage() {
		Intent i = new Intent(this, VersionTwoLoginActivity.class);
		// Clearing the task leaves the login screen as the only activity, and finish() closes this
		// one as well.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	public ScopeUserSharedPreference getScopeUserSharedPreference() {
		return mScopeUserSharedPreference;
	}

	protected void checkToken() {
		if (pat != null) {
			// Passes the stored user id; the result comes back through
			// onCheckTokenAsyncTaskFinished.
			pat.checkToken(this, getBaseContext(),
					mScopeUserSharedPreference.getUserId());
		}
	}

	protected void postGetCountryCode(String countryCode) {
		// Only two-character codes are stored, with the current date used to judge expiry later:
		// "DE" is saved, "DEU" is ignored.
		if (countryCode != null && countryCode.length() == 2) {
			mScopeUserSharedPreference.setCurrentCountryCode(countryCode,
					new Date());
			mScopeUserSharedPreference.writeUserCountryCode();
		}
	}
}
