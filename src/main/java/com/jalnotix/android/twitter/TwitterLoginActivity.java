/*
 * Runs a Twitter sign-in as soon as the screen opens and turns the resulting account into a stored
 * server connection. The login button's success callback copies the token, user name and id into
 * the shared mTWAccount, and CreateTwitterConnectionTask then signs up with the server, builds a
 * PantoOperations connection from the returned AccessGrant and adds it to the connection
 * repository. After the task, the activity either returns RESULT_OK with
 * TwitterLoginActivitySuccessResult set to 0 or goes back when an error was recorded. The static
 * inBackground flag, kept by onResume and onStop, decides whether that last step runs at all.
 */
package com.jalnotix.android.twitter;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncBaseActivity;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

public class TwitterLoginActivity extends AbstractAsyncBaseActivity {

    protected static final String TAG = TwitterLoginActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; it starts true and is false only between onResume
     * and onStop, which lets onPostExecute skip navigation while the screen is not visible.
     */
    public static Boolean inBackground = true;
    private TwitterLoginButton mTwitterLoginButton;
    private ConnectionRepository connectionRepository;
    /**
     * Set only after the connection is added; once true, later tasks on this instance skip signup
     * entirely.
     */
    private boolean isTwitterLoggedin = false;
    private Uri mShareUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = getIntent();
        // Only an ACTION_SEND intent with an image MIME type is inspected; the URI comes from
        // getData when present, otherwise from the first ClipData item, and stays null for any
        // other intent.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_SEND)
                && intent.getType() != null && intent.getType().startsWith("image/")) {
            if (intent.getData() != null) {
                mShareUri = intent.getData();
            } else {
                ClipData clipData = intent.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    mShareUri = item.getUri();
                }
            }
        }

        connectionRepository = getApplicationContext().getConnectionRepository();
        connectionFactory = getApplicationContext().getPantoConnectionFactory();

        setContentView(R.layout.twitter_login_activity_layout);

        mTwitterLoginButton = (TwitterLoginButton) findViewById(R.id.twitter_login_button);
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {

            @Override
            public void success(final com.twitter.sdk.android.core.Result<TwitterSession> result) {
                if (result != null) {
                    TwitterSession session = Twitter.getSessionManager().getActiveSession();
                    // The token and secret come from the session manager's active session, while
                    // the user name and id come from result.data.
                    TwitterAuthToken authToken = session.getAuthToken();
                    String token = authToken.token;
                    String secret = authToken.secret;
                    String name = result.data.getUserName();
                    // The numeric id becomes its decimal string, e.g. 12345 gives "12345"; email
                    // is left empty because none is read here.
                    String id = Long.valueOf(result.data.getId()).toString();
                    // mTWAccount is static, so the same object is reused across instances and its
                    // fields are overwritten on each successful login.
                    if (mTWAccount == null) {
                        mTWAccount = new TwitterScopeAccount();
                    }
                    mTWAccount.token = token;
                    mTWAccount.name = name;
                    mTWAccount.id = id;
                    mTWAccount.email = "";
                    startCreateTwitterConnectionAsyncTask(mTWAccount);
                }
            }

            @Override
            public void failure(TwitterException exception) {
                // A failed login leaves through onBackPressed, which also applies the backward
                // transition.
                onBackPressed();
            }
        });

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("JalnoTixPrefsFile", 0);
        AmazonSharedPreferencesWrapper.clearCredentials(preferences);

        // Starts the login immediately without a tap; the callback is registered above so the
        // result has somewhere to go.
        mTwitterLoginButton.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ScopeUtils.backwardTransitionNormal(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackPressed so the transition runs; returning true consumes
        // every key, including keys other than back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The button must receive this result so its Callback's success or failure is called.
        if (mTwitterLoginButton != null) {
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startCreateTwitterConnectionAsyncTask(TwitterScopeAccount twScopeAccount) {
        CreateTwitterConnectionTask asyncTask = new CreateTwitterConnectionTask(twScopeAccount);
        asyncTask.execute();
    }

    /**
     * Sets RESULT_OK with 0 under TwitterLoginActivitySuccessResult, finishes and suppresses the
     * exit animation; any exception is ignored.
     */
    private void startScope() {
        try {
            Intent _result = new Intent();
            _result.putExtra("TwitterLoginActivitySuccessResult", 0);
            setResult(RESULT_OK, _result);
            finish();
            ScopeUtils.noTransition(this);
        } catch (Exception e) {
        }
    }

    private class TwitterScopeAccount {
        private String token;
        private String name;
        private String id;
        private String email;
    }

    private static TwitterScopeAccount mTWAccount;

    /**
     * The exception field carries an error from doInBackground to onPostExecute, which decides
     * between startScope and going back.
     */
    private class CreateTwitterConnectionTask extends AsyncTask<Void, Void, Void> {

        private TwitterScopeAccount account;
        private Exception exception;

        CreateTwitterConnectionTask(TwitterScopeAccount twScopeAccount) {
            this.account = twScopeAccount;
        }

        @Override
        protected void onPreExecute() {
            try {
                showProgressDialog("Login to Scope ...");
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Skips signup when this instance already logged in or there is no account.
            // onPostExecute calls startScope only if no error was stored in exception.
            if (!isTwitterLoggedin
                    && account != null) {
                String baseurl = getString(R.string.base_uri);
                try {
                    // Signup sends the name, empty email, user id and token with
                    // ServiceProvider.TW; a ScopeException here is recorded below, while a null
                    // grant stores nothing and records no error.
                    AccessGrant accessGrant = SignupUtil.signupUserWithToken(baseurl, account.name, account.email,
                            ServiceProvider.TW, account.id, account.token);
                    if (accessGrant != null) {
                        Connection<PantoOperations> pantoConnection = null;
                        try {
                            // Both catch branches record the failure, so a connection that cannot
                            // be created sends the user back instead of returning a result.
                            pantoConnection = connectionFactory.createConnection(accessGrant);
                        } catch (RuntimeException re) {
                            exception = re;
                        } catch (Exception e) {
                            exception = e;
                        }

                        if (pantoConnection != null) {
                            try {
                                // A duplicate or any other failure while adding the connection is
                                // ignored: exception stays null, so onPostExecute still calls
                                // startScope, but isTwitterLoggedin stays false.
                                connectionRepository.addConnection(pantoConnection);
                                isTwitterLoggedin = true;
                            } catch (DuplicateConnectionException dce) {
                                //ignore
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    }
                } catch (ScopeException scopeEx) {
                    exception = scopeEx;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                dismissProgressDialog();
            } catch (Exception e) {
            }

            // When inBackground is true, neither startScope nor onBackPressed runs, so this task
            // sets no result and does not close the activity.
            if (!isActivityInBackground()) {
                if (exception != null) {
                    onBackPressed();
                } else {
                    startScope();
                }
            }
        }
    }

    /**
     * Terminates TW session
     */
    public static void twitterLogout(Context context) {
        // createInstance is called first, as CookieManager needs it on older platform versions;
        // then session cookies are removed and the active Twitter session is cleared before
        // Twitter.logOut.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        Twitter.getSessionManager().clearActiveSession();
        Twitter.logOut();
    }

    public static boolean isActivityInBackground() {
        return inBackground;
    }

    /**
     * Forwards a share intent to LoginFragmentActivity: the action is copied for ACTION_SEND, and
     * for image types also the type and the EXTRA_STREAM URI, set both as data and as the same
     * extra.
     */
    private void showMainLoginScreen() {
        Intent login_screen = new Intent(this, LoginFragmentActivity.class);
        Intent receivedIntent = getIntent();

        // For sharing
        String receivedAction = receivedIntent.getAction();
        String receivedType = receivedIntent.getType();

        if (receivedAction != null && receivedAction.equals(android.content.Intent.ACTION_SEND)) {
            // handle send action
            login_screen.setAction(receivedAction);
            if (receivedType != null && receivedType.startsWith("image/")) {
                // handle sending image
                login_screen.setType(receivedType);
                Uri receivedUri = (Uri) receivedIntent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                if (receivedUri != null) {
                    login_screen.setData(receivedUri);
                    login_screen.putExtra(Intent.EXTRA_STREAM, receivedUri);
                }
            }
        }
        // BackwardTransition is always set to true for the login screen, which is started after
        // this activity is finished.
        login_screen.putExtra("BackwardTransition", true);
        finish();
        startActivity(login_screen);
        ScopeUtils.backwardTransitionNormal(this);
    }
}
