/*
 * Runs the login screen: a user who already has a stored connection goes straight to
 * TabMainActivity, and anyone else can sign in with phone and password, QQ, Weibo, WeChat through
 * Umeng, or Xiaomi OAuth. Password login runs FetchSecuredResourceTask, and on success
 * GetUserInfoTask loads the current user, saves it and opens TabMainActivity. QQ and Weibo sign in
 * inside their own activities and report back through onActivityResult, which records login_type
 * and then also runs GetUserInfoTask. Xiaomi login chains GetMiTokenTask into
 * CreateSocialMediaConnectionTask, which signs up with the token and stores the connection. The
 * login paths share mDialog as their progress dialog, which the finishing task or onStop
 * dismisses.
 */
package com.jalnotix.android.prepare.activity;

import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnotix.android.Exception.ScopeException;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.login.LoginForgotPasswordFragmentActivity;
import com.jalnotix.android.activity.login.LoginRegisterFragmentActivity;
import com.jalnotix.android.activity.login.QQLoginActivity;
import com.jalnotix.android.activity.login.WeiboLoginActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.SignupUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.oauth2.AccessGrant;

/**
 * Acts as the click listener for every login button, so onClick dispatches on the view id.
 */
public class VersionTwoLoginActivity extends AbstractAsyncFragmentActivity implements View.OnClickListener {
    // Xiaomi open platform app id (placeholder)
    private static final long XIAOMI_APP_ID = 0L;

