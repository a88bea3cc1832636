/*
 * Base IntentService that connects to the Panto API and checks the user's token on creation.
 * onCreate initialises shared preferences, builds the API and async-task helpers from the app's
 * primary connection, then starts a token check whose callback either sets mCurrentUser or logs
 * out. Subclasses rely on that callback for the current user and on pat, which stays null when no
 * primary connection exists. It also offers refresh-token login and a disconnect that drops the
 * connection and clears the default preferences.
 */
package com.jalnotix.android.service;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoCheckTokenAsyncTaskCallback;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.SignupUtil;

import org.springframework.social.ExpiredAuthorizationException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.HttpClientErrorException;

public abstract class PantoService extends IntentService implements PantoCheckTokenAsyncTaskCallback {

	public static final String TAG = PantoService.class.getSimpleName();

	/**
	 * Static, so every service instance shares one preference object.
	 */
	protected static ScopeUserSharedPreference mScopeUserSharedPreference;

	protected PantoOperations pantoOperations;
	protected PantoAsyncTasks pat;

	protected ConnectionRepository connectionRepository;
	protected PantoConnectionFactory connectionFactory;

	protected User mCurrentUser;

	public PantoService() {
		super("PantoService");
	}

	public PantoService(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
		if (!ScopeUserSharedPreference.isInitialized()) {
			mScopeUserSharedPreference.init(getBaseContext());
		}

		// Binding must come first, because checkToken does nothing while pat is null.
		initServiceBinding();
		checkToken();
	}

	@Override
	public void onCheckTokenAsyncTaskFinished(Object result, Exception error) {
		// An expired authorization or an HTTP client error means the token was rejected, so the
		// server session is ended and local credentials are removed.
		if (error != null
				&& (error instanceof ExpiredAuthorizationException || error instanceof HttpClientErrorException)) {
			// token is no longer valid, log out
			logoutIgnoreException();
			disconnect();
		} else if (result != null && result instanceof User) {
			mCurrentUser = (User) result;
			mScopeUserSharedPreference.setUser((User) result);
		} else {
			// With no usable result, falls back to the stored profile: a stored id of 42 yields a
			// User with id 42 and the stored name and avatar, while an id of zero or less leaves
			// mCurrentUser unchanged, possibly null.
			if (mScopeUserSharedPreference != null) {
				long myUserId = mScopeUserSharedPreference.getUserId();
				if (myUserId > 0) {
					if (mCurrentUser == null)
						mCurrentUser = new User();
					mCurrentUser.setId(myUserId);
					mCurrentUser.setUsername(mScopeUserSharedPreference.getUserName());
					mCurrentUser.setAvatar(mScopeUserSharedPreference.getUserAvatar());
				}
			}
		}
	}

	protected void initServiceBinding() {
		initPantoOperation();
	}

	private void initPantoOperation() {
		// Any exception is caught and leaves pantoOperations and pat as they were.
		try {
			if (getApplicationContext().getConnectionRepository().findPrimaryConnection(
					PantoOperations.class) != null) {
				pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(
						PantoOperations.class).getApi();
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
	 * Returns true only when a stored refresh token is exchanged for an access grant, the
	 * connection is replaced and the new token and expiry are saved; otherwise it returns false.
	 */
	public boolean loginWithRefreshToken() {
		boolean hasValidRefreshToken = false;
		SharedPreferences sharedPref = this.getSharedPreferences("JalnoTixPrefsFile",
				Context.MODE_PRIVATE);

		String mRefreshToken = sharedPref.getString("refresh_token", null);
		if (mRefreshToken != null) {
			connectionRepository = getApplicationContext().getConnectionRepository();
			connectionFactory = getApplicationContext().getPantoConnectionFactory();
			String serviceUrl = getString(R.string.base_uri);

			AccessGrant mAccessGrant = SignupUtil.loginWithRefreshToken(serviceUrl, mRefreshToken);
			if (mAccessGrant != null && connectionRepository != null && connectionFactory != null) {
				try {
					Connection<PantoOperations> pantoConnection = connectionFactory
							.createConnection(mAccessGrant);

					// Runs before addConnection so the removal targets the old primary connection;
					// it also clears the default preferences, while JalnoTixPrefsFile keeps the
					// refresh token.
					disconnect();

					connectionRepository.addConnection(pantoConnection);
					initServiceBinding();

					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("refresh_token", mAccessGrant.getRefreshToken());
					editor.putLong("expires_in", mAccessGrant.getExpireTime());
					editor.commit();
					hasValidRefreshToken = true;
				} catch (Exception e) {
				}
			}
		}

		return hasValidRefreshToken;
	}

	/**
	 * Errors from the logout call are caught, including one raised when pantoOperations is null.
	 */
	protected void logoutIgnoreException() {
		try {
			pantoOperations.logout();
		} catch (Exception e) {
		}
	}

	public void disconnect() {
		// The two try blocks are separate, so preferences are still cleared if removing the
		// connection fails.
		try {
			Connection<PantoOperations> keyConnection = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class);
			if (keyConnection != null) {
				getApplicationContext().getConnectionRepository().removeConnection(keyConnection.getKey());
			}
		} catch (Exception e) {
		}

		// Clear all shared preference
		try {
			// Only the default preferences are cleared. JalnoTixPrefsFile is not touched.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			AmazonSharedPreferencesWrapper.clearCredentials(settings);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
		} catch (Exception e) {
		}
	}

	public ScopeUserSharedPreference getScopeUserSharedPreference() {
		return mScopeUserSharedPreference;
	}

	/**
	 * Returns the MainApplication singleton so callers can reach its connection repository and
	 * connection factory.
	 */
	@Override
	public MainApplication getApplicationContext() {
		return MainApplication.getContext();
	}

	protected void checkToken() {
		if (pat != null) {
			pat.checkToken(this, getBaseContext(), mScopeUserSharedPreference.getUserId());
		}
	}
}
