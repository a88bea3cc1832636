/*
 * Same session handling as AbstractAsyncBaseActivity, built on FragmentActivity. It binds the
 * Panto API client from the application's primary connection, shares the current user and the
 * preference singleton through static fields, and checks the token on each resume. onCreate loads
 * preferences first, then binds the client, applies the stored language and refreshes a missing or
 * expired country code. onCheckTokenAsyncTaskFinished ends the session or refreshes the cached
 * user, and onPause saves that user. The login, token and logout methods replace or remove the
 * connection and keep the refresh token in JalnoTixPrefsFile.
 */
package com.jalnotix.android.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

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

public abstract class AbstractAsyncFragmentActivity extends FragmentActivity implements AsyncActivity,
PantoCheckTokenAsyncTaskCallback {

    protected static final String TAG = AbstractAsyncFragmentActivity.class.getSimpleName();

    /**
     * Static fields belong to this class alone. Activities of this hierarchy share one cached user
     * and preference handle, separate from those of AbstractAsyncBaseActivity.
     */
    protected static User mCurrentUser;
    protected static ScopeUserSharedPreference mScopeUserSharedPreference;

    protected ProgressDialog progressDialog;

    private boolean destroyed = false;

    /**
     * Stays null until a primary connection exists; checkToken and getPantoAsyncTasks then give
     * nothing useful.
     */
    protected PantoAsyncTasks pat;

    protected PantoOperations pantoOperations;

    /**
     * Assigned here only by loginWithRefreshToken. connectAndStoreToken needs this field and
     * connectionRepository to be non-null, or it returns false without changes.
     */
    protected PantoConnectionFactory connectionFactory;

    protected ConnectionRepository connectionRepository;

    protected boolean mIsBackward = false;
    protected boolean mIsForward = false;

    /**
     * Unlike the plain-activity base, preferences are initialized before the intent extras are
     * read and before initServiceBinding. Either way, both are ready before onResume runs
     * checkToken.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(getBaseContext());
        }
        Intent i = getIntent();
        if (i != null) {
            mIsBackward = i.getBooleanExtra("BackwardTransition", false);
            mIsForward = i.getBooleanExtra("ForwardTransition", false);
        }
        initServiceBinding();
        ScopeLanguage.switchLanguage(getBaseContext(), mScopeUserSharedPreference.getLanguageType());
        // look up the current country code when missing or expired
        if (mScopeUserSharedPreference.getCurrentCountryCode() == null
                || mScopeUserSharedPreference.isCountryCodeExpired()) {
            new LocationUtil(getBaseContext(), new LocationUtil.GetAddressListener() {

                @Override
                public void onGetAddress(ScopeAddress address) {
                    if (address != null && address.getCountryCode() != null) {
                        postGetCountryCode(address.getCountryCode());
                    }
                }

            }, mScopeUserSharedPreference.getLanguageType());
        }
    };

    /**
     * checkToken starts only when pat was bound; its answer arrives in
     * onCheckTokenAsyncTaskFinished. The Umeng session here pairs with MobclickAgent.onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkToken();
        MobclickAgent.onResume(this);
    }

    /**
     * Writes preferences on every pause, adding the cached user first when one is set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentUser != null) {
            mScopeUserSharedPreference.setUser(mCurrentUser);
        }
        mScopeUserSharedPreference.writeUserPreference();
        MobclickAgent.onPause(this);
    }

    /**
     * The cast throws ClassCastException unless the app's Application class is MainApplication.
     */
    @Override
    public MainApplication getApplicationContext() {
        return (MainApplication) super.getApplicationContext();
    }

    /**
     * Dismisses the dialog before setting destroyed, whose guard would otherwise skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        destroyed = true;
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it counts back stack entries of
     * getFragmentManager(): with zero entries it falls back to the default back behavior, and with
     * one or more it pops a single entry and the activity stays.
     */
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * An ExpiredAuthorizationException or HttpClientErrorException forces logout and the login
     * screen. A User result is cached and, when preferences exist, saved. Any other outcome
     * rebuilds id, name and avatar from preferences if the stored id is above zero; for example,
     * id 0 leaves mCurrentUser untouched.
     */
    @Override
    public void onCheckTokenAsyncTaskFinished(Object result, Exception e) {
        // Got error checking token
        // need to relogin if token expired;
        if (e != null && (e instanceof ExpiredAuthorizationException || e instanceof HttpClientErrorException)) {
            // Runs before disconnect, while pantoOperations still belongs to the live session.
            logoutIgnoreException();
            disconnect();
            showLoginPage();
        } else if (result != null && (result instanceof User)) {
            mCurrentUser = (User) result;
            if (mScopeUserSharedPreference != null) {
                mScopeUserSharedPreference.setUser((User) result);
                mScopeUserSharedPreference.writeUserPreference();
            }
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
    
    /**
     * Looks up the primary connection once to test it and again to take its API. With no
     * connection, the fields keep their previous values; an exception is only printed.
     */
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
            e.printStackTrace();
        }
    }
    
    /**
     * Public, so code outside this hierarchy can reach the bound API; returns null before any
     * connection.
     */
    public PantoOperations getPantoOperations(){
        return pantoOperations;
        
        
    }
    
    public PantoAsyncTasks getPantoAsyncTasks(){
        return pat;
    }

    /**
     * Returns true only when the new connection is added, rebound and its tokens committed. The
     * connection is built before disconnect, so a createConnection failure keeps the old session.
     * A null connectionRepository, a DuplicateConnectionException or any other exception returns
     * false, and only the last two print a stack trace.
     */
    public boolean connectAndStoreToken(AccessGrant accessGrant) {
        boolean result = false;
        try {
            if (connectionFactory != null && accessGrant != null) {
                // Builds the new connection, then wipes the default shared preferences before
                // adding it. JalnoTixPrefsFile, which holds the token, is not touched.
                Connection<PantoOperations> connection = connectionFactory.createConnection(accessGrant);
                disconnect();
                if (connectionRepository != null && connection != null) {
                    connectionRepository.addConnection(connection);
                    initServiceBinding();
                    // Private mode file holding refresh_token and expires_in; disconnect does not
                    // clear it.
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
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * With no stored refresh token, it returns false at once. Otherwise it fetches the repository
     * and factory from the application, trades the token through SignupUtil and, on a grant, swaps
     * in the new connection and saves the rotated token.
     */
    public boolean loginWithRefreshToken() {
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
                    // A null refresh token here removes the key, so the following call finds
                    // nothing and returns false.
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
     * Clears the cached user, removes the primary connection, then wipes Amazon credentials and
     * the default shared preferences. Each step is wrapped separately, so one failure does not
     * stop the other.
     */
    public void disconnect() {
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
     * FLAG_ACTIVITY_CLEAR_TASK with FLAG_ACTIVITY_NEW_TASK makes the login screen the only
     * activity in a fresh task.
     */
    public void showLoginPage() {
        finish();
        Intent intent = new Intent(this, LoginFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public ScopeUserSharedPreference getScopeUserSharedPreference() {
        return mScopeUserSharedPreference;
    }

    /**
     * Passes the stored user id and this activity as the callback; silent while pat is null.
     */
    protected void checkToken() {
        if (pat != null) {
            pat.checkToken(this, getBaseContext(),
                    mScopeUserSharedPreference.getUserId());
        }
    }

    /**
     * Only a two-character code is stored, with the current Date, and written out; "CN" passes,
     * while null or "CHN" does not.
     */
    protected void postGetCountryCode(String address){
        if (address != null && address.length() == 2) {// Country Code, 2 char
            mScopeUserSharedPreference.setCurrentCountryCode(address, new Date());
            mScopeUserSharedPreference.writeUserCountryCode();
        }
    }
}
