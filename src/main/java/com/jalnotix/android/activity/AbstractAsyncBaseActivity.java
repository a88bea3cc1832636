/*
 * Base for plain Activity screens tied to a Panto API session. It builds the API client from the
 * application's primary connection, keeps the current user and the preference singleton in static
 * fields, and installs or removes that connection on login and logout. onCreate binds the client,
 * applies the stored language and refreshes a missing or expired country code. onResume asks pat
 * to check the token, and onCheckTokenAsyncTaskFinished either forces a new login or refreshes the
 * cached user, which onPause writes back. connectAndStoreToken and loginWithRefreshToken replace
 * the connection through disconnect and initServiceBinding, and they keep the refresh token in
 * JalnoTixPrefsFile.
 */
package com.jalnotix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoCheckTokenAsyncTaskCallback;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.object.ScopeAddress;
import com.jalnotix.android.object.ScopeLanguage;
import com.jalnotix.android.object.ScopeUserSharedPreference;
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

public abstract class AbstractAsyncBaseActivity extends Activity implements AsyncActivity, PantoCheckTokenAsyncTaskCallback {

    protected static final String TAG = AbstractAsyncBaseActivity.class.getSimpleName();

    /**
     * Static, so one user is shared by every live activity of this class and its subclasses and
     * outlives each instance. It is a different field from
     * AbstractAsyncFragmentActivity.mCurrentUser. disconnect sets it to null, and the token check
     * fills it again.
     */
    protected static User mCurrentUser;

    protected static ScopeUserSharedPreference mScopeUserSharedPreference;

    /**
     * Created only when a primary PantoOperations connection exists; while it is null, checkToken
     * does nothing.
     */
    protected PantoAsyncTasks pat;

    protected PantoOperations pantoOperations;

    /**
     * In this class only loginWithRefreshToken assigns this field and connectionRepository.
     * connectAndStoreToken returns false while either is null, so a subclass must set both before
     * calling it.
     */
    protected PantoConnectionFactory connectionFactory;

    protected ConnectionRepository connectionRepository;

    private ProgressDialog progressDialog;

    private boolean destroyed = false;

    protected boolean mIsBackward = false;
    protected boolean mIsForward = false;

    /**
     * The preference singleton is initialized only when isInitialized reports false, and it must
     * be ready before its language type and country code are read below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            mIsBackward = i.getBooleanExtra("BackwardTransition", false);
            mIsForward = i.getBooleanExtra("ForwardTransition", false);
        }
        initServiceBinding();

        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(getBaseContext());
        }
        ScopeLanguage.switchLanguage(getBaseContext(), mScopeUserSharedPreference.getLanguageType());
        // look up the current country code when missing or expired
        if (mScopeUserSharedPreference.getCurrentCountryCode() == null
                || mScopeUserSharedPreference.isCountryCodeExpired()) {
            // The address arrives later through the listener, and only a non-null country code is
            // passed on. postGetCountryCode then keeps it only if it has two characters.
            new LocationUtil(getBaseContext(), new LocationUtil.GetAddressListener() {

                @Override
                public void onGetAddress(ScopeAddress address) {
                    if (address != null && address.getCountryCode() != null) {
                        postGetCountryCode(address.getCountryCode());
                    }
                }

            }, mScopeUserSharedPreference.getLanguageType());
        }
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        checkToken();
    }

    /**
     * Copies the cached user into preferences and then writes them. After disconnect, mCurrentUser
     * is null, so only the preferences as they stand are written.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mCurrentUser != null) {
            mScopeUserSharedPreference.setUser(mCurrentUser);
        }
        mScopeUserSharedPreference.writeUserPreference();
    }

    /**
     * Narrows the return type; the app's Application class must be MainApplication, or this cast
     * throws ClassCastException.
     */
    @Override
    public MainApplication getApplicationContext() {
        return (MainApplication) super.getApplicationContext();
    }

    /**
     * dismissProgressDialog runs before destroyed is set, because once the flag is set its guard
     * would skip the open dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        destroyed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Has three outcomes. An ExpiredAuthorizationException or HttpClientErrorException ends the
     * session and opens the login screen. A User result becomes the cached user and is saved.
     * Anything else, including any other exception, rebuilds the cached user from preferences when
     * the stored id is above zero. Example: with a different exception, a null result and stored
     * id 42, the cached User gets id 42 plus the stored name and avatar.
     */
    @Override
    public void onCheckTokenAsyncTaskFinished(Object result, Exception e) {
        // Got error checking token
        // need to relogin if token expired;
        if (e != null && (e instanceof ExpiredAuthorizationException || e instanceof HttpClientErrorException)) {
            // Logout is tried first, while pantoOperations still belongs to the session that
            // disconnect is about to remove.
            logoutIgnoreException();
            disconnect();
            showLoginPage();
        } else if (result != null && (result instanceof User)) {
            mCurrentUser = (User) result;
            mScopeUserSharedPreference.setUser((User) result);
            mScopeUserSharedPreference.writeUserPreference();
        } else if (mScopeUserSharedPreference != null) {
            long userId = mScopeUserSharedPreference.getUserId();
            if (userId > 0) {
                if (mCurrentUser == null)
                    mCurrentUser = new User();
                mCurrentUser.setId(userId);
                mCurrentUser.setUsername(mScopeUserSharedPreference.getUserName());
                mCurrentUser.setAvatar(mScopeUserSharedPreference.getUserAvatar());
            }
        }

    }

