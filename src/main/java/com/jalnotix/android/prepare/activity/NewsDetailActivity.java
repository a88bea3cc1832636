/*
 * Shows one news item by id. onCreate reads "newsId", builds the views and starts a background
 * fetch, and the result fills the caption and content and reveals the link view when a link
 * exists. Tapping the link hides the text panel and loads the link in an embedded WebView whose
 * user agent carries the app version and user info. Its WebView client keeps navigation inside the
 * view and gives that agent only to pages on the link's host. Without a valid id nothing is set up
 * or fetched.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.NewsInfo;

import org.json.JSONObject;

/**
 * 动态和消息详情
 */

public class NewsDetailActivity extends Activity implements View.OnClickListener {

    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mLinkTv;
    private long newsId;

    private PantoOperations pantoOperations;
    private NewsInfo mNewsInfo;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private View textContainer;
    private View webContainer;
    /**
     * Extended user agent; it stays null if building it failed, and setting a null agent makes the
     * WebView fall back to its default.
     */
    private String mInfoAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail_layout);

        // If the lookup throws, pantoOperations stays null; the detail request then fails inside
        // the task's try block and nothing is shown.
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 marks a missing extra, and the screen then stays on its bare layout.
        newsId = getIntent().getLongExtra("newsId", -1);
        if(newsId != -1){
            initView();
            new GetDetailTask().execute();
        }
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.tv_caption);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mContentTv = (TextView) findViewById(R.id.tv_content);
        mLinkTv = (TextView) findViewById(R.id.tv_link);
        mLinkTv.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

        textContainer = findViewById(R.id.sv_detail);
        webContainer = findViewById(R.id.ll_web);
        initWebView();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.wv_show);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        // With caching off, every page is fetched from the network, and file URLs get no
        // cross-origin access.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            // The app version and a JSON object with the user id and name are appended to the user
            // agent so pages on the news link's host can identify the user. Any failure leaves the
            // default agent.
            String appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String agentString = mWebView.getSettings().getUserAgentString();
            ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
            // Preferences are initialized on first use before the user id and name are read from
            // them.
            if (!ScopeUserSharedPreference.isInitialized())
                mScopeUserSharedPreference.init(this);
            JSONObject infoJson = new JSONObject();
            infoJson.put("userId", mScopeUserSharedPreference.getUserId());
            infoJson.put("userName", mScopeUserSharedPreference.getUserName());
            // The result is the default agent followed by a version token and a token holding the
            // JSON text.
            mInfoAgent = agentString + " Tujia/" + appVer + " TujiaInfo/" + infoJson.toString();
            mWebView.getSettings().setUserAgentString(mInfoAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A value of 100 hides the bar; any lower value shows it again if hidden and sets
                // its progress.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() == View.GONE)
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading keeps every followed link inside this WebView.
                // Pages on other hosts than the news link get the default user agent.
                String host = Uri.parse(url).getHost();
                // The hosts are compared without regard to case, so "A.B" matches a link on "a.b".
                // A URL without a host, a link without a host, or news not yet loaded all give the
                // default agent.
                boolean sameHost = mNewsInfo != null && host != null
                        && host.equalsIgnoreCase(Uri.parse(mNewsInfo.linkUrl).getHost());
                view.getSettings().setUserAgentString(sameHost ? mInfoAgent : null);
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_link:
                // Works only after the detail has loaded and only for a non-empty link.
                if(mNewsInfo != null && !TextUtils.isEmpty(mNewsInfo.linkUrl)){
                    webContainer.setVisibility(View.VISIBLE);
                    textContainer.setVisibility(View.GONE);
                    mWebView.loadUrl(mNewsInfo.linkUrl);
                }
                break;
        }
    }

    private class GetDetailTask extends AsyncTask<Void, Void, NewsInfo> {

        @Override
        protected NewsInfo doInBackground(Void... params) {
            NewsInfo result = null;
            try {
                // The id is cast to int for the request, so only its low 32 bits are sent.
                result = pantoOperations.getNewsDetail((int)newsId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(NewsInfo newsInfo) {
            super.onPostExecute(newsInfo);
            // The link view is made visible only here, and only for a non-empty link; a null
            // result leaves every view as the layout set it.
            if(newsInfo != null){
                mNewsInfo = newsInfo;
                mTitleTv.setText(newsInfo.caption);
                mContentTv.setText(newsInfo.content);
                if(!TextUtils.isEmpty(newsInfo.linkUrl)){
                    mLinkTv.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
