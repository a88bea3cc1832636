/*
 * Runs the login screen: it reads the hosting activity's intent, clears stored credentials
 * whenever its view is built, and wires the email/password and social login controls.
 * Email/password login runs in FetchSecuredResourceTask, which calls SignupUtil.login off the UI
 * thread and gives any AccessGrant to the host activity to store. Twitter, Weibo and QQ logins
 * start separate activities, and WeChat goes through UMShareAPI OAuth. onActivityResult turns
 * their results into LoginMainFragmentListener calls. The host must implement that listener, as
 * onAttach checks, and the view fields bound in buttonlistener are read later by onResume,
 * hideKeyboard and the task.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncActivity;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.twitter.TwitterLoginActivity;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.SignupUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.oauth2.AccessGrant;

public class LoginMainFragment extends LoginFragment {

    protected static final String TAG = LoginMainFragment.class.getSimpleName();

    private LoginMainFragmentListener mCallback;
    /**
     * Data URI of the intent that launched the host activity; when present it is passed to the
     * Twitter, Weibo and QQ login activities as an image share stream.
     */
    private Uri mShareUri;
    private ImageView mBackground;
    private View mRootView;
    /**
     * Base context of the host activity, used to build launch intents, obtain UMShareAPI and show
     * toasts.
     */
    private Context mContext;

    private Button mLogin;
    private TextView mRegister;
    private Button mFacebookLogin;
    private TextView forgotPassword;
    private EditText email;
    private EditText password;

    private ImageView mLoginWeibo;
    private ImageView mLoginWechat;
    private ImageView mLoginQQ;

    private UMShareAPI mAuthShareApi;

    /**
     * Both stay null unless the host is a LoginFragmentActivity, in which case they come from its
     * application context.
     */
    private ConnectionRepository connectionRepository;
    private PantoConnectionFactory connectionFactory;

    private boolean mIsBackward;


    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface LoginMainFragmentListener extends FragmentAnimationListener {

        public void onLoginRegisterClicked();
        public void onLoginFacebookClicked();
        public void onLoginFacebookSuccess();
        public void onLoginTwitterClicked();
        public void onLoginTwitterSuccess();
        public void onLoginWeiboClicked();
        public void onLoginWechatClicked();
        public void onLoginQQClicked();
        public void onForgotPasswordClicked();
        public void onLoginSocialMediaSuccess(ServiceProvider sp);

    }

    /**
     * Bottom edge of the forgot-password view, recorded in onResume; 0 means not yet measured.
     */
    private int bottomY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate, before any view exists, because the click handlers and the login task
        // rely on this context.
        mContext = getActivity().getBaseContext();
        mAuthShareApi = UMShareAPI.get(mContext);

        Intent intent = getActivity().getIntent();
        if(intent != null) {
            // The URI may be null; the launch methods check it before forwarding it.
            mShareUri = intent.getData();

            // Missing extra defaults to false.
            mIsBackward = intent.getBooleanExtra("BackwardTransition", false);
        }

        if (getActivity() instanceof LoginFragmentActivity) {
            connectionRepository = ((LoginFragmentActivity) getActivity()).getApplicationContext().getConnectionRepository();
            connectionFactory = ((LoginFragmentActivity) getActivity()).getApplicationContext().getPantoConnectionFactory();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.login_main_fragment, container, false);

        mRootView = v.findViewById(R.id.fragment_root_view);

        // Clear shared prefs
        SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
        // Runs on every view creation, so credentials stored by AmazonSharedPreferencesWrapper in
        // the JalnoTixPrefsFile preferences are dropped each time the login screen is built,
        // including on return to it.
        AmazonSharedPreferencesWrapper.clearCredentials(sharedPreferences);

        // Must run here because onResume reads forgotPassword and hideKeyboard reads email, both
        // of which are bound only by init.
        init(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mCallback is set in onAttach, so this passes the root view and asks for the logo once
        // the fragment is attached.
        if (mCallback != null) {
            mCallback.onSetFragmentRootView(mRootView);
            mCallback.onShowLogo();
        }

        // Before layout getBottom can return 0, so the value is retried on each resume until a
        // positive bottom is seen, and after that the first positive value is kept.
        if(bottomY<=0){
            bottomY = forgotPassword.getBottom();
        }

        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            // Failing the cast throws at attach time with the activity's name, so a host without
            // the listener fails early rather than on a later click.
            mCallback = (LoginMainFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginMainFragmentListener");
        }
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public int getBottomHeight() {
        // Returns 0 before onCreateView has bound the view.
        return (forgotPassword != null ? forgotPassword.getBottom() : 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       // Hide the keyboard
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is non-null here because onCreateView has already returned the inflated view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);
        // Forwarded for every request code before the checks below, so UMShareAPI's own OAuth
        // flow, used for WeChat, receives its result.
        mAuthShareApi.onActivityResult(requestCode,resultCode,data);

        // The Twitter, Weibo and QQ request codes match the ones the launch methods below pass. A non-OK
        // result, or a success extra that is missing (default -1) or non-zero, falls through with
        // no callback. On RESULT_OK, data is dereferenced without a check.
        if (requestCode == ScopeConstants.FACEBOOK_LOGIN_ACTIVITY_REQUEST){
            if (resultCode==Activity.RESULT_OK){
                // Example: an extra of 0 reaches onLoginFacebookSuccess, while a result with no
                // such extra reads as -1 and ends with no callback.
                int result = data.getIntExtra("FacebookLoginActivitySuccessResult", -1);
                if(result == 0){
                    if (mCallback != null) {
                        mCallback.onLoginFacebookSuccess();
                    }
                    return;
                }
            }
        }else if(requestCode == ScopeConstants.TWITTER_LOGIN_ACTIVITY_REQUEST){
            if (resultCode==Activity.RESULT_OK){
                int result = data.getIntExtra("TwitterLoginActivitySuccessResult", -1);
                if(result == 0){
                    if (mCallback != null) {
                        mCallback.onLoginTwitterSuccess();
                    }
                    return;
                }

            }
        }else if(requestCode == ScopeConstants.WEIBO_LOGIN_ACTIVITY_REQUEST){
            if (resultCode==Activity.RESULT_OK){
                int result = data.getIntExtra("WeiboLoginActivitySuccessResult", -1);
                if(result == 0){
                    if (mCallback != null) {
                        mCallback.onLoginSocialMediaSuccess(ServiceProvider.WB);
                    }
                    return;
                }
            }
        }else if(requestCode == ScopeConstants.WECHAT_LOGIN_ACTIVITY_REQUEST){
            if (resultCode==Activity.RESULT_OK){
                int result = data.getIntExtra("WechatLoginActivitySuccessResult", -1);
                if(result == 0){
                    if (mCallback != null) {
                        mCallback.onLoginSocialMediaSuccess(ServiceProvider.WC);
                    }
                    return;
                }
            }
        }else if(requestCode == ScopeConstants.QQ_LOGIN_ACTIVITY_REQUEST){
            if (resultCode==Activity.RESULT_OK){
                int result = data.getIntExtra("QQLoginActivitySuccessResult", -1);
                if(result == 0) {
                    if (mCallback != null) {
                        mCallback.onLoginSocialMediaSuccess(ServiceProvider.QQ);
                    }
                    return;
                }
            }
        }else{
            // Any other request code is handled as a WeChat login result
            if (resultCode==Activity.RESULT_OK){
                int result = data.getIntExtra("WechatLoginActivitySuccessResult", -1);
                if(result == 0){
                    if (mCallback != null) {
                        mCallback.onLoginSocialMediaSuccess(ServiceProvider.WC);
                    }
                    return;
                }
            }
        }

    }


    private UMAuthListener mAuthListener = new UMAuthListener() {
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {


        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }
    };


    /**
     * Loads the HelveN.ttf asset once and applies it to the login, register and Facebook controls
     * before click handlers are attached.
     */
    private void init (View v){
        Button login = ((Button)v.findViewById(R.id.login));
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(),
                "HelveN.ttf");
        login.setTypeface(tf2);


        TextView reg = ((TextView)v.findViewById(R.id.register));
        reg.setTypeface(tf2);

        Button fblogin = ((Button)v.findViewById(R.id.facebook_login));
        fblogin.setTypeface(tf2);
        buttonlistener(v);
    }



    /**
     * Binds the view fields and sets each control's click handler; facebook_button and
     * mFacebookLogin look up the same facebook_login view.
     */
    public  void buttonlistener(View v){
        mLogin = (Button)v.findViewById(R.id.login);
        mRegister = (TextView)v.findViewById(R.id.register);
        Button facebook_button = (Button)v.findViewById(R.id.facebook_login);
        Button twitter_button = (Button)v.findViewById(R.id.twitter_login);
        mFacebookLogin = (Button)v.findViewById(R.id.facebook_login);
        forgotPassword = (TextView)v.findViewById(R.id.forgot_password);
        email = (EditText)v.findViewById(R.id.email);
        password = (EditText)v.findViewById(R.id.password);
        mLoginWeibo = (ImageView)v.findViewById(R.id.login_weibo);
        mLoginWechat = (ImageView) v.findViewById(R.id.login_wechat);
        mLoginQQ = (ImageView)v.findViewById(R.id.login_qq);


        v.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit control finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        mLogin.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Disabling the button stops a second login task from starting while one runs;
                // onPostExecute re-enables it only on failure.
                mLogin.setEnabled(false);
                new FetchSecuredResourceTask().execute();
            }

        });

        mRegister.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (mCallback != null) {
                    mCallback.onLoginRegisterClicked();
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onForgotPasswordClicked();
                }
            }
        });

        facebook_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }); 
        
        twitter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterAndroidAuthorization();
            }
        });

        mLoginWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiboAndroidAuthorization();
            }
        });
        mLoginWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatAndroidAuthorization();
            }
        });
        mLoginQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qqAndroidAuthorization();
            }
        });
        
    }

    private void twitterAndroidAuthorization(){
        Intent intent = new Intent();
        intent.setClass(mContext, TwitterLoginActivity.class);
        if (mShareUri !=null) {
            intent.setData(mShareUri);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, mShareUri);
            intent.setType("image/*");

        }
        // Started from the fragment itself, so the result comes back to this fragment's
        // onActivityResult with the Twitter request code.
        startActivityForResult(intent, ScopeConstants.TWITTER_LOGIN_ACTIVITY_REQUEST);
        ScopeUtils.forwardTransitionNormal(getActivity());
    }


    private void weiboAndroidAuthorization(){
        Intent intent = new Intent();
        intent.setClass(mContext, WeiboLoginActivity.class);
        if (mShareUri !=null) {
            intent.setData(mShareUri);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, mShareUri);
            intent.setType("image/*");

        }
        // Weibo and QQ are started through the activity rather than the fragment, so their results
        // arrive in the activity's onActivityResult. Their requests reach this fragment only
        // if the activity passes them on.
        getActivity().startActivityForResult(intent, ScopeConstants.WEIBO_LOGIN_ACTIVITY_REQUEST);
        ScopeUtils.forwardTransitionNormal(getActivity());
    }

    /**
     * No activity is started here: UMShareAPI runs the WeChat OAuth from the host activity and
     * reports to mAuthListener, using the result that onActivityResult forwards to it.
     */
    private void wechatAndroidAuthorization(){

        mAuthShareApi.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, mAuthListener);

    }

    private void qqAndroidAuthorization(){
        Intent intent = new Intent();
        intent.setClass(mContext, QQLoginActivity.class);
        if (mShareUri !=null) {
            intent.setData(mShareUri);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, mShareUri);
            intent.setType("image/*");

        }
        // Built the same way as the Weibo intent and likewise started from the activity.
        getActivity().startActivityForResult(intent, ScopeConstants.QQ_LOGIN_ACTIVITY_REQUEST);
        ScopeUtils.forwardTransitionNormal(getActivity());
    }

    public void enableBackgourndTint(boolean enable) {
        if (mBackground != null) {
            // A non-zero color filter tints the image when enabled, and 0 removes it; nothing
            // happens while mBackground is null.
            mBackground.setColorFilter(enable ? 0x40000000 : 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs email bound by init, since its window token identifies the window whose keyboard
        // is hidden.
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
    }

    /**
     * Runs one email/password login attempt: onPreExecute shows progress and captures input on the
     * UI thread, doInBackground does the network login and token storage, and onPostExecute
     * reports success or failure.
     */
    private class FetchSecuredResourceTask extends AsyncTask<Void, Void, Boolean> {


        private ProgressDialog progressDialog;
        private String usernameText;
        private String passwordText;

        @Override
        protected void onPreExecute() {

            // The progress dialog is shown only when the host implements AsyncActivity, and the
            // same check guards its dismissal.
            if(getActivity() != null && getActivity() instanceof AsyncActivity) {
                ((AsyncActivity) getActivity()).showProgressDialog(getString(R.string.login_fragment_activity_login_progress_dialog_message));
            }

            // Field text is copied here on the UI thread because doInBackground must not read
            // views from its worker thread.
            usernameText = email.getText().toString();
            passwordText = password.getText().toString();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // An empty username fails at once with no network call, while an empty password is
            // still sent to the server.
            if (usernameText == null || usernameText.isEmpty())
            {
                return false;
            }

            // Server base address comes from the base_uri string resource.
            String baseurl = getString(R.string.base_uri);
            AccessGrant accessGrant = SignupUtil.login(baseurl, usernameText, passwordText);
            if (accessGrant != null) {
                if (getActivity() != null) {
                    // Assumes the host is an AbstractAsyncFragmentActivity; the boolean from
                    // connectAndStoreToken becomes the task result, so a grant that cannot be
                    // stored still counts as a failed login.
                    return ((AbstractAsyncFragmentActivity) getActivity()).connectAndStoreToken(accessGrant);
                }else {
                    return false;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment was detached while the task ran, getActivity is null and every step
            // below is skipped, including dismissing the progress dialog.
            Activity activity = getActivity();
            if(activity != null) {
                // Only a non-null true counts as success, so false or null both take the error
                // path.
                if (result != null && result.equals(true)) {
                    if (mCallback != null) {
                        mCallback.onLogin();
                    }
                } else {
                    mLogin.setEnabled(true);
                    // Three error strings are wrapped in center and br tags and parsed with
                    // Html.fromHtml, and toString then drops the markup. For example, messages A,
                    // B and C become plain text A, B and C separated by line breaks in the toast.
                    ScopeUtils.toast(Html.fromHtml("<center>" + getResources().getString(R.string.login_activity_error_message1) + "</center>" + "<br><center>" + getResources().getString(R.string.login_activity_error_message2) + "</center>" + "<br><center>" + getResources().getString(R.string.login_activity_error_message3) + "</center>").toString(), mContext);
                }
                // Dismissed on both success and failure, as long as the fragment is still
                // attached.
                if (activity instanceof AsyncActivity) {
                    ((AsyncActivity) activity).dismissProgressDialog();
                }
            }
        }
    }


}
