/*
 * Routes the app's entry point: with a saved primary connection it forwards to the main tabs or,
 * for an incoming share, to the share screen; otherwise it shows the login fragments and waits for
 * a login callback. The login layout watches global layout changes to detect the soft keyboard and
 * slides the registered fragment root view by a share of the keyboard height, with mHasMoved
 * keeping each slide from being applied twice. Shared web links are searched for images in several
 * ways: a hidden WebView whose loaded resources are probed on worker threads, a Jsoup fetch in
 * ParseUrlTask, and, when that fetch fails with a 403 or an unsupported MIME type, a WebView that
 * hands its HTML through a JavaScript bridge to ParseHtmlTask. These paths fill or merge into
 * mImageList and end in a picking dialog or a no-image toast. A picked image is downloaded through
 * PantoAsyncTasks and passed on to the share screen.
 */
package com.jalnotix.android.activity.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.jalnotix.shared.dto.ServiceProvider;
import com.jalnotix.utils.ScopeConstants;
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
import org.springframework.social.connect.Connection;

/**
 * Implements the fragment listener interfaces so the login screens can report clicks, logins and
 * their root view back here, and the download callback so a picked image's result arrives in
 * onDownloadImageAsyncTaskFinished.
 */
public class LoginFragmentActivity extends AbstractAsyncFragmentActivity  
        implements LoginMainFragment.LoginMainFragmentListener, FragmentAnimationListener, DownloadImageAsyncTaskCallback {

    protected static final String TAG = LoginFragmentActivity.class.getSimpleName();

    // animations
    private static int ANIMATION_DURATION = 350;
    private static int LOGIN_ANIMATION_DURATION = 1000;
    private static int LOGIN_ANIMATION_CENTER_CIRCLE_SCALE_UP_DURATION = 100;

    /**
     * True while the fragment root view is shifted for the keyboard; doEnterAnimation and
     * doExitAnimation check it so a slide is not repeated, and doSuccessfullyLoginAnimation uses
     * it to decide whether to close the keyboard first.
     */
    private boolean mHasMoved = false;
    /**
     * Largest positive difference seen between the root view height and the visible height; it
     * only grows, so later slides use the tallest keyboard measured so far.
     */
    private int mHeightDifference = 0;
    /**
     * Fraction of mHeightDifference the fragment moves: with an 820 px difference the offset is
     * 820 * 0.4 = 328 px.
     */
    private float mOffsetRatio = 0.4F;

    /**
     * Registered by the current fragment through onSetFragmentRootView; while it is null the slide
     * methods start no animation but still update mHasMoved.
     */
    private View mCurrentFragmentRootView;
    private LoginMainFragment mLoginMainFragment;
    private LoginScopeFragment mLoginScopeFragment;
    private LoginRegisterFragment mLoginRegisterFragment;
    private LoginFortgotPasswordFragment mLoginForgotPasswordFragment;

    /**
     * Only looked up on the login path, so it stays null when onCreate takes the connected path.
     */
    private ImageView mLoginLogo;
    private WebView mWebView;
    /**
     * Title reported by the share WebView; null until the page reports one, so images probed
     * earlier get a share text without it.
     */
    private String mWebViewTitle;
    private long lastResourceLoadTime;
    /**
     * Set by findPrimaryPantoOperations; pantoOperations and pat stay null while no primary
     * connection can be read, and a null pat makes a picker tap do nothing.
     */
    private PantoOperations pantoOperations;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * Data URI of the launching intent, handed on to the registration activity.
     */
    private Uri mShareUri;

    private PantoAsyncTasks pat;

    private ScreenSize mScreenSize;
    private static boolean isPickingDialogShowing = false;
    /**
     * Keeps showImagePickDialog from opening a second picker; set once the dialog is shown and
     * cleared in its dismiss listener.
     */
    private boolean isImagePickDialogShowing = false;
    /**
     * Static, so it is shared by all instances: onResume sets it false and onStop true; it starts
     * true and therefore reads true before the first resume.
     */
    public static Boolean inBackground = true;

    /**
     * Chooses between forwarding and the login UI: with a primary connection it routes at once
     * through showOnConnected, otherwise it clears cached credentials, builds the login layout,
     * installs the keyboard watcher and adds the main login fragment. The notification service is
     * started in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if ( intent != null ) {
            mShareUri = intent.getData();
            mIsBackward = intent.getBooleanExtra("BackwardTransition", false);

        }

        // isConnected reads this field, so it has to be assigned before the check below.
        connectionRepository = getApplicationContext().getConnectionRepository();
        
        connectionFactory = getApplicationContext().getPantoConnectionFactory();
        
        // Runs before the branch so pat is ready if showOnConnected leads to the image picker.
        findPrimaryPantoOperations();
        if ( isConnected() ) {

            showOnConnected();
            
        } else {

            setContentView(R.layout.login_fragment_activity_layout);

            // Make sure cached credentials expired by resetting them
            SharedPreferences wmPrefs = getApplicationContext().getSharedPreferences("JalnoTixPrefsFile",
                    Context.MODE_PRIVATE);
            AmazonSharedPreferencesWrapper.clearCredentials(wmPrefs);

            mScreenSize = new ScreenSize(this);

            mLoginLogo = (ImageView) findViewById(R.id.login_logo);

            mActivityRootView = findViewById(R.id.login_root_view);
    
            // android.R.id.content is a reference to the top level content view for an Activity
            FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
    
            // The first child of the content frame is the view whose visible frame is measured and
            // which is asked to lay out again after each change.
            mChildOfContent = content.getChildAt(0);
    
            // Each global layout compares the visible height with the one from the previous pass,
            // and only a change runs the keyboard handling.
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    
                @Override
                public void onGlobalLayout() {
                    int usableHeightNow = computeUsableHeight();
                    if ( usableHeightNow != usableHeightPrevious ) {
                        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                        // Root height minus visible height: a 1920 px root with 1100 px visible
                        // gives 820.
                        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                        // Only a larger positive difference replaces the stored one, so a later,
                        // smaller report does not shrink the slide distance.
                        if ( mHeightDifference < heightDifference && heightDifference > 0 ) {
                            mHeightDifference = heightDifference;
                        }
    
                        // A difference above a quarter of the root height means the keyboard is shown
                        if ( heightDifference > (usableHeightSansKeyboard / 4) ) {
    
                            // Continuing the example, 820 is above 1920 / 4 = 480, so the fragment
                            // slides up by 328 px and the main fragment's background tint is
                            // turned on if that fragment is visible.
                            LoginFragmentActivity.this.doEnterAnimation();
    
                            LoginMainFragment mainFragment = (LoginMainFragment) getSupportFragmentManager()
                                    .findFragmentByTag(LoginMainFragment.TAG);
                            if ( mainFragment != null && mainFragment.isVisible() ) {
                                mainFragment.enableBackgourndTint(true);
                            }
    
                        } else {
                            // Below the threshold, including the first pass where
                            // usableHeightPrevious is still 0, the slide is undone only if one was
                            // made, and the tint is turned off.
                            LoginFragmentActivity.this.doExitAnimation();
    
                            LoginMainFragment mainFragment = (LoginMainFragment) getSupportFragmentManager()
                                    .findFragmentByTag(LoginMainFragment.TAG);
                            if ( mainFragment != null && mainFragment.isVisible() ) {
                                mainFragment.enableBackgourndTint(false);
                            }
                        }
    
                        mChildOfContent.requestLayout();
                        // Stored after handling so the next pass reacts only to a new height.
                        usableHeightPrevious = usableHeightNow;
                    }
                }
            });
    
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();

            // Only the login path adds a fragment; the connected path never builds the login UI.
            addLoginMainFragment();

        }

        // Start baidu service
        MessageReceivingService.startBaiduNotificationService(getApplicationContext());


    }

    /**
     * Visible height from the previous layout pass; it starts at 0, so the first pass always runs
     * the keyboard check.
     */
    private int usableHeightPrevious;
    private View mActivityRootView;
    private FrameLayout.LayoutParams frameLayoutParams;
    private View mChildOfContent;

    /**
     * Height of the window's visible display frame as seen from mChildOfContent; it shrinks while
     * the soft keyboard covers part of the window.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    /**
     * Pops entries pushed by the add...Fragment methods first; only with an empty back stack does
     * the default back action run and leave the activity.
     */
    @Override
    public void onBackPressed() {

        if ( getSupportFragmentManager().getBackStackEntryCount() == 0 ) {
            super.onBackPressed();
        } else {

            getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Marks the app as backgrounded, ends the analytics session opened in onStart and closes any
     * open progress dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
        dismissProgressDialog();

    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;

    }

    
    
    /**
     * Keeps one ProgressDialog in progressDialog, creating it on first use as indeterminate and
     * not cancellable, and on later calls only replaces its message before showing it.
     */
    @Override
    public void showProgressDialog(CharSequence text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Every finish of this activity, including the routing and share paths, uses a fade-out
        // exit.
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    /**
     * Hands the result to every fragment the support manager currently holds, so the fragment that
     * started an activity receives its result.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {

        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if(frags != null) {
            for(Fragment f : frags) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
        
    }

    /**
     * Connected means the repository has a primary connection for PantoOperations; a null
     * repository or any exception during the lookup counts as not connected.
     */
    private boolean isConnected() {

        boolean isConnected = false;

        try {

            if ( connectionRepository != null ) {

                Connection primaryTwitterConnection = (Connection) connectionRepository.findPrimaryConnection(PantoOperations.class);
                isConnected = primaryTwitterConnection != null;

            }

        } catch (Exception ex) {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Routes by the launching intent: an image share goes straight to ShareToFragmentActivity, a
     * plain-text share is searched for images, and MAIN, VIEW or no action opens TabMainActivity.
     * It also runs after a login through loginAnimation.
     */
    @SuppressLint("NewApi")
    private void showOnConnected() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        if ( action != null && action.equals(Intent.ACTION_SEND) ) {
            if ( type != null && type.startsWith("image/") ) {
                Uri url = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if ( url != null ) {
                    Intent goShareTo = new Intent();
                    goShareTo.setClass(this, ShareToFragmentActivity.class);
                    ScopeShareContentType contentType = null;
                    if ( url.toString().startsWith("file://") ) {
                        contentType = ScopeShareContentType.LOCAL_ABSOLUTE_PATH;
                    } else {
                        contentType = ScopeShareContentType.LOCAL_URI;
                    }
                    goShareTo.putExtra("ShareContentType", contentType);
                    goShareTo.setData(url);
                    startActivity(goShareTo);
                    finish();

                    doTransition();
                }

            } else if ( type != null && type.startsWith("text/plain") ) {
                // Share, general url link, or link to upload image
                String shareText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if ( shareText != null ) {
                    
                    // The whole shared text, not just its link, goes into each found image's share
                    // text.
                    final String mediaUrl = shareText;
                    ArrayList<String> urls = ScopeUtils.extractWebLinks(shareText);
                    
                    // This path replaces the login layout with one that hosts only the WebView
                    // used to find images.
                    setContentView(R.layout.shareto_invisible_webview_layout);
                    WebView view = (WebView)findViewById(R.id.shareto_webview);
                    view.getSettings().setJavaScriptEnabled(true);
                    view.getSettings().setDomStorageEnabled(true);
                    view.clearCache(true);
                    deleteDatabase("webview.db");
                    deleteDatabase("webviewCache.db");
                    view.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            // Fires at 10, 20 and so on up to 100 percent; each time the view is
                            // scrolled to its current content height after a short delay,
                            // following the page down as it grows.
                            if (progress != 0 && (progress % 10 == 0)) {
                                jumpToY(view.getContentHeight(), view);
                            }
                        }
                        
                        @Override
                        public void onReceivedTitle(WebView view, String title) {
                            super.onReceivedTitle(view, title);
                            // Kept for the share text built in onLoadResource.
                            mWebViewTitle = title;
                        }
                        
                    });
                    view.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            
                        }
                        
                        // Every resource URL gets its own thread that asks
                        // ScopeUtils.getUrlContentType for its type; image types are recorded in
                        // mImageList, while other types and any exception are dropped.
                        @Override
                        public void onLoadResource(final WebView view, final String url) {
                            super.onLoadResource(view, url);
                            Thread t = new Thread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    try {
                                        lastResourceLoadTime = new Date().getTime();
                                        WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(url);
                                        String contentTyep = webShareMediaItem.getMimeType();
                                        if (ScopeUtils.isImageContentType(contentTyep)) {
                                            // The key starts as the whole URL and is narrowed to
                                            // the file name, so the same file name under different
                                            // paths is stored once.
                                            String key = url;
                                            if ( url.contains("/") ) {
                                                int lastIndex = url.lastIndexOf("/");
                                                String imageName = url;
                                                // A URL ending in '/' has no file name, so the whole
                                                // URL stays the key.
                                                if ((lastIndex + 1) == url.length()) {
                                                    // Do not extract any names
                                                } else {
                                                    imageName = url.substring(url.lastIndexOf("/") + 1);
                                                }
                                                if (!imageName.isEmpty()) {
                                                    String[] nameContents = imageName.split("\\.");
                                                    // One or two dot-separated parts keep the name as
                                                    // is; with more, the middle parts are dropped:
                                                    // photo.thumb.jpg becomes photo.jpg.
                                                    if (nameContents.length == 1 || nameContents.length == 2) {
                                                        key = imageName;
                                                    } else if (nameContents.length > 2) {
                                                        key = new StringBuilder().append(nameContents[0]).append(".").append(nameContents[nameContents.length - 1]).toString();
                                                    }
                                                }
                                            }
                                            
                                            // Several resource threads can write at once, so the
                                            // check and the insert run under the map's lock; the
                                            // first item stored for a key is kept.
                                            synchronized (mImageList) {
                                            if (!mImageList.containsKey(key)) {
                                                // The title and a space are prefixed only when a
                                                // non-empty title is known, followed by the whole
                                                // shared text.
                                                String content = new StringBuilder().append(mWebViewTitle != null && !mWebViewTitle.isEmpty() ? mWebViewTitle + " " : "")
                                                        .append(mediaUrl)
                                                        .toString();
                                                webShareMediaItem.setShareText(content);
                                                mImageList.put(key, webShareMediaItem);
                                            }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        
                                    }
                                }
                            });
                            t.start();
                            
                            lastResourceLoadTime = new Date().getTime();
                        }
                        
                        
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // On finish the cache is cleared again and the view jumps to the end
                            // of the loaded content.
                            view.clearCache(true);
                            jumpToY(view.getContentHeight(), view);
                            
                        }
                    });
                    
                    // Only the first link in the text is loaded; with no link nothing loads and
                    // the delayed check below ends in the no-image toast.
                    if ( urls != null && urls.size() > 0 ) {
                        view.loadUrl(urls.get(0));
                    }

                    showProgressDialog(getString(R.string.web_load_images));
                    
                    // Offer the images collected while loading after a fixed delay
                    view.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Runs 10 s after the load starts, whether or not the page has
                            // finished; the picker is built from what mImageList holds at that
                            // moment.
                            dismissProgressDialog();
                            
                            if (!mImageList.isEmpty()) {
                                showImagePickDialog(mImageList);
                                
                            } else {
                                ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                                finish();
                            }
                        }
                    }, 10 * 1000);
                }
            }
        } else if ( action == null || action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW) ) {
            // Go to tabmainactivity
            
            Intent goMainTab = new Intent();
            goMainTab.setClass(this, TabMainActivity.class);
            startActivity(goMainTab);
            // Reports RESULT_OK to any caller waiting for a result before finishing.
            setResult(RESULT_OK, new Intent());
            finish();
            
            doTransition();
        
        }

    }

    /**
     * Posts a scroll to (0, y) to run 300 ms later on the view's thread; the values are copied
     * into final locals for the runnable.
     */
    private void jumpToY(int y, WebView view) {
        final int yLocation = y;
        final WebView webView = view;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(0, yLocation);
            }
        }, 300);
    }
    
    /**
     * Picks the exit transition from the direction flags: backward wins over forward, and with
     * neither set no transition is used. The login callbacks here clear both flags before routing,
     * so routing after a login uses no transition.
     */
    @SuppressLint("InlinedApi")
    private void doTransition() {

        if ( mIsBackward ) {
            ScopeUtils.backwardTransitionNormal(this);
        } else if ( mIsForward ) {
            ScopeUtils.forwardTransitionNormal(this);
        } else {
            ScopeUtils.noTransition(this);
        }
    }

    /**
     * The main fragment is the root screen: it replaces the container without a back-stack entry,
     * so back from it leaves the activity. It receives the launching intent's extras as its
     * arguments.
     */
    private void addLoginMainFragment() {

        if ( mLoginMainFragment == null ) {
            mLoginMainFragment = new LoginMainFragment();
        }

        mLoginMainFragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                .replace(R.id.fragment_container, mLoginMainFragment, LoginMainFragment.TAG).commit();
    }

    /**
     * Hides the logo, reuses a fragment already registered under the tag or creates one, and
     * pushes the replacement onto the back stack so onBackPressed returns to the previous screen.
     */
    private void addLoginScopeFragment() {

        onHideLogo();

        mLoginScopeFragment = (LoginScopeFragment) getSupportFragmentManager().findFragmentByTag(LoginScopeFragment.TAG);

        if ( mLoginScopeFragment == null ) {
            mLoginScopeFragment = new LoginScopeFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        ft.replace(R.id.fragment_container, mLoginScopeFragment, LoginScopeFragment.TAG);
        ft.addToBackStack(LoginScopeFragment.TAG);
        ft.commit();

    }

    /**
     * Same pattern as addLoginScopeFragment, for the registration screen.
     */
    private void addLoginRegisterFragment() {

        onHideLogo();

        mLoginRegisterFragment = (LoginRegisterFragment) getSupportFragmentManager().findFragmentByTag(LoginRegisterFragment.TAG);

        if ( mLoginRegisterFragment == null ) {
            mLoginRegisterFragment = new LoginRegisterFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        ft.replace(R.id.fragment_container, mLoginRegisterFragment, LoginRegisterFragment.TAG);
        ft.addToBackStack(LoginRegisterFragment.TAG);
        ft.commit();

    }

    /**
     * Same pattern for the forgot-password screen, but the logo is left as it is.
     */
    private void addLoginForgotPasswordFragment() {

        mLoginForgotPasswordFragment = (LoginFortgotPasswordFragment) getSupportFragmentManager().findFragmentByTag(
                LoginFortgotPasswordFragment.TAG);
        if ( mLoginForgotPasswordFragment == null ) {
            mLoginForgotPasswordFragment = new LoginFortgotPasswordFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        ft.replace(R.id.fragment_container, mLoginForgotPasswordFragment, LoginFortgotPasswordFragment.TAG);
        ft.addToBackStack(LoginRegisterFragment.TAG);
        ft.commit();

    }

    // Callback methods
    @Override
    public void onLoginRegisterClicked() {

        // Registration runs as its own activity and receives the share URI from the launching
        // intent when there is one.
        Intent intent = new Intent(getBaseContext(), LoginRegisterFragmentActivity.class);
        if(mShareUri != null) {

            intent.setData(mShareUri);
        }

        startActivity(intent);

    }

    @Override
    public void onLoginFacebookClicked() {

    }

    @Override
    public void onLoginTwitterClicked() {

    }

    /**
     * Both direction flags are cleared so the routing that follows uses no transition.
     */
    @Override
    public void onLoginFacebookSuccess() {
        mIsBackward = false;
        mIsForward = false;
        doSuccessfullyLoginAnimation();
    }

    @Override
    public void onLoginTwitterSuccess() {
        mIsBackward = false;
        mIsForward = false;
        doSuccessfullyLoginAnimation();
    }

    /**
     * Records which social provider was used under the login_type preference before routing;
     * providers other than WC, WB and QQ store 0.
     */
    @Override
    public void onLoginSocialMediaSuccess(ServiceProvider provider) {
        mIsBackward = false;
        mIsForward = false;
        int type = 0;
        if ( provider == ServiceProvider.WC ) {
            type = ScopeConstants.Login_WeChat;
        } else if ( provider == ServiceProvider.WB ) {
            type = ScopeConstants.Login_Sina;
        } else if ( provider == ServiceProvider.QQ ) {
            type = ScopeConstants.Login_QQ;
        }
        // commit writes synchronously, so the value is stored before routing finishes this
        // activity.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("login_type", type).commit();
        
        doSuccessfullyLoginAnimation();
    }

    @Override
    public void onForgotPasswordClicked() {
        Intent intent = new Intent(getBaseContext(), LoginForgotPasswordFragmentActivity.class);
        startActivity(intent);
    }

    @Override
    public void onLoginWechatClicked() {

    }

    @Override
    public void onLoginWeiboClicked() {

    }

    @Override
    public void onLoginQQClicked() {

    }

    private void enterLoginScopeAnimation() {

    }

    /**
     * Slides the registered fragment root view by offset pixels, where a negative offset moves it
     * up. The animation does not fill after, so when it ends the view is laid out again at its
     * shifted top and stays there until the next layout pass. mHasMoved is set at once, not when
     * the animation ends.
     */
    private void commonEnterAnimation(float offset) {

        TranslateAnimation animSlideUP = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -0.15F);

        animSlideUP.setDuration(ANIMATION_DURATION);
        animSlideUP.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideUP.setFillAfter(true);

        TranslateAnimation animSlideUPFragment = new TranslateAnimation(0F, 0F, 0f, offset);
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
                if ( mCurrentFragmentRootView != null ) {
                    int left = mCurrentFragmentRootView.getLeft();
                    // The cast truncates toward zero: an offset of -327.6 becomes -327, so a view
                    // with top 500 is placed at top 173.
                    int top = mCurrentFragmentRootView.getTop() + (int) offset;
                    int width = mCurrentFragmentRootView.getWidth();
                    int height = mCurrentFragmentRootView.getHeight();
                    mCurrentFragmentRootView.clearAnimation();
                    mCurrentFragmentRootView.layout(left, top, left + width, top + height);
                }
            }
        });

        if ( mCurrentFragmentRootView != null ) {
            mCurrentFragmentRootView.startAnimation(animSlideUPFragment);
        }

        mHasMoved = true;
    }

    /**
     * Undoes the enter slide: the view animates from -offset back to 0 and holds that end state
     * with fill-after. No manual relayout is done, and mHasMoved is cleared at once.
     */
    private void commonExitAnimation(float offset) {

        TranslateAnimation animSlideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -0.15F,
                Animation.RELATIVE_TO_PARENT, 0f);

        animSlideDown.setDuration(ANIMATION_DURATION);
        animSlideDown.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideDown.setFillAfter(true);

        TranslateAnimation animSlideUPFragment = new TranslateAnimation(0F, 0F, -1F * offset, 0F);
        animSlideUPFragment.setDuration(ANIMATION_DURATION);
        animSlideUPFragment.setStartTime(getResources().getInteger(R.integer.activity_transition_duration_slow));
        animSlideUPFragment.setFillAfter(true);

        if ( mCurrentFragmentRootView != null ) {
            mCurrentFragmentRootView.startAnimation(animSlideUPFragment);
        }

        mHasMoved = false;
    }

    /**
     * Caches the API of the primary connection and wraps it in PantoAsyncTasks; if the lookup
     * fails for any reason, both fields keep their previous values.
     */
    private void findPrimaryPantoOperations() {
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
            
        } catch (Exception e1) {

        }
    }

    /**
     * Runs after a login: refreshes pantoOperations from the new connection, routes through
     * showOnConnected and marks the view as not moved.
     */
    private void loginAnimation(float offset) {
        findPrimaryPantoOperations();
        showOnConnected();
        mHasMoved = false;
    }

    /**
     * Slides the fragment root view by offset, lays it out at the shifted top when the slide ends
     * and only then pops the back stack.
     */
    private void backAnimation(float offset) {

        TranslateAnimation animSlideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -0.15F,
                Animation.RELATIVE_TO_PARENT, 0f);

        animSlideDown.setDuration(ANIMATION_DURATION);
        animSlideDown.setFillAfter(true);

        TranslateAnimation animSlideDownFragment = new TranslateAnimation(0F, 0F, 0F, offset);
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
                if ( mCurrentFragmentRootView != null ) {
                    int left = mCurrentFragmentRootView.getLeft();
                    int top = mCurrentFragmentRootView.getTop() + (int) offset;
                    int width = mCurrentFragmentRootView.getWidth();
                    int height = mCurrentFragmentRootView.getHeight();
                    mCurrentFragmentRootView.clearAnimation();
                    mCurrentFragmentRootView.layout(left, top, left + width, top + height);
                }

                LoginFragmentActivity.this.getSupportFragmentManager().popBackStack();
            }
        });

        if ( mCurrentFragmentRootView != null ) {
            mCurrentFragmentRootView.startAnimation(animSlideDownFragment);
        }

        mHasMoved = false;
    }

    private void logoFadeIn() {
        Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
        animFadein.setDuration(getResources().getInteger(R.integer.activity_transition_duration_fast));
    }

    private void logoFadeOut() {
        Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out);
        animFadeOut.setDuration(getResources().getInteger(R.integer.activity_transition_duration_fast));

    }

    /**
     * Fragments pass their root view here so the keyboard slides move whichever screen is current.
     */
    @Override
    public void onSetFragmentRootView(View rootView) {

        mCurrentFragmentRootView = rootView;
    }

    /**
     * Generic login success from a fragment, handled the same way as the social logins.
     */
    @Override
    public void onLogin() {
        mIsBackward = false;
        mIsForward = false;
        doSuccessfullyLoginAnimation();
    }

    /**
     * The null check covers the connected path, where the logo is never looked up.
     */
    @Override
    public void onHideLogo() {
        if ( mLoginLogo != null ) {
            mLoginLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onShowLogo() {
        
    }
    // End callback methods

    private void doEnterAnimation() {
        // A negative offset moves the view up; it is skipped while the view is already moved, so a
        // repeated keyboard report does not slide it further.
        if ( !mHasMoved ) {
            commonEnterAnimation(mHeightDifference * -1 * mOffsetRatio);
        }
    }
    
    /**
     * A positive offset of the same size undoes the enter slide; nothing happens if no slide was
     * made.
     */
    private void doExitAnimation() {
        if ( mHasMoved ) {
            commonExitAnimation(mHeightDifference * mOffsetRatio);
        }
    }

    private void doBackAnimation() {
        if ( mHasMoved ) {
            backAnimation(mHeightDifference * mOffsetRatio);
        }
    }

    /**
     * With the view moved, it hides the keyboard and plays a 350 ms scale on the logo whose start
     * and end factors are both 1, so the logo does not change and routing runs when that scale
     * ends; otherwise routing runs at once.
     */
    private void doSuccessfullyLoginAnimation() {
        if ( mHasMoved ) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            scaleAnimation.setDuration(ANIMATION_DURATION);
            scaleAnimation.setFillAfter(true);

            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    LoginFragmentActivity.this.loginAnimation(mHeightDifference * mOffsetRatio);

                }
            });

            hideKeyboard();
            
            mLoginLogo.startAnimation(scaleAnimation);

        } else {

            loginAnimation(mHeightDifference * mOffsetRatio);

        }
    }
    
    /**
     * Needs mActivityRootView's window token, so it depends on the login layout having been set.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mActivityRootView.getWindowToken(), 0);

    }

    /**
     * From API 11 the task goes to the thread-pool executor so it runs in parallel with other
     * AsyncTasks; older versions use execute.
     */
    private void parseUrl(String urlString) {
        if (Build.VERSION.SDK_INT >= 11) {
            new ParseUrlTask(urlString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ParseUrlTask(urlString).execute();
        }
    }
    
    private void parseHtml(String html) {
        if (Build.VERSION.SDK_INT >= 11) {
            new ParseHtmlTask(html).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ParseHtmlTask(html).execute();
        }

    }

    /**
     * Shows the given images in a two-column staggered grid inside a full-width dialog; tapping an
     * item starts its download, and any dismissal, whether from the back icon or a touch outside,
     * finishes the activity. No dialog is shown if one is already showing or the activity is
     * finishing.
     */
    private void showImagePickDialog(final ArrayMap<String, WebShareMediaItem> imageList) {

        if (!isImagePickDialogShowing) {
            isPickingDialogShowing = true;

            final Dialog dialog = new Dialog(this,R.style.DialogFadeInAndOutAnimation);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_share_image_from_web, null);

            ImageView back = (ImageView) dialogView.findViewById(R.id.dialog_pick_web_image_back);

            dialog.setContentView(dialogView);

            dialog.setCanceledOnTouchOutside(true);

            recyclerView = (RecyclerView) dialogView
                    .findViewById(R.id.dialog_pick_web_image_recycler_view);
            recyclerView.setHasFixedSize(true);

            layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // The adapter gets imageList itself, so grid positions index the same ArrayMap that
            // onRecyclerviewItemClick reads.
            adapter = new WebImageShareRecyclerViewAdapter(imageList, getBaseContext());
            recyclerView.setAdapter(adapter);

            ((WebImageShareRecyclerViewAdapter) adapter)
                    .setOnItemClickListener(new WebImageShareRecyclerViewAdapter.OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, int position) {

                            onRecyclerviewItemClick(view, position, imageList);
                        }
                    });

            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (dialog != null) {

                        dialog.dismiss();

                    }

                }
            });

            // Full width, content height and centred gravity are prepared here and applied only
            // after show.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;

            dialog.setOnDismissListener(new Dialog.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isImagePickDialogShowing = false;
                    // Dismissal ends the whole share flow; the activity does not go back to the
                    // login screen from here.
                    LoginFragmentActivity.this.finish();
                }
            });

            if (!isFinishing()) {
                dialog.show();

                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                isImagePickDialogShowing = true;
            }

        }

    }
    
    /**
     * A null result is treated as a failed download: an error toast is shown and the activity
     * closes; otherwise the local file goes to the share screen.
     */
    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem result, String url) {
        if (result != null) {
            startShareToScope(result, url);
        } else {
            ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
            this.finish();
        }
    }
    
    /**
     * Passes the downloaded file's path as an absolute-path share, together with the source URL
     * and the item's image type, and then closes this activity.
     */
    private void startShareToScope(LocalMediaItem localMediaItem, String url) {
        if (localMediaItem != null) {
            
            Uri imageFileUri = Uri.parse(localMediaItem.getPath());
            
            Intent goShareTo = new Intent();
            goShareTo.setClass(this, ShareToFragmentActivity.class);
            goShareTo.setData(imageFileUri);
            goShareTo.putExtra("ShareContentType", ScopeShareContentType.LOCAL_ABSOLUTE_PATH);
            goShareTo.putExtra("ShareContentUrl", url);
            
            goShareTo.putExtra("ShareLocalMediaItemType", localMediaItem.getImageType());
            
            startActivity(goShareTo);
            finish();
            doTransition();
        }
    }
    
    /**
     * Candidate images keyed by a derived file name or URL; the WebView resource threads write it
     * under its lock, loadJson adds to it, and the parse tasks merge it into their own results so
     * every source is offered together.
     */
    private ArrayMap<String, WebShareMediaItem> mImageList = new ArrayMap<String, WebShareMediaItem>();
    
    /**
     * position is read with valueAt, so it depends on the adapter listing items in ArrayMap order;
     * a null list or item, or a null pat, means no download starts.
     */
    public void onRecyclerviewItemClick(View view, int position, ArrayMap<String, WebShareMediaItem> imageList) {
        WebShareMediaItem webShareMediaItem = (imageList == null ? null : imageList.valueAt(position));

        String filePath = (webShareMediaItem == null ? null : webShareMediaItem.getUrl());
        
        ImageView previewImage = (ImageView) view
                .findViewById(R.id.grid_image);
        Bitmap bitmap = null;
        if (previewImage != null && previewImage.getDrawable() != null) {
            try {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) previewImage
                        .getDrawable();
                bitmap = bitmapDrawable.getBitmap();
            } catch (Exception ex) {
            }
        }

        if (pat != null && webShareMediaItem != null) {
            pat.downloadImage(this,
                    getBaseContext(),
                    webShareMediaItem, getString(R.string.web_share_image), true);
        }
    }

    /**
     * Walks a JSON tree depth first and records at most one image per object: the last string
     * value in that object that looks like an absolute or protocol-relative image URL. Its share
     * text is the object's title, itemName or name value, if any, followed by the object's url
     * value or else the url argument. Nested objects and arrays of objects are walked the same
     * way, each adding its own entry.
     */
    private void loadJson(JSONObject json, final String url) {
        
        String picUrl = null;
        String title = null;
        String itemUrl = null;
        
        Iterator<?> json_keys = json.keys();

        while (json_keys.hasNext()) {
            String json_key = (String) json_keys.next(); 
            
            lastResourceLoadTime = new Date().getTime();
            
            Object object = null;
            try {
                object = json.get(json_key);
            } catch (JSONException ex) {
                
            }

            if (object != null ) {
                
                
                if (object instanceof String) {
                    // Lower-cased only for the tests; the stored URL keeps its original case.
                    String value = ((String) object).toLowerCase();
                    
                    if (
                            (
                                    value.endsWith(".jpg") ||
                                    value.endsWith(".jpeg") ||
                                    value.endsWith(".png") ||
                                    value.endsWith(".gif") ||
                                    value.endsWith(".webp")
                            ) &&
                            (
                                    value.startsWith("http://")||
                                    value.startsWith("https://")||
                                    value.startsWith("//")
                            )
                    ) {
                        picUrl = (String) object;
                        if ( picUrl.startsWith("//") ) {
                            picUrl = "http:" + picUrl;
                        }
                        
                    }
                    
                    // Key matching ignores case, and the last matching key in the object wins.
                    if (json_key.equalsIgnoreCase("title") || json_key.equalsIgnoreCase("itemName") || json_key.equalsIgnoreCase("name")) {
                        title = (String) object;
                    }
                    
                    if (json_key.equalsIgnoreCase("url")) {
                        if (value.startsWith("http://")||
                                value.startsWith("https://")||
                                value.startsWith("//")) {
                            itemUrl = (String) object;
                            if (itemUrl.startsWith("//")) {
                                itemUrl = "http:" + itemUrl;
                            }
                        }
                    }
                } else if ( object instanceof JSONArray ) {
                    for (int i = 0; i < ((JSONArray) object).length(); i++) {
                        
                        JSONObject obj = null;
                        try {
                            // A JSONException from get is only logged, and that element is
                            // skipped.
                            obj = (JSONObject) ((JSONArray) object).get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        if (obj != null) {
                            loadJson(obj, url);
                        }
                    }
                } else if ( object instanceof JSONObject ) {
                    // It's another JSONObject.
                    loadJson((JSONObject) object, url);
                }
            }
        }
        
        if (picUrl != null) {
            if (!mImageList.containsKey(picUrl)) {
                String shareText = itemUrl == null ? url : itemUrl;
                if (title != null) shareText = title + " " + shareText;
                mImageList.put(picUrl, new WebShareMediaItem(picUrl, shareText, picUrl.substring(picUrl.lastIndexOf(".") + 1), false));
            }
        }
    }
    
    /**
     * Registered as HTMLOUT on the fallback WebView; processHTML receives the markup sent by the
     * script injected in PantoWebViewClient.onPageFinished and hands it to ParseHtmlTask.
     */
    @SuppressLint("JavascriptInterface")
    final class ScopeJavaScriptInterface {
        
        @JavascriptInterface
        public void processHTML(String html) {
            
            parseHtml(html);
            
            
        }
    }
    
    /**
     * Drives the fallback WebView: keeps navigation inside the view, arms a 30 s timeout on each
     * page start and, when a page finishes, disarms it and injects a script that sends the page
     * HTML to HTMLOUT.
     */
    final class PantoWebViewClient extends WebViewClient {
        /**
         * Shared by every timer this client starts; once any page finishes, no pending timer stops
         * the load.
         */
        boolean timeout = true;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the target in the same view and returns true so the navigation is not handed
            // to another app.
            view.loadUrl(url);
            
            return true;
        };
        
        @Override
        public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressDialog("Loading images...");
            
            // Give up if the page has not finished loading after 30 seconds
            new Thread(new Runnable() {
                
                @Override
                public void run() {

                    try {
                        // The wait runs on a plain thread; the check and its effects are posted to
                        // the UI thread, where the WebView and finish are used.
                        Thread.sleep(30 * 1000);
                        
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    LoginFragmentActivity.this.runOnUiThread(new Runnable() {
                        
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
            }).start();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            timeout = false;
            
            // The script reads the html element's inner markup, wraps it in html tags and calls
            // processHTML on the HTMLOUT object registered on this view.
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            
            super.onPageFinished(view, url);
        };
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
    }
    
    /**
     * Extracts images from markup received from the WebView: absolute img sources and og:image
     * meta contents with a usable probed type. It then merges in mImageList and shows the picker
     * or a no-image toast.
     */
    private class ParseHtmlTask extends AsyncTask<Void, Void, ArrayMap<String, WebShareMediaItem>> {
        String html = null;
        String shareText = null;
        
        ParseHtmlTask(String html) {
            this.html = html;
            this.shareText = html;
        }
        
        @Override
        protected void onPreExecute() {
        }
        
        @Override
        protected ArrayMap<String, WebShareMediaItem> doInBackground(Void... params) {
            ArrayMap<String, WebShareMediaItem> imageList = new ArrayMap<String, WebShareMediaItem>();
            
            // When getMimeType reports an image type for the input, the input is stored as the
            // only image.
            String contentType = ScopeUtils.getMimeType(html);
            
            if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
                imageList.put(html, new WebShareMediaItem(html, this.shareText, contentType, false));
                
            } else {
                String urlForJsoup = ScopeUtils.formUrl(html);
                try {
                    // Method 1: get the <img src="xxx">
                    Document doc = Jsoup.parse(urlForJsoup);
                    // Jsoup.parse is given no base URI here, so absUrl returns an empty string for
                    // a relative src and that image is skipped.
                    for(Element element : doc.getElementsByTag("img")) {
                        
                        String srcUrl = element.absUrl("src");
                        if (srcUrl != null && !srcUrl.isEmpty() && !imageList.containsKey(srcUrl)) {
                            WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(srcUrl);
                            
                            String contentTyep = webShareMediaItem.getMimeType();
                            
                            // Images whose probed type is empty or "txt" are dropped.
                            if (!contentTyep.isEmpty() && !contentTyep.equalsIgnoreCase("txt")) {
                                webShareMediaItem.setShareText(this.shareText);
                                imageList.put(srcUrl, webShareMediaItem);
                            }
                        }
                    }
                    
                    // Method 2: get the <meta property="og:image" content="xxx">
                    
                    for (Element og : doc.getElementsByTag("meta")) {
                        if (og.attr("property").toString().equalsIgnoreCase("og:image")) {
                            String ogDescription = og.attr("content").toString();
                            if (ogDescription != null && !ogDescription.isEmpty() && !imageList.containsKey(ogDescription)) {
                                WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(ogDescription);
                                // An og:image content URL is kept only if its probed type is not
                                // empty.
                                if (!webShareMediaItem.getMimeType().isEmpty()) {
                                    webShareMediaItem.setShareText(this.shareText);
                                    imageList.put(ogDescription, webShareMediaItem);
                                }
                            }
                        }
                    }
                    
                    doc.getElementsByTag("script");
                } catch (Exception ex) {
                }
            }
            
            // An exception during parsing returns whatever was collected up to that point.
            return imageList;
        }
        
        @Override
        protected void onPostExecute(ArrayMap<String, WebShareMediaItem> result) {

            dismissProgressDialog();
            
            // mImageList entries are added only where the result has no such key, so the parsed
            // item wins on a clash.
            for (String key : mImageList.keySet()) {

                if (!result.containsKey(key)) {
                    result.put(key, mImageList.get(key));
                }
            }
            
            if (result == null || result.isEmpty()) {
                ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                LoginFragmentActivity.this.finish();
            } else {
                showImagePickDialog(result);
            }
        }
    };
    
    /**
     * Fetches each link in the shared text with Jsoup and collects its images; a link that itself
     * has an image MIME type is stored directly. A malformed link is skipped, but any other
     * failure abandons all links and returns null, noting a 403 or an unsupported MIME type so
     * onPostExecute can fall back to loading the first link in a WebView.
     */
    private class ParseUrlTask extends AsyncTask<Void, Void, ArrayMap<String, WebShareMediaItem>> {

        boolean isAccessForbidden = false;
        boolean isUnsupportedMimeType = false;
        /**
         * Filled across all links, so an image found for an earlier link keeps its entry when a
         * later link finds the same URL.
         */
        ArrayMap<String, WebShareMediaItem> imageList = new ArrayMap<String, WebShareMediaItem>();
        ArrayList<String> urls = null;

        String shareText = null;

        ParseUrlTask(String url) {
            shareText = url;

            // Only the extracted links are fetched; shareText keeps the full text for every item.
            urls = ScopeUtils.extractWebLinks(url);

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.web_load_images));
        }

        @Override
        protected ArrayMap<String, WebShareMediaItem> doInBackground(Void... params) {

            try {
                for (String url : urls) {

                    // Try to load image mime type for the URL first:
                    String contentType = ScopeUtils.getMimeType(url);
                    if (contentType != null && contentType.toLowerCase().startsWith("image/")) {

                        imageList.put(url, new WebShareMediaItem(url, shareText, contentType, false));

                    } else {

                        // url is not image, start parsing URL
                        String urlForJsoup = ScopeUtils.formUrl(url);

                        try {
                            
                            // Method 1: get the <img src="xxx">
                            Document doc = Jsoup.connect(urlForJsoup).get();
                            // A fetched document has the page as its base URI, so absUrl resolves
                            // relative src values against it.
                            for(Element element : doc.getElementsByTag("img")) {
                                
                                String srcUrl = element.absUrl("src");
                                
                                
                                if (srcUrl != null && !srcUrl.isEmpty() && !imageList.containsKey(srcUrl)) {
                                    WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(srcUrl);
                                    
                                    String contentTyep = webShareMediaItem.getMimeType();
                                    
                                    if (!contentTyep.isEmpty() && !contentTyep.equalsIgnoreCase("txt")) {
                                        webShareMediaItem.setShareText(this.shareText);
                                        imageList.put(srcUrl, webShareMediaItem);
                                    }
                                }
                            }

                            // Method 2: get the <meta property="og:image" content="xxx">
                            
                            for (Element og : doc.getElementsByTag("meta")) {
                                if (og.attr("property").toString().equalsIgnoreCase("og:image")) {
                                    String ogDescription = og.attr("content").toString();
                                    if (ogDescription != null && !ogDescription.isEmpty() && !imageList.containsKey(ogDescription)) {
                                        WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(ogDescription);
                                        if (!webShareMediaItem.getMimeType().isEmpty()) {
                                            webShareMediaItem.setShareText(this.shareText);
                                            imageList.put(ogDescription, webShareMediaItem);
                                        }
                                    }
                                }
                            }
                            
                        } catch (MalformedURLException e) {
                            // A malformed link skips only that link; the loop continues with the
                            // next one.
                            continue;
                        }

                    }
                }

                return imageList;

            } catch (HttpStatusException ex) {
                // A 403 is remembered so onPostExecute can fall back to a WebView load; other HTTP
                // errors only make the task return null.
                if (ex.getStatusCode() == 403) {
                    isAccessForbidden = true;
                }

            } catch (UnsupportedMimeTypeException ex) {
                isUnsupportedMimeType = true;

            } catch (IOException ex2) {
                ;

            } catch (Exception ex3) {
                ;
            }

            // Reached only after an exception; the partial imageList is discarded.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayMap<String, WebShareMediaItem> result) {

            // A non-empty result is merged with mImageList, parsed items winning on key clashes,
            // and offered in the picker.
            if (result != null && !result.isEmpty()) {
                for (String key : mImageList.keySet()) {

                    if (!result.containsKey(key)) {
                        result.put(key, mImageList.get(key));
                    }
                }
                
                dismissProgressDialog();
                showImagePickDialog(result);
            } else if (!isAccessForbidden && !isUnsupportedMimeType) {
                if (mImageList.isEmpty()) {
                    dismissProgressDialog();
                    ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                    LoginFragmentActivity.this.finish();
                } else {
                    showImagePickDialog(mImageList);
                }
            } else if (urls != null && !urls.isEmpty()) {
                // Load the page in a WebView and hand its HTML to the JavaScript interface
                WebView view = new WebView(getBaseContext());
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setDomStorageEnabled(true);

                // HTMLOUT must match the object name used by the script injected in
                // PantoWebViewClient.onPageFinished.
                view.addJavascriptInterface(new ScopeJavaScriptInterface(), "HTMLOUT");

                WebViewClient client = new PantoWebViewClient();
                view.setWebViewClient(client);
                view.loadUrl(urls.get(0));
            }

        }

    }

    /**
     * Reads the shared inBackground flag, so it reflects whichever instance was last resumed or
     * stopped.
     */
    public static boolean isActivityInBackground() {

        return inBackground;
    }


}
