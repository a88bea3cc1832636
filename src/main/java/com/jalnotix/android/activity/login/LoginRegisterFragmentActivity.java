/*
 * Routes a launch or a share intent straight onward when a primary connection already exists.
 * Otherwise it shows a login and register screen whose fragment slides up while the soft keyboard
 * is open. Keyboard state is inferred on each global layout pass from the visible window height,
 * and the largest height seen sets the slide offset. Fragments report their root view and a
 * finished login through the listener overrides, after which the connection is looked up again and
 * the same routing runs. A shared text link is loaded in a hidden WebView whose image resources
 * are gathered into mImageList, shown in a picker and downloaded through pat before the share
 * activity opens.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.shareto.ShareToFragmentActivity;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.aws.AmazonSharedPreferencesWrapper;
import com.jalnotix.android.gcm.MessageReceivingService;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeShareContentType;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.utils.ScopeUtils;
import com.jalnotix.utils.ScreenSize;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.social.connect.Connection;

/**
 * Hosts the login flow and also acts as the download callback passed to pat. The overrides
 * onSetFragmentRootView, onLogin, onHideLogo and onShowLogo are the hooks that move, show or hide
 * views held here.
 */
public class LoginRegisterFragmentActivity extends AbstractAsyncFragmentActivity implements FragmentAnimationListener, DownloadImageAsyncTaskCallback {

    protected final static String TAG = LoginRegisterFragmentActivity.class.getSimpleName();
    // All login activity fragments
    private LoginMainFragment mLoginMainFragment;
    /**
     * Set by addLoginRegisterFragment, either to the fragment the manager already holds under its
     * tag or to a newly added one.
     */
    private LoginRegisterFragment mLoginRegisterFragment;
    private LoginFortgotPasswordFragment mLoginForgotPasswordFragment;
    private LoginScopeFragment mLoginScopeFragment;
    // Animation logo
    private ImageView mLoginLogo;
    /**
     * Only assigned in the not-connected branch of onCreate; hideKeyboard takes its window token
     * from it, so it needs the login layout to be in place.
     */
    private View mActivityRootView;
    // flag to tell if this activity has moved or not
    private boolean mHasMoved = false;
    // Screen size
    private ScreenSize mScreenSize;
    /**
     * Duration in milliseconds of the fragment slide animations and of the logo hold animation run
     * before login routing.
     */
    private static int ANIMATION_DURATION = 350;
    private static int LOGIN_ANIMATION_DURATION = 1000;
    private static int LOGIN_ANIMATION_CENTER_CIRCLE_SCALE_UP_DURATION = 100;
    /**
     * Supplied by onSetFragmentRootView and null until then; while null the enter, exit and back
     * animations skip the move but still flip mHasMoved.
     */
    private View mCurrentFragmentRootView;
    // Keyboard listener
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always differs from it and runs the keyboard check
     * once.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    /**
     * Largest positive keyboard height seen so far; it only grows, so a smaller keyboard later
     * still uses the bigger slide distance.
     */
    private int mHeightDifference = 0;
    /**
     * Fraction of mHeightDifference used as the slide distance; a keyboard height of 800 pixels
     * gives a 320 pixel shift.
     */
    private float mOffsetRatio = 0.4f;
    /**
     * Static, so it holds across instances: true from class load and after onStop, false after
     * onResume, and read through isActivityInBackground.
     */
    public static Boolean inBackground = true;
    private static boolean isPickingDialogShowing = false;
    /**
     * Guards showImagePickDialog against opening a second picker; set once the dialog is shown and
     * cleared when it is dismissed.
     */
    private boolean isImagePickDialogShowing = false;

    // Use to store the image from a web that user tries to share
    private ArrayMap<String, WebShareMediaItem> mImageList = new ArrayMap<String, WebShareMediaItem>();

    private WebView mWebView;
    /**
     * Written on the UI thread by onReceivedTitle and read by the resource threads; while still
     * null, images collected early get only the shared link as their share text.
     */
    private String mWebViewTitle;
    /**
     * Created by findPrimaryPantoOperations from the primary connection's API; stays null while no
     * connection exists, and item clicks then download nothing.
     */
    private PantoAsyncTasks pat;
    private PantoOperations pantoOperations;
    private Uri mShareUri;
    private long lastResourceLoadTime;

    // The selector grid view
    RecyclerView.LayoutManager layoutManager;
    /**
     * Both grid fields are replaced each time showImagePickDialog builds a picker.
     */
    RecyclerView.Adapter adapter;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass must run first so the inherited fields and the application context used
        // below are ready.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent, mShareUri and mIsBackward keep their defaults; showOnConnected later
        // calls getIntent again without this check.
        if (intent != null) {
            mShareUri = intent.getData();
            // Read by doTransition to choose the backward slide when this screen closes.
            mIsBackward = intent.getBooleanExtra("BackwardTransition", false);
        }

        // These inherited fields must be set before isConnected, which treats a null repository as
        // not connected.
        connectionRepository = getApplicationContext().getConnectionRepository();
        connectionFactory = getApplicationContext().getPantoConnectionFactory();
        // Fills pantoOperations and pat when a connection already exists; otherwise both stay null
        // until onLogin runs the lookup again.
        findPrimaryPantoOperations();

