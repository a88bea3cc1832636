/*
 * Skips sign-in when a primary PantoOperations connection already exists, opening
 * JalnoTixMainFragmentActivity at once and finishing; otherwise it shows buttons that start one of
 * several login flows. Each flow that runs as a child activity is told apart by a request code,
 * and onActivityResult saves a login type for two of them before opening the main screen. A
 * progress dialog shown by onClick is dismissed in onStop, and every successful child result
 * finishes this activity.
 */
package com.jalnotix.android.prepare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.activity.login.LoginRegisterFragmentActivity;
import com.jalnotix.android.activity.login.QQLoginActivity;
import com.jalnotix.android.activity.login.WeiboLoginActivity;
import com.jalnotix.android.activity.main.JalnoTixMainFragmentActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.client.PantoConnectionFactory;
import com.jalnotix.client.PantoOperations;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;

public class VersionTwoLoginActivity extends AbstractAsyncFragmentActivity implements View.OnClickListener {

    protected PantoOperations pantoOperations;
    protected ConnectionRepository connectionRepository;
    protected PantoConnectionFactory connectionFactory;
    protected PantoAsyncTasks pat;

    /**
     * Request codes matched in onActivityResult; each must stay distinct so a result reaches the
     * right branch.
     */
    private final int Request_Login_QQ = 100;
    private final int Request_Login_WB = 102;
    private final int Request_Login = 103;
    private final int Request_Login_Register = 104;

    private UMShareAPI mAuthShareApi;
    /**
     * Set by the social-login branches of onClick and dismissed in onStop, so the dialog goes away
     * once this activity stops, for example when the launched login activity covers it.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionRepository = getApplicationContext().getConnectionRepository();
        connectionFactory = getApplicationContext().getPantoConnectionFactory();
        // Any exception while reading the primary connection is caught and ignored, leaving
        // pantoOperations and pat unset; isConnected then decides what to show.
        try {
            pantoOperations = getApplicationContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch(Exception e){}

        // When already connected, the layout and click listeners are never set up and
        // mAuthShareApi stays unset; the activity finishes straight after starting the main
        // screen.
        if (isConnected()) {
            UmengClickUtils.goMainActivity(this);
            startActivity(new Intent(this, JalnoTixMainFragmentActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_version_two_login);
            findViewById(R.id.iv_loginWx).setOnClickListener(this);
            findViewById(R.id.iv_loginQq).setOnClickListener(this);
            findViewById(R.id.iv_loginWb).setOnClickListener(this);
            findViewById(R.id.btn_login).setOnClickListener(this);
            findViewById(R.id.btn_register).setOnClickListener(this);
            mAuthShareApi = UMShareAPI.get( this );
        }
    }

    /**
     * Returns true only when the repository exists and holds a primary PantoOperations connection;
     * a null repository, a null lookup or any exception gives false.
     */
    private boolean isConnected() {
        boolean ret = false;
        try {
            if (connectionRepository == null) {
                ret = false;
            } else {
                Connection<PantoOperations> pantoConnection = connectionRepository.findPrimaryConnection(PantoOperations.class);
                if (pantoConnection != null) {
                    ret = true;
                }
            }
        } catch(Exception e){
            ret = false;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_loginWx:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                // Unlike the other social branches this one starts no child activity; the outcome
                // is reported to mAuthListener through mAuthShareApi.
                mAuthShareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, mAuthListener);
                break;
            case R.id.iv_loginWb:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                startActivityForResult(new Intent(this, WeiboLoginActivity.class), Request_Login_WB);
                break;
            case R.id.iv_loginQq:
                mDialog = ProgressDialog.show(this, "", getString(R.string.login_fragment_activity_login_progress_dialog_message));
                startActivityForResult(new Intent(this, QQLoginActivity.class), Request_Login_QQ);
                break;
            // Register and plain login show no dialog; their results are only used to finish this
            // activity.
            case R.id.btn_register:
                startActivityForResult(new Intent(this, LoginRegisterFragmentActivity.class), Request_Login_Register);
                break;
            case R.id.btn_login:
                startActivityForResult(new Intent(this, LoginFragmentActivity.class), Request_Login);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private UMAuthListener mAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {}

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {}

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {}
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the share API first, so the flow started by doOauthVerify can
        // receive its result whatever the request code.
        mAuthShareApi.onActivityResult( requestCode, resultCode, data);
        // Results other than RESULT_OK leave this activity open so another option can be picked.
        if (resultCode == RESULT_OK) {
            int type = -1;
            switch (requestCode) {
                case Request_Login_QQ:
                    // The child reports 0 on success; that becomes login type 3 here (or 2 for
                    // Request_Login_WB) and is committed under login_type before the main screen
                    // starts, so an extra of 0 stores 3 while -1 or a missing extra stores
                    // nothing.
                    type = data.getIntExtra("QQLoginActivitySuccessResult", -1);
                    if (type == 0) {
                        type = 3;
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(
                                "login_type", type).commit();
                        startActivity(new Intent(this, JalnoTixMainFragmentActivity.class));
                    }
                    break;
                case Request_Login_WB:
                    type = data.getIntExtra("WeiboLoginActivitySuccessResult", -1);
                    if (type == 0) {
                        type = 2;
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(
                                "login_type", type).commit();
                        startActivity(new Intent(this, JalnoTixMainFragmentActivity.class));
                    }
                    break;
                case Request_Login_Register:
                case Request_Login:
                    break;
            }
            // Reached for every RESULT_OK, including the register and login requests that store
            // nothing here.
            finish();
        }
    }

}
