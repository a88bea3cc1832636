/*
 * Shows a full-screen splash, fetches a JSON splash configuration off the main thread, then opens
 * VersionTwoLoginActivity. GetSplashInfoTask downloads the configuration, and onPostExecute picks
 * one of two paths. It either leaves after a fixed delay, or it shows the configured image and
 * starts a countdown that mCountDownTask drives through mHandler. Every path ends in
 * goLoginActivity, which forwards the scope values from the launching URI and, after a tap on the
 * jump view, the configured jump string.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.utils.ScopeImageUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * SplashActivity 闪屏页
 */
public class SplashActivity extends Activity implements View.OnClickListener{

    private ImageView mScopeConfigView;
    private TextView mCountDownView;
    private ImageLoader mImageLoader;
    private final int SplashTime = 1500;
    /**
     * Stays -1 when the launching URI has no scope_id, and that -1 is still forwarded to the login
     * screen.
     */
    private long scopeId = -1;
    private String scopeType;
    private String scopeUrl;
    private View mJumpView;
    private Handler mHandler = new Handler();
    private int mCountDownNum = 3;
    //sign 为签到
    private String mJumpString;
    /**
     * Set only by a tap on the jump view; goLoginActivity adds the jump extra only when this is
     * true.
     */
    private boolean isJumpClick = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_layout);
        mScopeConfigView = (ImageView) findViewById(R.id.iv_splash_config);
        mCountDownView = (TextView) findViewById(R.id.tv_countdown);
        mCountDownView.setOnClickListener(this);
        mJumpView = findViewById(R.id.view_jump);
        mJumpView.setOnClickListener(this);
        mImageLoader = ScopeImageUtils.getImageLoader(this);
        // Scope values come from the launching intent's data URI; a scope_id that is present but
        // not a valid long makes Long.parseLong throw.
        Uri mUri = getIntent().getData();
        if (mUri != null) {
            if (mUri.getQueryParameter("scope_id") != null) {
                scopeId = Long.parseLong(mUri.getQueryParameter("scope_id"));
            }
            scopeType = mUri.getQueryParameter("scope_type");
            scopeUrl = mUri.getQueryParameter("url");
        }
        new GetSplashInfoTask().execute();
    }
    private Runnable mCountDownTask = new Runnable() {

        @Override
        public void run() {
            // Each tick shows the image and the remaining count, then reposts itself one second
            // later. From the start value 3 the ticks show 3, 2 and 1, and the fourth run finds 0
            // and leaves, about 1500 + 3000 ms after the configuration arrived.
            if (mCountDownNum > 0) {
                mScopeConfigView.setVisibility(View.VISIBLE);
                mCountDownView.setVisibility(View.VISIBLE);
                if ("sign".equals(mJumpString)) {
                    mJumpView.setVisibility(View.VISIBLE);
                }
                mCountDownView.setText(String.format(getString(R.string.format_countdown),mCountDownNum));
                mCountDownNum--;
                mHandler.postDelayed(mCountDownTask, 1000);
            } else {
                goLoginActivity(0);
            }
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_countdown:
            mHandler.removeCallbacks(mCountDownTask);
            goLoginActivity(0);
            break;
        case R.id.view_jump:
            isJumpClick = true;
            mHandler.removeCallbacks(mCountDownTask);
            goLoginActivity(0);
            break;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Removing the pending tick keeps the countdown from opening the login screen after the
        // user has backed out.
        mHandler.removeCallbacks(mCountDownTask);
    }

    /**
     * 跳转到LoginActivity
     */
    private void goLoginActivity(int delayTime) {
        // Navigation is posted even when delayTime is 0, so it runs after the current click or
        // callback returns; finish() keeps back from returning to the splash.
        mHandler.postDelayed(new Runnable(){

            @Override
            public void run() {
                Intent mIntent = new Intent(SplashActivity.this, VersionTwoLoginActivity.class);
                mIntent.putExtra("scope_id", scopeId);
                mIntent.putExtra("scope_type", scopeType);
                mIntent.putExtra("scope_url", scopeUrl);
                if (isJumpClick && !TextUtils.isEmpty(mJumpString)) {
                    mIntent.putExtra("jump", mJumpString);
                }
                startActivity(mIntent);
                finish();
            }}
        , delayTime);    
    }

    private void goLoginActivityWithConfig(String url) {
        // A non-empty URL shows the image and starts the first countdown tick after SplashTime; an
        // empty one leaves after the same delay without showing anything.
        if (!TextUtils.isEmpty(url)) {
            mImageLoader.displayImage(url, mScopeConfigView);
            mHandler.postDelayed(mCountDownTask, SplashTime);
        } else {
            goLoginActivity(SplashTime); 
        }
    }

    /**
     * GetSplashInfoTask AsyncTask(放在子线程中进行网络请求)
     * 获取splash配置信息
     */
    private class GetSplashInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            StringBuffer sb = new StringBuffer();
            String s = null;
            HttpURLConnection mConnection = null;
            try {
                // The base URL comes from the jalnotix.backend system property with a fixed
                // default; lines are joined without separators, which JSON parsing does not need.
                URL mUrl = new URL(System.getProperty("jalnotix.backend", "http://download.example") + "/splashScreenConfig.json");
                mConnection = (HttpURLConnection)mUrl.openConnection();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                String line = null;
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
                buffer.close();
                s = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mConnection != null)
                    mConnection.disconnect();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread; a missing body, unparsable JSON, a missing valid or jump
            // key, or a false valid flag all fall back to leaving after SplashTime.
            if (TextUtils.isEmpty(s)) {
                goLoginActivity(SplashTime);
            } else {
                try {
                    JSONObject mInfoJson = new JSONObject(s);
                    boolean isValid = mInfoJson.getBoolean("valid");
                    // The jump string is stored before the valid check, but the jump view is only
                    // made visible during the countdown, which starts only on the valid path with
                    // a non-empty image URL.
                    mJumpString = mInfoJson.getString("jump");
                    if (isValid) {
                        goLoginActivityWithConfig(mInfoJson.getString("android_url"));
                    } else {
                        goLoginActivity(SplashTime); 
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    goLoginActivity(SplashTime);
                }               
            }
        }
    }
}