        // A connected user never sees the login layout: routing happens at once, and the logo,
        // root view and keyboard listener stay unset.
        if (isConnected()) {
            showOnConnected();
        } else {
            setContentView(R.layout.login_fragment_activity_layout);
            // Clear AWS credentials
            SharedPreferences sp = getApplicationContext().getSharedPreferences("JalnoTixPrefsFile", MODE_PRIVATE);
            // Stored AWS credentials are cleared whenever no primary connection exists, so nothing
            // from an earlier session is reused before login.
            AmazonSharedPreferencesWrapper.clearCredentials(sp);

            // Get screen size
            mScreenSize = new ScreenSize(this);

            // Get views
            mLoginLogo = (ImageView) findViewById(R.id.login_logo);
            mActivityRootView = findViewById(R.id.login_root_view);

            FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
            // The first child of the content frame is the inflated layout root; its visible
            // display frame shrinks when the soft keyboard covers part of the window.
            mChildOfContent = content.getChildAt(0);
            // Runs on every layout pass but acts only when the usable height changed since the
            // previous pass, which turns repeated passes into one open or close event.
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int usableHeightNow = computeUsableHeight();
                    if (usableHeightNow != usableHeightPrevious) {
                        // The root view height includes the area the keyboard covers, so
                        // subtracting the visible height estimates the keyboard height, plus bars
                        // such as the status bar.
                        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                        int heightDifference = usableHeightSansKeyboard - usableHeightNow;

                        // Only a larger positive difference is kept; for example, seeing 820 and
                        // then 600 leaves 820.
                        if (mHeightDifference < heightDifference && heightDifference > 0) {
                            mHeightDifference = heightDifference;
                        }

                        // Threshold is used to determine whether openKeyboard or colseKeyboard happened
                        if (heightDifference > (usableHeightSansKeyboard / 4)) {
                            // keyboard probably just became visible
                            // Check flag to see if we need to perform an animation
                            doEnterAnimation();

                            // Enabling white overlay on the login main fragment only
                            LoginMainFragment fragment = (LoginMainFragment) getSupportFragmentManager().findFragmentByTag(LoginMainFragment.TAG);
                            // The tint only applies when the main login fragment is both present
                            // and visible; other fragments are moved but not tinted.
                            if (fragment != null && fragment.isVisible())
                                fragment.enableBackgourndTint(true);
                        } else {
                            // keyboard probably just became hidden
                            // Check flag to see if we need to perform an animation
                            doExitAnimation();

                            // Disabling white overlay on the login main fragment only
                            LoginMainFragment fragment = (LoginMainFragment) getSupportFragmentManager().findFragmentByTag(LoginMainFragment.TAG);
                            if (fragment != null && fragment.isVisible())
                                fragment.enableBackgourndTint(false);
                        }

                        // Asks for a new layout pass after the change so the moved fragment is
                        // measured again.
                        mChildOfContent.requestLayout();
                        // Stored last so the next pass compares against this height; without it
                        // every pass would rerun the animations.
                        usableHeightPrevious = usableHeightNow;
                    }
                }
            });

            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

            // Only reached when not connected; the register fragment is placed in
            // fragment_container under its tag.
            addLoginRegisterFragment();
        }

        // Runs in both branches, connected or not, after routing has started.
        MessageReceivingService.startBaiduNotificationService(getApplicationContext());
    }

    /**
     * Returns the height of the part of the window not covered by the keyboard or system bars,
     * computed from the visible display frame of the content child.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    /**
     * With an empty back stack, back closes the activity and plays the backward transition;
     * otherwise it only pops the top fragment transaction.
     */
    @Override
    public void onBackPressed() {
        // If there are no fragment in the back stack, the user press back that exit the app
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
            ScopeUtils.backwardTransitionNormal(this);
        } else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens an analytics session per start; onStop ends it, so the two calls stay paired
        // across visibility changes.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onPause() {
        // Paused screens always hide the logo; onShowLogo has to be called again to bring it back.
        super.onPause();

        // Hide the logo whenever the activity is paused
        onHideLogo();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set here rather than in onPause, so a paused but still visible activity still reports
        // itself as in the foreground.
        inBackground = true;

        FlurryAgent.onEndSession(this);

        // Removes any progress dialog so it does not outlive the visible activity, for example
        // while the hidden web page is still loading.
        dismissProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
    }

    /**
     * Lazily creates one indeterminate, non-cancelable dialog and reuses it; each call only
     * replaces the message and shows it again.
     */
    @Override
    public void showProgressDialog(CharSequence message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Every call to finish, including those in the share and picker paths, ends with a
        // fade-out instead of the default exit animation.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each hosted fragment receives every result, whatever its request code; the list may be
        // null when no fragment was ever added.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Connected means the repository holds a primary PantoOperations connection; a null repository
     * or any exception during the lookup counts as not connected.
     */
    private boolean isConnected() {
        boolean isConnected = false;

        try {
            if (connectionRepository != null) {
                Connection<PantoOperations> connection = connectionRepository.findPrimaryConnection(PantoOperations.class);
                if (connection != null)
                    isConnected = true;
            }
        } catch (Exception ex) {
        }

        return isConnected;
    }

    /**
     * Handles three cases: an image SEND, a plain text SEND, and a MAIN or action-less launch. A
     * SEND with another type, or any other action, does nothing here and leaves the activity open.
     */
    private void showOnConnected() {
        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();
        String type = receivedIntent.getType();

        if (action != null && action.equals(Intent.ACTION_SEND)) {
            if (type != null && type.startsWith("image/")) {
                Uri receivedUri = (Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (receivedUri != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, ShareToFragmentActivity.class);

                    // Determines the image type of the Intent and launches the appropriate select type
                    if (receivedUri.toString().startsWith("file://")) {
                        intent.putExtra("ShareContentType", ScopeShareContentType.LOCAL_ABSOLUTE_PATH);
                    } else {
                        intent.putExtra("ShareContentType", ScopeShareContentType.LOCAL_URI);
                    }

                    intent.setData(receivedUri);
                    // These flags start the share activity as the root of a fresh task, so
                    // pressing back from it does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    // Called after finish so the chosen transition replaces the fade-out that
                    // finish just set.
                    doTransition();
                }
            } else if (type != null && type.startsWith("text/plain")) // When we share the text
            {
                // Load the shared link in a hidden webview and collect its images
                final String mediaUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);

                // A text share without EXTRA_TEXT does nothing and leaves the activity open.
                if (mediaUrl != null) {
                    // Only the first extracted link is loaded; the full text is still used as the
                    // share text for every image found.
                    ArrayList<String> urls = ScopeUtils.extractWebLinks(mediaUrl);
                    setContentView(R.layout.shareto_invisible_webview_layout);
                    WebView webView = (WebView) findViewById(R.id.shareto_webview);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    // Clearing the cache and deleting the WebView database files before loading
                    // makes the page fetch its resources again, so they pass through
                    // onLoadResource below.
                    webView.clearCache(true);
                    deleteDatabase("webview.db");
                    deleteDatabase("webviewCache.db");

                    // Scroll the hidden webview while it loads so the images get loaded
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {

                            // The scroll fires at progress 10, 20 and so on up to 100; a value
                            // such as 37 is ignored, and 0 is skipped because the remainder would
                            // also be zero.
                            if (progress != 0) {
                                if (progress % 10 == 0) {
                                    // Jump to the current content height
                                    int yLocation = view.getContentHeight();
                                    jumpToY(yLocation, view);
                                }
                            }
                        }

                        //This is used to determine the webview title, it used to prepend to the user typed share text
                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);

                            // Stored for the resource threads, which put the title in front of the
                            // link in each item's share text.
                            mWebViewTitle = title;
                        }
                    });

                    webView.setWebViewClient(new WebViewClient() {

                        // Load errors are ignored; the fixed timer below still fires and shows
                        // whatever was collected.
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        }

                        // Load Resource in thread, to determine the type of the image.
                        @Override
                        public void onLoadResource(final WebView view, final String url) {
                            // Every resource URL gets its own thread, so content-type lookups do
                            // not block page loading; a lookup that throws simply drops that
                            // resource.
                            super.onLoadResource(view, url);
                            // Load resource in a thread so it will not stuck the loading of the page
                            Thread loadResourceThread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        WebShareMediaItem webShareMediaItem;

                                        // Mark current time
                                        lastResourceLoadTime = new Date().getTime();

                                        // The returned item carries the URL's MIME type, and only
                                        // image types go on to be stored.
                                        webShareMediaItem = ScopeUtils.getUrlContentType(url);

                                        String contentType = webShareMediaItem.getMimeType();

                                        if (ScopeUtils.isImageContentType(contentType)) {
                                            // use the image name as key to filter different sizes of the same image
                                            String name = url;
                                            if (url.contains("/")) {
                                                int urlSlash = url.lastIndexOf("/");
                                                String imageName;
                                                // Handle case where slash is at last character
                                                if (urlSlash + 1 != url.length())
                                                    imageName = url.substring(url.lastIndexOf("/") + 1);
                                                else
                                                    imageName = url;

                                                if (!imageName.isEmpty()) {
                                                    String nameContents[] = imageName.split("\\.");
                                                    // One part means no dot and two parts means a single
                                                    // extension, so the name is kept; with three or more
                                                    // parts only the first and last parts are joined.
                                                    if (nameContents.length == 1 || nameContents.length == 2)
                                                        name = imageName;
                                                    else if (nameContents.length > 2) {
                                                        // image name can contain dots, e.g. im.age.jpg
                                                        name = nameContents[0] + "." + nameContents[nameContents.length - 1];
                                                    }
                                                }
                                            }

                                            // Many resource threads reach this point at once; the
                                            // lock makes the check and the put one step, so the
                                            // first URL stored under a name wins.
                                            synchronized (mImageList) {
                                            if (!mImageList.containsKey(name)) {
                                                // Associate the shareText with it
                                                String shareText = "";
                                                if (mWebViewTitle != null && !mWebViewTitle.isEmpty())
                                                    shareText = mWebViewTitle + " ";
                                                shareText += mediaUrl;
                                                webShareMediaItem.setShareText(shareText);
                                                mImageList.put(name, webShareMediaItem);
                                            }
                                            }
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            // The thread starts right away and runs without a handle; nothing
                            // waits for it or cancels it.
                            loadResourceThread.start();
                            // Mark current time
                            lastResourceLoadTime = new Date().getTime();
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {

                            super.onPageFinished(view, url);
                            // Drops cached copies again once the page is done, then scrolls to the
                            // current bottom so content loaded lazily below the fold is requested.
                            view.clearCache(true);

                            // Jump to the current content height
                            int yLocation = view.getContentHeight();
                            jumpToY(yLocation, view);
                        }
                    });

                    // With no link found nothing loads, but the progress dialog and timer still
                    // run and end in the no-image toast.
                    if (urls != null && urls.size() > 0)
                        webView.loadUrl(urls.get(0));

                    showProgressDialog(getString(R.string.web_load_images));
                    View view = new View(getBaseContext());
                    // Set the show image runnable in the UI thread
                    webView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            dismissProgressDialog();

                            if (!mImageList.isEmpty()) {
                                showImagePickDialog(mImageList);
                            } else {
                                ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                                // With nothing collected the activity closes instead of staying on
                                // the hidden WebView layout.
                                finish();
                            }
                        }
                    }, 10000);
                }
            }
        } else if (action == null || action.equals(Intent.ACTION_MAIN)) {
            // salvage the main scope icon click

            Intent intent = new Intent();
            // A plain launch by a connected user goes to the main tab screen as the root of a new
            // task.
            intent.setClass(this, TabMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // Reports success to any caller before closing.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            doTransition();
        }
    }

    /**
     * Posts the scroll to the WebView's queue after 300 ms; the scroll target is the content
     * height measured when it was posted.
     */
    private void jumpToY(final int yLocation, final WebView webView) {
        webView.postDelayed(new Runnable() {

            @Override
            public void run() {
                webView.scrollTo(0, yLocation);
            }
        }, 300);
    }

    /**
     * mIsBackward comes from the launch extra, and mIsForward is inherited; onLogin clears both,
     * so after a login the no-transition case applies.
     */
    private void doTransition() {
        if (mIsBackward) {
            ScopeUtils.backwardTransitionNormal(this);
        } else if (mIsForward) {
            ScopeUtils.forwardTransitionNormal(this);
        } else {
            ScopeUtils.noTransition(this);
        }
    }

    private void addLoginRegisterFragment() {
        // Reuses any fragment the manager already holds under this tag. Only a new fragment gets
        // the current intent's extras, which may be null, and is added.
        mLoginRegisterFragment = (LoginRegisterFragment) getSupportFragmentManager().findFragmentByTag(LoginRegisterFragment.TAG);
        if (mLoginRegisterFragment == null) {
            mLoginRegisterFragment = new LoginRegisterFragment();
            mLoginRegisterFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mLoginRegisterFragment, LoginRegisterFragment.TAG).commit();
        }
    }

    private void enterLoginScopeAnimation() {

    }

    /**
     * Expects a negative offset for an upward move. The fragment root is translated over 350 ms,
     * and the listener then moves the view's real bounds, because a view animation alone leaves
     * touch and layout at the old position.
     */
    private void commonEnterAnimation(float offset) {
        // Logo slide-up animation (built but not started)
        TranslateAnimation animSlideUP = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -0.15f);
        animSlideUP.setDuration(ANIMATION_DURATION);
        animSlideUP.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideUP.setFillAfter(true);

        // Move the fragment up
        TranslateAnimation animSlideUPFragment = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offset);
        animSlideUPFragment.setDuration(ANIMATION_DURATION);
        animSlideUPFragment.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideUPFragment.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // With a top of 200 and an offset of -328 the view is laid out at top -128,
                // keeping its width and height.
                if (mCurrentFragmentRootView != null) {
                    int left = mCurrentFragmentRootView.getLeft();
                    int top = mCurrentFragmentRootView.getTop() + (int) offset;
                    int width = mCurrentFragmentRootView.getWidth();
                    int height = mCurrentFragmentRootView.getHeight();

                    mCurrentFragmentRootView.clearAnimation();
                    mCurrentFragmentRootView.layout(left, top, left + width, top + height);
                }
            }
        });

        if (mCurrentFragmentRootView != null) {
            mCurrentFragmentRootView.startAnimation(animSlideUPFragment);
        }

        // Set even when no root view was available, so a later exit runs as if the move had
        // happened.
        mHasMoved = true;
    }

    /**
     * Plays the reverse slide: translation runs from -offset back to 0, and fill-after holds the
     * end state until the next layout pass.
     */
    private void commonExitAnimation(float offset) {
        // Logo slide-down animation (built but not started)
        TranslateAnimation animSlideDown = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -0.15f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animSlideDown.setDuration(ANIMATION_DURATION);
        animSlideDown.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideDown.setFillAfter(true);


        // Move the fragment down
        TranslateAnimation animSlideUPFragment = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -1 * offset, Animation.ABSOLUTE, 0.0f);
        animSlideUPFragment.setDuration(ANIMATION_DURATION);
        animSlideUPFragment.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideUPFragment.setFillAfter(true);

        if (mCurrentFragmentRootView != null) {
            mCurrentFragmentRootView.startAnimation(animSlideUPFragment);
        }

        // Cleared here so the next keyboard opening slides the fragment up again.
        mHasMoved = false;
    }

    /**
     * Any failure, including a missing primary connection, is swallowed; pantoOperations and pat
     * then keep their earlier values, which may be null.
     */
    private void findPrimaryPantoOperations() {
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once login is done: the connection made by login is looked up, and the connected
     * routing runs, which may start another activity and finish this one.
     */
    private void loginAnimation(float offset) {
        findPrimaryPantoOperations();
        showOnConnected();
        mHasMoved = false;
    }

    /**
     * Slides the fragment root by offset, moves its real bounds, and pops the back stack only when
     * the slide ends, so the fragment leaves after the motion.
     */
    private void backAnimation(float offset) {
        // Logo slide-down animation (built but not started)
        TranslateAnimation animSlideDown = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -0.15f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animSlideDown.setDuration(ANIMATION_DURATION);
        animSlideDown.setFillAfter(true);

        // Move the fragment down
        TranslateAnimation animSlideDownFragment = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offset);
        animSlideDownFragment.setDuration(ANIMATION_DURATION);
        animSlideDownFragment.setFillAfter(true);
        animSlideDownFragment.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (mCurrentFragmentRootView != null) {
                    int left = mCurrentFragmentRootView.getLeft();
                    int top = mCurrentFragmentRootView.getTop() + (int) offset;
                    int width = mCurrentFragmentRootView.getWidth();
                    int height = mCurrentFragmentRootView.getHeight();

                    mCurrentFragmentRootView.clearAnimation();
                    mCurrentFragmentRootView.layout(left, top, left + width, top + height);
                }

                // Popping here rather than at the start keeps the old fragment on screen for the
                // whole slide.
                getSupportFragmentManager().popBackStack();
            }
        });

        if (mCurrentFragmentRootView != null) {
            mCurrentFragmentRootView.startAnimation(animSlideDownFragment);
        }

        mHasMoved = false;
    }

    /**
     * Makes the logo visible before animating, since a GONE view would not show the fade.
     */
    private void logoFadeIn() {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.abc_fade_in);
        animFadein.setDuration(getResources().getInteger(R.integer.activity_transition_duration_fast));

        mLoginLogo.setVisibility(View.VISIBLE);
        mLoginLogo.startAnimation(animFadein);
    }

    /**
     * The fade is started and the logo set to GONE in the same call.
     */
    private void logoFadeOut() {
        Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.abc_fade_out);
        animFadeOut.setDuration(getResources().getInteger(R.integer.activity_transition_duration_fast));

        mLoginLogo.startAnimation(animFadeOut);
        mLoginLogo.setVisibility(View.GONE);
    }

    @Override
    public void onSetFragmentRootView(View view) {
        // Only the latest reported view is kept; every slide animation targets it.
        mCurrentFragmentRootView = view;
    }

    @Override
    public void onLogin() {
        // Clearing both flags makes doTransition use no transition once login routing finishes
        // this activity.
        mIsBackward = false;
        mIsForward = false;

        doSuccessfullyLoginAnimation();
    }

    @Override
    public void onHideLogo() {
        // The logo exists only when the login layout was set, so both logo callbacks are no-ops
        // for a connected user.
        if (mLoginLogo != null)
            mLoginLogo.setVisibility(View.GONE);
    }

    @Override
    public void onShowLogo() {
        if (mLoginLogo != null)
            mLoginLogo.setVisibility(View.VISIBLE);
    }

    /**
     * The mHasMoved check prevents moving twice while the keyboard stays open; 820 times -1 times
     * 0.4 gives an upward shift of 328 pixels.
     */
    private void doEnterAnimation() {
        if (!mHasMoved)
            commonEnterAnimation(mHeightDifference * (-1) * mOffsetRatio);
    }

    /**
     * Runs only after an enter move, with a positive offset of the same size.
     */
    private void doExitAnimation() {
        if (mHasMoved)
            commonExitAnimation(mHeightDifference * mOffsetRatio);
    }

    /**
     * Like the exit case, this only runs if the fragment had moved up.
     */
    private void doBackAnimation() {
        if (mHasMoved)
            backAnimation(mHeightDifference * mOffsetRatio);
    }

    /**
     * When the fragment had moved, the keyboard is hidden and a 350 ms scale from 1 to 1 on the
     * logo acts only as a timer before routing; otherwise routing starts at once.
     */
    private void doSuccessfullyLoginAnimation() {
        if (mHasMoved) {
            // Time holder animation, keeps the logo at its scale while waiting
            ScaleAnimation timeHolderAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            timeHolderAnimation.setDuration(ANIMATION_DURATION);
            timeHolderAnimation.setFillAfter(true);
            timeHolderAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loginAnimation(mHeightDifference * mOffsetRatio);
                }
            });

            // make sure keyboard is gone before starting the animation
            hideKeyboard();

            // The logo must exist here; the moved state can only arise from the keyboard listener,
            // which is set up together with the logo.
            mLoginLogo.startAnimation(timeHolderAnimation);
        } else {
            loginAnimation(mHeightDifference * mOffsetRatio);
        }
    }

    /**
     * Uses the login root view's window token, so it only works after the login layout was set.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivityRootView.getWindowToken(), 0);
    }

    /**
     * Scrapes links found in shared text with Jsoup, keyed by URL, and shows the result in the
     * picker. A 403 or an unsupported MIME type switches to loading the page in a WebView.
     */
    private class ParseUrlTask extends AsyncTask<Void, Void, ArrayMap<String, WebShareMediaItem>> {
        private String shareText;
        ArrayList<String> urls;
        boolean isAccessForbidden = false;
        boolean isUnsupportedMimeType = false;
        ArrayMap<String, WebShareMediaItem> imageList = new ArrayMap<String, WebShareMediaItem>();

        ParseUrlTask(String share) {
            this.shareText = share;
            // Links are extracted once when the task is built; the loop in doInBackground reads
            // only this list.
            urls = ScopeUtils.extractWebLinks(share);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.web_load_images));
        }

        /**
         * A link whose own MIME type is an image is stored directly; any other link is fetched as
         * HTML, and its img sources and og:image meta values become candidates.
         */
        @Override
        protected ArrayMap<String, WebShareMediaItem> doInBackground(Void... param) {
            try {
                for (String url : urls) {
                    // Check if the url is actual an image
                    String mimeType = ScopeUtils.getMimeType(url);
                    if (mimeType != null && mimeType.toLowerCase().startsWith("image/")) {
                        // Keyed by the link itself, so the same link shared twice yields one
                        // entry.
                        imageList.put(url, new WebShareMediaItem(url, shareText, mimeType, false));
                    } else {
                        String formedUrl = ScopeUtils.formUrl(url);
                        try {
                            Document doc = Jsoup.connect(formedUrl).get();
                            // Get img that has image extension
                            Elements images = doc.getElementsByTag("img");
                            for (Element element : images) {
                                // absUrl resolves a relative src against the page's base URI and
                                // gives an empty string when it cannot, which the next check
                                // skips.
                                String src = element.absUrl("src");

                                if (src != null && !src.isEmpty()) {

                                    if (imageList.containsKey(src) == false) {
                                        WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(src);
                                        String contentType = webShareMediaItem.getMimeType();

                                        // Entries with an empty or "txt" content type are left out
                                        // of the list.
                                        if (!contentType.isEmpty() && !contentType.equalsIgnoreCase("txt")) {
                                            webShareMediaItem.setShareText(shareText);
                                            imageList.put(src, webShareMediaItem);
                                        }
                                    }
                                }
                            }
                            // Get image url from meta
                            Elements metaTags = doc.getElementsByTag("meta");
                            for (Element element : metaTags) {
                                String property = element.attr("property").toString();
                                // Get image description
                                if (property.equalsIgnoreCase("og:image")) {
                                    String src = element.attr("content").toString();
                                    if (src != null && !src.isEmpty() && imageList.containsKey(src) == false) {
                                        WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(src);
                                        String contentType = webShareMediaItem.getMimeType();
                                        if (!contentType.isEmpty()) {
                                            webShareMediaItem.setShareText(shareText);
                                            imageList.put(src, webShareMediaItem);
                                        }
                                    }
                                }
                            }
                            Elements scripts = doc.getElementsByTag("script");
                        } catch (MalformedURLException e) {
                            // Still allow to search even there is error parsing.
                        }
                    }
                }

                return imageList;
            } catch (HttpStatusException etoo) {
                // Other HTTP status codes set neither flag, so onPostExecute falls through to the
                // mImageList fallback.
                if (etoo.getStatusCode() == 403)
                    isAccessForbidden = true;
            } catch (UnsupportedMimeTypeException ee) {
                // Workflow for unsupported mime type (pdf etc..)
                isUnsupportedMimeType = true;
            } catch (IOException ee) {
            } catch (Exception e) {
            }
            // If it comes here, it means we return NULL For isAccessForbidden check
            return null;
        }

        /**
         * On a non-empty result, images already in mImageList are merged in under keys the result
         * lacks, and the picker opens. The forbidden or unsupported case keeps the progress dialog
         * up while a WebView retries.
         */
        @Override
        protected void onPostExecute(ArrayMap<String, WebShareMediaItem> result) {

            // Load a webview if the page can't be scraped directly and parse that webview with jsoup
            if (result != null && !result.isEmpty()) {
                for (String key : mImageList.keySet()) {
                    if (!result.containsKey(key))
                        result.put(key, mImageList.get(key));
                }
                dismissProgressDialog();
                showImagePickDialog(result);
            } else if (isAccessForbidden || isUnsupportedMimeType) {
                if (urls != null && !urls.isEmpty()) {
                    // This WebView is never attached to a layout; it only runs the page so its
                    // HTML can be handed to ParseHtmlTask through the JavaScript bridge.
                    WebView webView = new WebView(getBaseContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    // The name "HTMLOUT" must match window.HTMLOUT in the script that
                    // PantoWebViewClient injects after the page loads.
                    webView.addJavascriptInterface(new ScopeJavaScriptInterface(), "HTMLOUT");
                    webView.setWebViewClient(new PantoWebViewClient());
                    webView.loadUrl(urls.get(0));
                }
            } else {
                // Without a scraped result, any images collected earlier by the hidden WebView are
                // still offered; with none, a toast is shown and the activity closes.
                if (mImageList.isEmpty()) {
                    dismissProgressDialog();
                    ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                    finish();
                } else
                    showImagePickDialog(mImageList);
            }
        }
    }

    /**
     * Handles the HTML sent back by the JavaScript bridge with the same img and og:image rules as
     * ParseUrlTask; failures here keep what was gathered instead of returning null.
     */
    private class ParseHtmlTask extends AsyncTask<Void, Void, ArrayMap<String, WebShareMediaItem>> {
        private String html;
        String shareText;

        ParseHtmlTask(String html) {
            this.html = html;
            this.shareText = html;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayMap<String, WebShareMediaItem> doInBackground(Void... param) {
            // Unlike ParseUrlTask, this task builds its list inside doInBackground, so each run
            // starts empty.
            ArrayMap<String, WebShareMediaItem> imageList = new ArrayMap<String, WebShareMediaItem>();
            String mediaType = ScopeUtils.getMimeType(html);
            if (mediaType != null && mediaType.toLowerCase().startsWith("image/")) {
                imageList.put(html, new WebShareMediaItem(html, shareText, mediaType, false));
            } else {
                String formedUrl = ScopeUtils.formUrl(html);
                try {
                    Document doc = Jsoup.parse(formedUrl);
                    // Get img that has image extension
                    Elements images = doc.getElementsByTag("img");
                    for (Element element : images) {
                        String src = element.absUrl("src");

                        if (src != null && !src.isEmpty()) {
                            if (imageList.containsKey(src) == false) {
                                WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(src);
                                String contentType = webShareMediaItem.getMimeType();

                                if (!contentType.isEmpty() && !contentType.equalsIgnoreCase("txt")) {
                                    webShareMediaItem.setShareText(shareText);
                                    imageList.put(src, webShareMediaItem);
                                }
                            }
                        }
                    }
                    // Get image url from meta
                    Elements metaTags = doc.getElementsByTag("meta");
                    for (Element element : metaTags) {
                        String property = element.attr("property").toString();
                        // Get image description
                        if (property.equalsIgnoreCase("og:image")) {
                            String src = element.attr("content").toString();
                            if (src != null && !src.isEmpty() && !imageList.containsKey(src)) {
                                WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(src);
                                String contentType = webShareMediaItem.getMimeType();
                                if (!contentType.isEmpty()) {
                                    webShareMediaItem.setShareText(shareText);
                                    imageList.put(src, webShareMediaItem);
                                }
                            }
                        }
                    }
                    Elements scripts = doc.getElementsByTag("script");

                } catch (Exception ee) {
                    // give up if still can't parse
                }
            }

            return imageList;
        }

        @Override
        protected void onPostExecute(ArrayMap<String, WebShareMediaItem> result) {
            // Dismissed first, so the progress dialog shown by the WebView client goes away
            // whether or not images were found.
            dismissProgressDialog();

            // Merge the images already collected by the webview
            for (String key : mImageList.keySet()) {
                if (!result.containsKey(key))
                    result.put(key, mImageList.get(key));
            }

            if (result != null && !result.isEmpty()) {
                showImagePickDialog(result);

            } else {
                ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                finish();
            }
        }
    }

    /**
     * Keeps every navigation inside the same WebView and runs a 30 second watchdog from each page
     * start that closes the activity if no page has finished.
     */
    final class PantoWebViewClient extends WebViewClient {
        /**
         * Shared by all pages this client loads; once any page finishes it stays false, and later
         * watchdogs do nothing.
         */
        boolean timeout = true;

        public PantoWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL in the same view and returning true means redirects and link taps
            // stay in this WebView instead of opening another app.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressDialog("Loading images...");

            // The sleep runs on its own thread so the UI thread is not blocked; the check and the
            // finish are posted back to the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (timeout) {
                                        view.stopLoading();
                                        ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
                                        finish();
                                    }
                                }
                            });
                }
            });

            thread.start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared before the script runs, so a watchdog that wakes after this point leaves the
            // activity open.
            timeout = false;
            // The joined string calls getElementsByTagName; the script passes the page's inner
            // HTML, wrapped in html tags, to processHTML on the bridge object.
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTag" +
                    "Name('html')[0].innerHTML+'</html>');");
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

    }

    /**
     * Exposed to page JavaScript under the name HTMLOUT; the annotation is needed for processHTML
     * to be callable from scripts on newer platform levels.
     */
    final class ScopeJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            // Parse the page html for images
            parseHtml(html);
        }
    }

    /**
     * Recursively load Json object, to check any key refers image
     */
    private void loadJson(JSONObject json, String url) {
        // For one object level, collects the last image-like URL, name-like value and url-like
        // value among its keys, then nested objects and arrays are handled by recursion with the
        // same page URL.
        String img_url = null;
        String item_name = null;
        String item_url = null;

        // Extract the keys
        Iterator<?> json_keys = json.keys();

        while (json_keys.hasNext()) {
            // Each key is treated as a string.
            String json_key = (String) json_keys.next();
            // Mark current time
            lastResourceLoadTime = new Date().getTime();

            Object object = null;
            try {
                object = json.get(json_key);
            } catch (JSONException ors) {
            }

            // A missing value, including one whose get threw, is skipped.
            if (object == null)
                continue;

            if (object instanceof String) {
                String parse_object = (String) object;
                parse_object = parse_object.toLowerCase();
                // Checks use a lower-cased copy so ".JPG" also matches, but the stored URL keeps
                // its original casing.
                if (parse_object.endsWith(".jpg") || parse_object.endsWith(".jpeg") ||
                        parse_object.endsWith(".png") || parse_object.endsWith(".gif") ||
                        parse_object.endsWith(".webp")) {
                    // A image url must start with http or https
                    if (parse_object.startsWith("http://") || parse_object.startsWith("https://") || parse_object.startsWith("//")) {
                        // When several keys hold image URLs at this level, the last one read wins.
                        img_url = (String) object;
                        if (img_url.startsWith("//"))
                            img_url = "http:" + img_url;
                    }
                }

                // Key names are compared ignoring case, so "Title", "ITEMNAME" and "name" all
                // count; the last match wins.
                if (json_key.equalsIgnoreCase("title") || json_key.equalsIgnoreCase("itemName") || json_key.equalsIgnoreCase("name"))
                    item_name = (String) object;

                if (json_key.equalsIgnoreCase("url") && (parse_object.startsWith("http://") || parse_object.startsWith("https://") || parse_object.startsWith("//"))) {
                    item_url = (String) object;
                    if (item_url.startsWith("//"))
                        item_url = "http:" + item_url;
                }
            } else if (object instanceof JSONArray) {
                // Each array element is read as a JSONObject and handled by a recursive call; a
                // read that throws leaves obj null, and that element is skipped.
                for (int j = 0; j < ((JSONArray) object).length(); j++) {
                    JSONObject obj = null;
                    try {
                        obj = (JSONObject) ((JSONArray) object).get(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (obj != null)
                        loadJson(obj, url);
                }
            } else if (object instanceof JSONObject) {
                loadJson((JSONObject) object, url);
            }
        }

        // An entry is added only when an image URL was found at this level and is not already
        // stored.
        if (img_url != null) {
            if (mImageList.containsKey(img_url) == false) {
                if (item_url == null)
                    item_url = url;
                if (item_name != null) {
                    item_url = item_name + " " + item_url;
                }
                // The third argument is the text after the last dot of the image URL, for example
                // "png".
                mImageList.put(img_url, new WebShareMediaItem(img_url, item_url, img_url.substring(img_url.lastIndexOf(".") + 1), false));
            }
        }
    }

    /**
     * From API level 11 the task runs on the shared thread pool so it can run alongside other
     * tasks; earlier levels use plain execute.
     */
    private void parseUrl(String shareText) {

        if (Build.VERSION.SDK_INT >= 11) {
            new ParseUrlTask(shareText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ParseUrlTask(shareText).execute();
        }
    }

    /**
     * Same executor choice as parseUrl, applied to HTML handed back from the page.
     */
    private void parseHtml(String html) {

        if (Build.VERSION.SDK_INT >= 11) {
            new ParseHtmlTask(html).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ParseHtmlTask(html).execute();
        }
    }

    /**
     * Builds a two-column staggered grid over the given map; a tap starts a download, and the back
     * icon or a touch outside closes it. Closing the picker in any way finishes the activity.
     */
    private void showImagePickDialog(final ArrayMap<String, WebShareMediaItem> imageList) {

        if (isImagePickDialogShowing == false) {

            isPickingDialogShowing = true;
            final Dialog dialog = new Dialog(this, R.style.DialogFadeInAndOutAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Inflated with a null parent because the dialog supplies its own window; the layout
            // is then set as the dialog's content.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_share_image_from_web, null);

            ImageView back = (ImageView) dialogView.findViewById(R.id.dialog_pick_web_image_back);
            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);

            // Set the recycle view and adapter
            recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_pick_web_image_recycler_view);
            recyclerView.setHasFixedSize(true);

            // use a staggered grid layout manager
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            adapter = new WebImageShareRecyclerViewAdapter(imageList, getBaseContext());
            ((WebImageShareRecyclerViewAdapter) adapter).setOnItemClickListener(new WebImageShareRecyclerViewAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View itemView, int position) {
                    // The current map is captured here, so the position index refers to this
                    // picker's map.
                    onRecyclerviewItemClick(itemView, position, imageList);
                }
            });

            recyclerView.setAdapter(adapter);

            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            // The width, height and gravity are copied into the window attributes after the dialog
            // is shown, together with a transparent background.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isImagePickDialogShowing = false;
                    // Dismissing the picker always ends the activity; a successful download
                    // finishes it through startShareToScope as well.
                    finish();
                }
            });

            // A dialog is not shown for an activity that is already finishing, since it would have
            // no valid window to attach to; the guard flag then stays false.
            if (!isFinishing()) {
                dialog.show();

                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                isImagePickDialogShowing = true;
            }
        }
    }

    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem result, String sharedText) {

        if (result != null) {
            startShareToScope(result, sharedText);
        } else {
            ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
            finish();
        }
    }

    private void startShareToScope(LocalMediaItem localMediaItem, String shareText) {

        if (localMediaItem != null) {
            // The local file path from the download is parsed into the data URI given to the share
            // activity.
            Uri receivedUri = Uri.parse(localMediaItem.getPath());

            Intent intent = new Intent();
            intent.setClass(this, ShareToFragmentActivity.class);
            intent.setData(receivedUri);
            // Always sent as an absolute path, along with the share text and the image type of the
            // downloaded file.
            intent.putExtra("ShareContentType", ScopeShareContentType.LOCAL_ABSOLUTE_PATH);
            intent.putExtra("ShareContentUrl", shareText);
            intent.putExtra("ShareLocalMediaItemType", localMediaItem.getImageType());
            // Opens the share activity as the root of a new task and closes this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

            doTransition();
        }
    }

    /**
     * The grid position is used directly as the ArrayMap index, so the adapter's order must match
     * the map's order.
     */
    public void onRecyclerviewItemClick(View itemView, int position, ArrayMap<String, WebShareMediaItem> imageList) {
        WebShareMediaItem webShareMediaItem = imageList == null ? null : imageList.valueAt(position);

        String imageUrl = "";
        Bitmap item_image = null;
        if (webShareMediaItem != null)
            imageUrl = webShareMediaItem.getUrl();

        // The tapped cell's bitmap is read when its drawable is a BitmapDrawable; any other
        // drawable type throws and is ignored.
        ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_image);
        if (imageView != null) {
            try {
                if (imageView.getDrawable() != null)
                    item_image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            } catch (Exception ex) {
            }
        }

        // If pat was created neither in onCreate nor after login, a click does nothing.
        if (pat != null && webShareMediaItem != null) {
            // Passes this activity as the callback, so the result arrives in
            // onDownloadImageAsyncTaskFinished.
            pat.downloadImage(this, getBaseContext(), webShareMediaItem, getString(R.string.web_share_image), true);
        }
    }

    /**
     * Reads the shared static flag, which covers whichever instance last resumed or stopped.
     */
    public static boolean isActivityInBackground() {
        return inBackground;
    }


}