    @Override
    public void showLoadingProgressDialog() {
        showProgressDialog(getString(R.string.general_loading_message));
    }

    @Override
    public void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        // Don't dismiss once the activity is destroyed
        if (progressDialog != null && !destroyed) {
            progressDialog.dismiss();
        }
    }

    protected void initServiceBinding() {
        initPantoOperation();
    }

    private void initPantoOperation() {
        try {
            Connection<PantoOperations> connectionPanto = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class);

            if (connectionPanto != null) {
                pantoOperations = getApplicationContext().getConnectionRepository()
                        .findPrimaryConnection(PantoOperations.class).getApi();
                pat = new PantoAsyncTasks(pantoOperations);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true only after the new connection is added and its tokens are committed.
     * createConnection runs before disconnect, so if it throws, the old session stays in place. If
     * connectionRepository is null, the old session has already been removed and the method
     * returns false. A DuplicateConnectionException or any other failure also yields false.
     */
    protected boolean connectAndStoreToken(AccessGrant accessGrant) {
        boolean result = false;
        try {
            if (connectionFactory != null && accessGrant != null) {
                // Builds the new connection, then disconnects so it replaces the old one. This
                // also wipes the default shared preferences, but not JalnoTixPrefsFile.
                Connection<PantoOperations> connection = connectionFactory.createConnection(accessGrant);
                disconnect();
                if (connectionRepository != null && connection != null) {
                    connectionRepository.addConnection(connection);
                    initServiceBinding();
                    // Mode 0 is Context.MODE_PRIVATE. loginWithRefreshToken reads refresh_token
                    // back from this file.
                    SharedPreferences mSharedPreferenceForToken = getSharedPreferences("JalnoTixPrefsFile", 0);
                    SharedPreferences.Editor editor = mSharedPreferenceForToken.edit();

                    editor.putString("refresh_token",
                            accessGrant.getRefreshToken());
                    editor.putLong("expires_in", accessGrant.getExpireTime());
                    editor.commit();
                    result = true;
                }
            }
        } catch (DuplicateConnectionException ex) {
            // already logged in
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns false without touching the session when no refresh token is stored. Otherwise it
     * loads the repository and factory from the application and asks SignupUtil for a new grant.
     * If one comes back, it replaces the connection as connectAndStoreToken does and stores the
     * new refresh token over the old one.
     */
    protected boolean loginWithRefreshToken() {
        boolean result = false;
        SharedPreferences mSharedPreferenceForRefreshToken = getSharedPreferences("JalnoTixPrefsFile", 0);
        String refreshToken = mSharedPreferenceForRefreshToken.getString("refresh_token",
                null);
        if (refreshToken != null) {
            connectionRepository = getApplicationContext().getConnectionRepository();
            connectionFactory = getApplicationContext().getPantoConnectionFactory();
            String baseurl = getString(R.string.base_uri);
            AccessGrant accessGrant = SignupUtil.loginWithRefreshToken(baseurl, refreshToken);
            if (accessGrant != null && connectionRepository != null && connectionFactory != null) {
                try {
                    Connection<PantoOperations> connection = connectionFactory.createConnection(accessGrant);
                    disconnect();
                    connectionRepository.addConnection(connection);
                    initServiceBinding();
                    SharedPreferences.Editor editor = mSharedPreferenceForRefreshToken.edit();
                    // SharedPreferences treats putString with null as a removal, so a grant
                    // without a refresh token makes the next call return false.
                    editor.putString("refresh_token", accessGrant.getRefreshToken());
                    editor.putLong("expires_in", accessGrant.getExpireTime());
                    editor.commit();
                    result = true;
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    protected void logoutIgnoreException() {
        try {
            pantoOperations.logout();
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the primary connection by its key, then clears Amazon credentials and every key in
     * the default shared preferences. Each step has its own try, so a failure in the first still
     * lets the second run.
     */
    protected void disconnect() {
        mCurrentUser = null; // onPause would otherwise store the signed-out user again
        try {
            Connection<PantoOperations> connection = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class);
            if (connection != null) {
                getApplicationContext()
                .getConnectionRepository()
                .removeConnection(connection.getKey());
            }
        } catch (Exception ex) {
        }
        try {

            SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
            AmazonSharedPreferencesWrapper.clearCredentials(savedValues);
            SharedPreferences.Editor editor = savedValues.edit();

            editor.clear();
            editor.commit();

        } catch (Exception ex) {
        }
    }

    /**
     * The flags start LoginFragmentActivity as the root of a fresh task and clear the current one,
     * so back from the login screen cannot return to earlier screens.
     */
    protected void showLoginPage() {
        this.finish();
        Intent intent = new Intent(this, LoginFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }

    public ScopeUserSharedPreference getScopeUserSharedPreference() {
        return mScopeUserSharedPreference;
    }

    protected void checkToken() {
        if (pat != null) {
            pat.checkToken(this, getBaseContext(),
                    mScopeUserSharedPreference.getUserId());
        }
    }

    /**
     * Keeps only a two-character value, stamped with the current Date. For example, "CN" is saved
     * and written, while "CHN" is ignored.
     */
    protected void postGetCountryCode(String address){
        if (address != null && address.length() == 2) {// Country Code, 2 char
            mScopeUserSharedPreference.setCurrentCountryCode(address, new Date());
            mScopeUserSharedPreference.writeUserCountryCode();
        }
    }

}
