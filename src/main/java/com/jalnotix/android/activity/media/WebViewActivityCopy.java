/*
 * Shows a web page in a WebView, taking the URL and action bar title from the launching Intent and
 * falling back to a fixed address when no URL is given. Back navigation, whether from the back key
 * or the action bar home button, first steps back through the WebView history and only then closes
 * the activity.
 */
package com.jalnotix.android.activity.media;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.jalnotix.android.R;

public class WebViewActivityCopy extends Activity
{
    private static final String TAG = WebViewActivityCopy.class.getSimpleName();
    private String mUrl, mName;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity_layout);
        mWebView = (WebView) findViewById(R.id.webview);


        ActionBar actionBar = getActionBar();
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
        mUrl = i.getStringExtra("SourceMediaUrl");
        mName = i.getStringExtra("SourceMediaName");

        // Covers both a missing extra (null) and an empty string.
        if(mUrl == null || mUrl.isEmpty()){
            mUrl = "http://media-app.example/";
        }

        // The title is replaced only when a name was passed and an action bar exists; otherwise
        // the default title stays.
        if ((mName != null) && (actionBar != null)) {
            actionBar.setTitle(mName);
        }
        mWebView.loadUrl(mUrl);
    }


    @Override
    public void onBackPressed() {
        // Check if there is a valid webView and it can go back
        if ((mWebView != null) && (mWebView.canGoBack())) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean _handled;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home goes through onBackPressed, so the up arrow also walks back through web
                // history first.
                onBackPressed();
                _handled = true;
                break;

            default:
                _handled = super.onOptionsItemSelected(item);
        }

        return _handled;
    }

}