    private RelativeLayout isPasswordShow;
    private ImageView passwordShow;
    private EditText mPhoneEt;
    private EditText mPwdEt;
    private UMShareAPI mAuthShareApi;
    /**
     * Request codes must stay distinct because onActivityResult switches on them after first
     * passing every result to the Umeng API.
     */
    private final int Request_Login_QQ = 100;
    private final int Request_Login_WB = 102;
    private final int Request_Login = 103;
    private final int Request_Login_Register = 104;
    private ProgressDialog mDialog;
    private Context mContext;
    /**
     * Both are set only when onCreate finds a primary connection; if that lookup throws they stay
     * null.
     */
    protected PantoAsyncTasks pat;
    protected PantoOperations pantoOperations;
    private ImageView passwordHolder;
    /**
     * Starts false, meaning the password field begins masked; the toggle listener flips it
     * together with the two icons.
     */
    private boolean passwordShowed = false;
    private ImageView mPhoneFlagView;
    private ImageView mPwdFlagView;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The inherited repository and factory are set before isConnected reads the repository,
        // and CreateSocialMediaConnectionTask later uses both to store a Xiaomi connection.
        connectionRepository = getApplicationContext().getConnectionRepository();
        connectionFactory = getApplicationContext().getPantoConnectionFactory();
        mContext = this;
        try{
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        }catch (Exception e){

        }
        // An existing connection skips the login UI entirely: scope extras are forwarded (scope_id
        // falls back to -1 when absent), and finish plus return run before setContentView, so no
        // views or Umeng API are set up.
        if (isConnected()) {
            UmengClickUtils.goMainActivity(this);
            Intent mJalnoTix = new Intent(this, TabMainActivity.class);
            mJalnoTix.putExtra("scope_id", getIntent().getLongExtra("scope_id", -1L));
            mJalnoTix.putExtra("scope_type", getIntent().getStringExtra("scope_type"));
            mJalnoTix.putExtra("scope_url", getIntent().getStringExtra("scope_url"));
            mJalnoTix.putExtra("jump", getIntent().getStringExtra("jump"));
            startActivity(mJalnoTix);
            finish();
            return;
        }
        setContentView(R.layout.activity_version_two_login);
        initLoginView();
        // Created after the layout so onActivityResult and the WeChat click can rely on it.
        mAuthShareApi = UMShareAPI.get(this);
    }

    private void initLoginView() {
        findViewById(R.id.iv_loginWx).setOnClickListener(this);
        findViewById(R.id.iv_loginQq).setOnClickListener(this);
        findViewById(R.id.iv_loginWb).setOnClickListener(this);
        findViewById(R.id.iv_loginMi).setOnClickListener(this);
        findViewById(R.id.tv_forgot).setOnClickListener(this);
        try {
            // The Xiaomi button is made visible only when the manifest meta-data UMENG_CHANNEL
            // equals "xiaomi"; any other channel keeps the layout's own visibility.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String appName = appInfo.metaData.getString("UMENG_CHANNEL");
            if(appName!=null&&("xiaomi").equals(appName)){
                findViewById(R.id.iv_loginMi).setVisibility(View.VISIBLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);

        mPhoneFlagView = (ImageView) findViewById(R.id.iv_phone_name);
        mPhoneEt = (EditText) findViewById(R.id.et_phone_name);
        mPhoneEt.setOnFocusChangeListener(mFocusChangeListener);

        mPwdFlagView = (ImageView) findViewById(R.id.iv_password);
        mPwdEt = (EditText) findViewById(R.id.et_password);
        mPwdEt.setOnFocusChangeListener(mFocusChangeListener);

        isPasswordShow =  (RelativeLayout) findViewById(R.id.rl_is_password_available);
        // The listener uses passwordShow and passwordHolder, which are assigned only below; this
        // works because a click can only arrive after initLoginView has returned.
        isPasswordShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the password is shown, pressing again masks it with
                // PasswordTransformationMethod and restores the holder icon; otherwise
                // HideReturnsTransformationMethod shows plain text and the show icon replaces the
                // holder.
                if(passwordShowed){
                    passwordHolder.setVisibility(View.VISIBLE);
                    passwordShow.setVisibility(View.GONE);
                    passwordShowed = false;
                    mPwdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    mPwdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordHolder.setVisibility(View.GONE);
                    passwordShow.setVisibility(View.VISIBLE);
                    passwordShowed = true;
                }
            }
        });

        passwordShow = (ImageView) findViewById(R.id.iv_password_show);
        passwordHolder = (ImageView) findViewById(R.id.iv_password_holder);
    }

    /**
     * A field initializer, so it exists before onCreate and initLoginView attaches it; it swaps
     * each field's leading icon between its select and normal drawable as focus moves.
     */
    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.et_phone_name:
                    mPhoneFlagView.setImageResource(hasFocus ? R.drawable.icon_input_phone_select : R.drawable.icon_input_phone_normal);
                    break;
                case R.id.et_password:
                    mPwdFlagView.setImageResource(hasFocus ? R.drawable.icon_input_lock_select : R.drawable.icon_input_lock_normal);
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The account is checked before the password, so at most one toast appears per
                // press.
                if (TextUtils.isEmpty(mPhoneEt.getText())) {
                    Toast.makeText(this, R.string.empty_account, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mPwdEt.getText())) {
                    Toast.makeText(this, R.string.empty_pwd, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is shown before the task starts so that the task's onPostExecute,
                    // or GetUserInfoTask after it, can dismiss it.
                    mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                    FetchSecuredResourceTask mFetchSecuredResourceTask = new FetchSecuredResourceTask();
                    // Text is read on the UI thread and passed as params[0] (phone) and params[1]
                    // (password).
                    mFetchSecuredResourceTask.execute(mPhoneEt.getText().toString(), mPwdEt.getText().toString());
                }
                break;
            case R.id.tv_forgot:
                startActivity(new Intent(this, LoginForgotPasswordFragmentActivity.class));
                break;
            case R.id.btn_register:
                // Started for a result because a RESULT_OK return from registration finishes this
                // screen.
                startActivityForResult(new Intent(this, LoginRegisterFragmentActivity.class), Request_Login_Register);
                break;
            case R.id.iv_loginWx:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                // The outcome of the WeChat authorization is delivered to mAuthListener.
                mAuthShareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, mAuthListener);
                break;
            case R.id.iv_loginWb:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                // The dialog shown here stays up until onStop runs or GetUserInfoTask finishes
                // after the result comes back.
                startActivityForResult(new Intent(this, WeiboLoginActivity.class), Request_Login_WB);
                break;
            case R.id.iv_loginQq:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                startActivityForResult(new Intent(this, QQLoginActivity.class), Request_Login_QQ);
                break;
            case R.id.iv_loginMi:
                // No dialog here; CreateSocialMediaConnectionTask shows one in onPreExecute once
                // the Xiaomi token has been fetched.
                new GetMiTokenTask().execute();
                break;
        }
    }

    /**
     * auth callback interface
     */
    private UMAuthListener mAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps a dialog from outliving the visible screen; tasks that finish
        // later call dismiss on it again.
        if (mDialog != null) mDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the Umeng API first so it can finish its own authorization
        // callbacks, whatever the request code.
        mAuthShareApi.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Request_Login_QQ:
                    // The child activity signals success with the value 0; a missing extra
                    // defaults to -1 and is treated as failure, so nothing further happens.
                    if (0 == data.getIntExtra("QQLoginActivitySuccessResult", -1)) {
                        // commit writes login_type synchronously before the user lookup starts.
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("login_type", ScopeConstants.Login_QQ).commit();
                        new GetUserInfoTask().execute();
                    }
                    break;
                case Request_Login_WB:
                    if (0 == data.getIntExtra("WeiboLoginActivitySuccessResult", -1)) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("login_type", ScopeConstants.Login_Sina).commit();
                        new GetUserInfoTask().execute();
                    }
                    break;
                // A successful login or registration in a child screen means this screen is no
                // longer needed.
                case Request_Login:
                    finish();
                    break;
                case Request_Login_Register:
                    finish();
                    break;
            }
        }
    }

    /**
     * Returns true only when the repository exists and holds a primary PantoOperations connection;
     * any exception during the lookup yields false.
     */
    private boolean isConnected() {
        boolean connected = false;
        try {
            if (connectionRepository != null
                    && connectionRepository.findPrimaryConnection(PantoOperations.class) != null) {
                connected = true;
            }
        } catch (Exception e) {

        }
        return connected;
    }

    /**
     * Exchanges phone and password for an access grant off the UI thread and reports whether the
     * connection was stored.
     */
    private class FetchSecuredResourceTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            // A null grant means the login failed, and the result stays false without calling
            // connectAndStoreToken.
            AccessGrant accessGrant = SignupUtil.login(getString(R.string.base_uri), params[0], params[1]);
            if (accessGrant != null) {
                result = connectAndStoreToken(accessGrant);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only an explicit true continues to the user lookup; anything else closes the dialog
            // and shows the login error.
            if (result != null && result.equals(true)) {
                GetUserInfoTask getUserInfoTask = new GetUserInfoTask();
                getUserInfoTask.execute();
            } else {
                if (mDialog != null) mDialog.dismiss();
                Toast.makeText(mContext, R.string.error_login, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches the current user over whichever primary connection is stored at run time, rather
     * than the pantoOperations field captured in onCreate, so a connection added after onCreate is
     * used.
     */
    public class GetUserInfoTask extends AsyncTask<Void, Void, User> {

        @Override
        protected User doInBackground(Void... params) {
            User currentUser = null;
            try {
                PantoOperations mPantoOperations = getApplicationContext()
                        .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
                // Any failure, including a missing connection, is printed and leaves the user
                // null.
                currentUser = mPantoOperations.currentUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return currentUser;
        }

        @Override
        protected void onPostExecute(User user) {
            // The dialog is closed first in every case; a null user leaves the screen open with no
            // message.
            if (mDialog != null) mDialog.dismiss();
            if (user != null) {
                Toast.makeText(mContext, R.string.success_login, Toast.LENGTH_SHORT).show();
                // The inherited preference holder is written only when it exists, and the user is
                // saved before navigating.
                if (mScopeUserSharedPreference != null) {
                    mScopeUserSharedPreference.setUser(user);
                    mScopeUserSharedPreference.writeUserPreference();
                }
                // Unlike the forward in onCreate, no scope extras are passed here.
                startActivity(new Intent(mContext, TabMainActivity.class));
                finish();
            }
        }
    }

    /********   Xiaomi  *********/

    private class GetMiTokenTask extends AsyncTask<Void, Void, SocialMediaAccount> {


        GetMiTokenTask() {
        }

        @Override
        protected SocialMediaAccount doInBackground(Void... params) {
            try {
                XiaomiOAuthFuture<XiaomiOAuthResults>future = new XiaomiOAuthorize()
                        .setAppId(XIAOMI_APP_ID)
                        .setRedirectUrl("http://www.redirect.example/")
                        .setScope(new int[]{3,1})
                        .startGetAccessToken(VersionTwoLoginActivity.this);
                // getResult waits for the authorization outcome, which is why this runs in
                // doInBackground rather than on the UI thread.
                XiaomiOAuthResults results = future.getResult();
                if(results.hasError()){
                    return null;
                }else{
                    // Both open-API calls use the same access token, MAC key and algorithm from
                    // the authorization result.
                    XiaomiOAuthFuture<String> future1 = new XiaomiOAuthorize()
                            .callOpenApi(VersionTwoLoginActivity.this,
                                    XIAOMI_APP_ID,
                                    "/user/openidV2",
                                    results.getAccessToken(),
                                    results.getMacKey(),
                                    results.getMacAlgorithm());
                    XiaomiOAuthFuture<String> future2 = new XiaomiOAuthorize()
                            .callOpenApi(VersionTwoLoginActivity.this,
                                    XIAOMI_APP_ID,
                                    "/user/profile",
                                    results.getAccessToken(),
                                    results.getMacKey(),
                                    results.getMacAlgorithm());
                    // openId is read from the response's data object, and the nickname from the
                    // miliaoNick field of the profile's data object; a missing key throws
                    // JSONException, which the generic catch turns into null.
                    String openid = new JSONObject(future1.getResult()).getJSONObject("data").getString("openId");
                    JSONObject nick = new JSONObject(future2.getResult());
                    String name = nick.getJSONObject("data").getString("miliaoNick");
                    // email stays null here and is passed to the sign-up call as is.
                    SocialMediaAccount account = new SocialMediaAccount();
                    account.token = results.getAccessToken();
                    account.expire = results.getExpiresIn();
                    account.name = name;
                    account.id = openid;
                    account.serviceProvider = ServiceProvider.XIAOMI;
                    return account;
                }
            } catch (IOException e) {
                return null;
            } catch (OperationCanceledException e) {
                return null;
            } catch (XMAuthericationException e) {
                return null;
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SocialMediaAccount response) {
            // A null response closes the dialog when one is set; in any other case the connection
            // task runs, and that task skips sign-up when its account is null.
            if (response == null && mDialog != null) {
                mDialog.dismiss();
            } else {
                startCreateSocialMediaConnectionAsyncTask(response);
            }
        }
    }


    private void startCreateSocialMediaConnectionAsyncTask(final SocialMediaAccount response) {
            CreateSocialMediaConnectionTask asyncTask = new CreateSocialMediaConnectionTask(response);
            asyncTask.execute();
    }

    /**
     * Signs up on the server with the social token, creates a connection from the returned grant
     * and stores it; it returns true only when the connection is added.
     */
    private class CreateSocialMediaConnectionTask extends AsyncTask<Void, Void, Boolean> {

        private SocialMediaAccount account;
        private Exception exception;

        CreateSocialMediaConnectionTask(SocialMediaAccount account) {
            this.account = account;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, replacing mDialog with this task's
            // dialog.
            mDialog = ProgressDialog.show(mContext, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            if (account != null) {
                String baseurl = getString(R.string.base_uri);

                try {
                    // Sends the nickname, email, provider, openId and token to the base URI; a
                    // ScopeException is printed and leads to a null result.
                    AccessGrant accessGrant = SignupUtil.signupUserWithToken(baseurl, account.name, account.email, account.serviceProvider, account.id, account.token);

                    if (accessGrant != null) {
                        Connection<PantoOperations> pantoConnection = null;
                        try {
                            // Failures while building the connection leave it null, so nothing is
                            // added to the repository.
                            pantoConnection = connectionFactory.createConnection(accessGrant);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            pantoConnection = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            pantoConnection = null;
                        }
                        if (pantoConnection != null) {
                            try {
                                // A DuplicateConnectionException falls through to the null return,
                                // so this sign-in is treated as failed and the screen stays open.
                                connectionRepository.addConnection(pantoConnection);
                                return true;
                            } catch (DuplicateConnectionException e) {
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (ScopeException e) {
                    e.printStackTrace();
                }
            }
            // null, not false, signals failure; onPostExecute treats null the same as false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismisses the dialog opened in onPreExecute, whatever the result.
            mDialog.dismiss();
            if (result != null && result) {
                // login_type is recorded as Xiaomi before opening the main screen and finishing
                // this one.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("login_type", ScopeConstants.Login_XiaoMi).commit();
                startActivity(new Intent(mContext, TabMainActivity.class));
                finish();
            }
        }
    }

    /**
     * Holds one social sign-in result; its private fields are read and written directly by the
     * enclosing activity's tasks, as nested classes allow.
     */
    private class SocialMediaAccount {
        private String name;
        private String email;
        private String id;
        private String token;
        private String phone;
        private ServiceProvider serviceProvider;
        private String secret;
        private String expire;
    }
}
