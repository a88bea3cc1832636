/*
 * Runs an OAuth sign-in page inside a WebView and reports the outcome through a listener held in a
 * static field. onCreate reads the authorization URL from the launching intent and loads it, or
 * finishes at once when none is given. The nested web client watches each navigation: a URL
 * containing user_denied reports an error, a URL starting with the callback URL reports the value
 * after its first '=' as success, and load errors report their description. Each of these
 * dismisses the spinner and finishes the activity. With no listener set through setListener,
 * results are not passed on.
 */
package com.jalnotix.android.instgram;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.client.PantoConnectionFactory;

import org.springframework.social.connect.ConnectionRepository;

public class InstagramWebOAuthActivity extends AbstractAsyncActivity {

    protected static final String TAG = InstagramWebOAuthActivity.class.getSimpleName();
    /**
     * Static flag read through isActivityInBackground: it starts true, turns false in onResume and
     * turns back to true in onStop, so it reflects the latest state change of any instance.
     */
    public static Boolean inBackground = true;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private String mUrl;
    private static OAuthActivityListener mListener;
    private static InstagramActivityApp instaObj;

    private ConnectionRepository connectionRepository;
    private PantoConnectionFactory pantoConnectionFactory;
    private boolean isLoggedin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectionRepository = getApplicationContext().getConnectionRepository();
        pantoConnectionFactory = getApplicationContext().getPantoConnectionFactory();

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra leaves mUrl null, and the else branch below then finishes the
            // activity without loading anything.
            this.mUrl = intent.getStringExtra("INSTAGRAM_AUTH_URL");
        }

        if (mUrl != null) {
            setContentView(R.layout.instagram_auth_activity_layout);

            mWebView = (WebView) findViewById(R.id.webView_instagram_auth);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            // The client is installed before loadUrl so that the first page and every redirect
            // after it pass through shouldOverrideUrlLoading.
            mWebView.setWebViewClient(new OAuthWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(mUrl);

            // Page callbacks arrive later on the main thread, so the spinner exists by the time
            // onPageStarted shows it.
            this.mSpinner = new ProgressDialog(InstagramWebOAuthActivity.this);
            this.mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mSpinner.setMessage("Loading...");
        } else {
            InstagramWebOAuthActivity.this.finish();
        }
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page without calling the listener, and every key, back or not, is
        // reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InstagramWebOAuthActivity.this.finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface OAuthActivityListener {
        void onComplete(String str);

        void onError(String error);
    }

    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;

            // Denial is checked first, so a callback URL that also contains user_denied is
            // reported as an error, not as success.
            if (url.contains("user_denied")) {
                if (mListener != null) {
                    mListener.onError("The user denied your request");
                }
                if (mSpinner != null) {
                    mSpinner.dismiss();
                }
                InstagramWebOAuthActivity.this.finish();
            } else if (url.startsWith(InstagramActivityApp.mCallbackUrl)) {
                // For a URL such as callback?code=abc123 the split gives [callback?code, abc123]
                // and the second element is passed on; for a=b=c it would pass only b.
                String urls[] = url.split("=");
                if (mListener != null) {
                    mListener.onComplete(urls[1]);
                }
                if (mSpinner != null) {
                    mSpinner.dismiss();
                }
                InstagramWebOAuthActivity.this.finish();
                // Only the callback case stops the WebView from loading the URL; the denial case
                // returns false, so the page still starts loading while the activity finishes.
                override = true;
            }

            return override;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mListener != null) {
                mListener.onError(description);
            }
            if (mSpinner != null) {
                mSpinner.dismiss();
            }
            InstagramWebOAuthActivity.this.finish();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The spinner stays hidden for a denial URL, since that navigation already finishes
            // the activity.
            if (mSpinner != null && !url.contains("user_denied")) {
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mSpinner != null) {
                mSpinner.dismiss();
            }
        }
    }

    /**
     * @return the inBackground
     */
    public static boolean isActivityInBackground() {
        return inBackground;
    }

    /**
     * @param instagramActivityApp the instagramActivityApp to set
     */
    public static void setInstagramActivityApp(
            InstagramActivityApp instagramActivityApp) {
        instaObj = instagramActivityApp;
    }

    /**
     * @param listener the listener to set
     */
    public static void setListener(OAuthActivityListener listener) {
        // Being static, the listener outlives this activity and serves later launches until it is
        // replaced.
        mListener = listener;
    }
}
