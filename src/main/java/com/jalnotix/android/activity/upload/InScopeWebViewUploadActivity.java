/*
 * Runs an in-app browser from which the user picks images on web pages and uploads one to the
 * scope passed in the "Scope" intent extra. While a page loads, each resource URL is checked on
 * its own thread, and image resources go into mImageList with share text built from the page title
 * and address. That map is cleared when a different URL starts loading, and its accesses from the
 * UI thread and resource threads are synchronized on the map. The search-media button copies the
 * collected items into a selection activity. A second path reads page HTML through a JavaScript
 * bridge, parses it into candidates in ParseHtmlTask, merges in mImageList and shows a picker
 * dialog. A picked tile is downloaded, and the download callback starts UploadMediaService with
 * the file path and share text.
 */
package com.jalnotix.android.activity.upload;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.login.WebImageShareRecyclerViewAdapter;
import com.jalnotix.android.asynctask.DownloadImageAsyncTaskCallback;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements DownloadImageAsyncTaskCallback so a finished image download comes back through
 * onDownloadImageAsyncTaskFinished, which queues the upload.
 */
public class InScopeWebViewUploadActivity extends AsyncAppCompatWithTransitionActivity implements DownloadImageAsyncTaskCallback {

    private final static String TAG = InScopeWebViewUploadActivity.class.getSimpleName();

    private WebView mWebView;
    private User mCurrentUser = null;
    protected Intent mIntent;
    private TextView mWebViewGo;
    protected ImageView mWebViewCancel;
    protected ImageView mWebViewSearchMedia;
    protected EditText mWebViewAddress;
    protected ImageView mSelectMediaUpload;
    protected RelativeLayout mUploadActionBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String mWebViewTitle;
    protected Intent mServiceIntent;
    private ImageLoader mImageLoader;
    protected DisplayImageOptions mDisplayOptionsAvatar;
    private String mScopeNameText;
    private String mScopeDescriptionText;
    private long mMediaScopeId = 0;
    /**
     * Stays 0 when the intent carries no "Scope" extra, and is passed on to the upload service
     * either way.
     */
    private long mScopeId = 0;
    private ScopeBase mScopeItem;
    private ImageView mWebViewBack;
    private ImageView mWebViewForward;
    /**
     * Static, so its value is shared by every instance of this activity; onPageStarted compares
     * each new URL against it to decide whether to clear the collected images.
     */
    private static String mLastLoadedUrl = "";
    private ProgressBar mProgressBar;
    private long mMyUserId;

    protected List<String> mediaToBeUploaded = new ArrayList<>();
    protected List<LocalMediaItem> entries;
    protected ArrayList<LocalMediaItem> imagesToShow = new ArrayList<>();

    /**
     * Holds the millisecond time of the most recent resource load or JSON key seen.
     */
    private long lastResourceLoadTime;

    private PantoOperations pantoOperations;
    private static boolean isPickingDialogShowing = false;

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is opened in onStart and closed in onStop, so it covers only the
        // time the activity is visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user id stays 0 if the base class has no preference object; it is sent as the
        // "UserId" extra with every upload.
        if (mScopeUserSharedPreference != null ) {
            mMyUserId = mScopeUserSharedPreference.getUserId();
        }
        setContentView(R.layout.in_scope_webview_upload_activity_layout);
        try {
            // Any failure here leaves pantoOperations null; the exception is swallowed so the
            // browser still opens.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            // Ignore
        }

        mIntent = getIntent();
        // Without this extra, mScopeId stays 0 and mScopeNameText stays null, and both are still
        // put into the upload intent.
        mScopeItem = (ScopeBase) mIntent.getSerializableExtra("Scope");
        if (mScopeItem != null) {
            mScopeId = mScopeItem.getId();
            mScopeNameText = mScopeItem.getCaption();
        }
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Avatar options show the default avatar while loading, for empty URIs and on failure;
        // they decode as RGB_565 (2 bytes per pixel), cache on disk but not in memory, and round
        // corners with a 95dp radius converted to pixels.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default).bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(ScopeUtils.convertDpToPixel(95, getBaseContext()))).handler(new Handler()).build();

        mWebView = (WebView) findViewById(R.id.search_media_webview);
        mWebViewAddress = (EditText) findViewById(R.id.webview_address);
        mWebViewGo = (TextView) findViewById(R.id.webview_go);
        mWebViewCancel = (ImageView) findViewById(R.id.webview_cancel);
        mWebViewSearchMedia = (ImageView) findViewById(R.id.webview_search_media);
        mWebViewBack = (ImageView) findViewById(R.id.webview_back);
        mWebViewForward = (ImageView) findViewById(R.id.webview_forward);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.search_media_webview_swiperefresh);
        mProgressBar = (ProgressBar) findViewById(R.id.in_scope_webview_progressBar);

        // A maximum of 100 matches the 0–100 range that onProgressChanged reports.
        mProgressBar.setMax(100);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        // The refresh spinner is pulled down to 100dp, converted to pixels for this screen.
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(100, getBaseContext()));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        if (mWebView != null) {

            // JavaScript and DOM storage let script-driven pages render. Wide viewport with
            // overview mode fits the page to the screen width. Built-in zoom with hidden controls
            // leaves pinch zoom only.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            // Clearing the cache and deleting the WebView database files makes each session start
            // without pages cached from earlier visits.
            mWebView.clearCache(true);

            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");

            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Kept so onLoadResource can prefix the share text with the page title;
                    // onPageStarted resets it to "".
                    mWebViewTitle = title;
                }

                public void onProgressChanged(WebView view, int progress) {
                    mProgressBar.setProgress(progress);
                    // The bar hides once progress reaches 100; onPageStarted sets it back to 0 and
                    // shows it for the next load.
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, progress);
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The search-media button stays hidden while a page loads and returns in
                    // onPageFinished, so the picker opens only for a finished page.
                    mWebViewSearchMedia.setVisibility(View.GONE);
                    mWebViewTitle = "";
                    if (mWebViewAddress != null) {
                        mWebViewAddress.setText(url);
                    }
                    // The image map is cleared only when the new URL differs from the last one
                    // started, so reloading the same URL keeps what was already collected.
                    if (mImageList != null && !mLastLoadedUrl.equals(url)) {
                        synchronized (mImageList) {
                            mImageList.clear();
                        }
                    }

                    // Updated after the comparison so the next page start compares against this
                    // URL.
                    mLastLoadedUrl = url;

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (mWebViewAddress != null) {
                        mWebViewAddress.setText(url);
                    }
                    // The cache is cleared again after each page, so nothing is kept between page
                    // loads.
                    mWebView.clearCache(true);
                    // Stops the pull-to-refresh spinner when a page finishes or fails; otherwise a
                    // refresh would keep spinning.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mWebViewSearchMedia.setVisibility(View.VISIBLE);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onLoadResource(WebView view, final String url) {

                    super.onLoadResource(view, url);
                    // The content-type lookup runs on a new thread for each resource, off the UI
                    // thread; any exception is swallowed, so a failed lookup only drops that
                    // resource.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                lastResourceLoadTime = new Date().getTime();
                                WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(url);
                                String contentType = webShareMediaItem.getMimeType();
                                if (ScopeUtils.isImageContentType(contentType)) {
                                    // The key is the URL's last path segment, with middle
                                    // dot-parts removed. Example: ".../img/photo.large.jpg" gives
                                    // "photo.large.jpg", which splits into 3 parts, so the key is
                                    // "photo.jpg". "pic.png" has 2 parts and stays as is. A URL
                                    // ending in "/" uses the whole URL as the name. Images with
                                    // the same file name under different paths therefore share one
                                    // entry.
                                    String key = url;
                                    if (url.contains("/")) {
                                        int lastIndex = url.lastIndexOf("/");
                                        String imageName = "";
                                        if ((lastIndex + 1) == url.length()) {
                                            imageName = url;
                                        } else {
                                            imageName = url.substring(url.lastIndexOf("/") + 1);
                                        }

                                        if (!imageName.isEmpty()) {
                                            String[] nameContents = imageName.split("\\.");
                                            if (nameContents.length == 1 || nameContents.length == 2) {
                                                key = imageName;
                                            } else if (nameContents.length > 2) {
                                                key = nameContents[0] + "." + nameContents[nameContents.length-1];
                                            }
                                        }
                                    }

                                    // Resource threads and the UI thread both use the map, so it
                                    // is locked here; the containsKey check keeps the first item
                                    // seen for each key.
                                    synchronized (mImageList) {
                                        if (!mImageList.containsKey(key)) {
                                            String shareText = (mWebViewTitle != null && !mWebViewTitle.isEmpty() ? mWebViewTitle + " " : "")
                                                    + mWebViewAddress.getText().toString();
                                            webShareMediaItem.setShareText(shareText);
                                            mImageList.put(key, webShareMediaItem);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    });
                    thread.start();


                    // Also stamped on the UI thread, so the time moves forward even before the
                    // worker thread runs.
                    lastResourceLoadTime = new Date().getTime();

                }

            });

        }

        mWebViewCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }

        });
        mWebViewGo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ScopeUtils.hideKeyboard(InScopeWebViewUploadActivity.this);
                String query = mWebViewAddress.getText().toString().trim();
                // When formUrl returns an empty string, nothing loads. Input that is not a valid
                // URL is sent as a URL-encoded search query: a Baidu search when the user is
                // flagged as in China, otherwise a Google search.
                String newUrl = ScopeUtils.formUrl(query);
                if (!newUrl.isEmpty()) {
                    if (!ScopeUtils.isValidURL(query)) {

                        if (ScopeUserSharedPreference.isUserInChina()) {
                            newUrl = "http://www.baidu.com/s?wd=" + Uri.encode(query);
                        } else {
                            newUrl = "https://www.google.com/search?q=" + Uri.encode(query);
                        }

                    }
                    mWebView.loadUrl(newUrl);
                }

            }

        });

        mWebViewSearchMedia.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // getUrl is null before any page has loaded, in which case the click does nothing.
                String url = mWebView.getUrl();
                if (url != null && !url.isEmpty()) {
                    // The values are copied under the lock, so the list put into the intent does
                    // not change as resource threads keep adding. The selection activity is
                    // started for a result with request code 30.
                    ArrayList<WebShareMediaItem> entries = new ArrayList<>();
                    synchronized (mImageList) {
                        entries.addAll(mImageList.values());
                    }
                    if (!entries.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setClass(getBaseContext(), InScopeSelectWebMediaToUploadActivity.class);
                        intent.putExtra("Scope", mScopeItem);
                        intent.putExtra("WebShareMedia", entries);
                        startActivityForResult(intent, 30);
                    } else {
                        ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
                    }
                }

            }

        });

        mWebViewBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward move only when the WebView has history in that direction;
                // otherwise the click is ignored.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        mWebViewForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });

        mWebViewAddress.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-down acts as a click on Go. Returning false lets the EditText still
                // handle the key itself.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    mWebViewGo.performClick();
                }
                return false;
            }
        });

        mWebViewAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit hides the search-media button, because the typed address no longer
                // matches the loaded page; onPageFinished shows it again.
                mWebViewSearchMedia.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not Implemented
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Not Implemented
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if (mWebView != null) {
            if(mWebView.canGoBack()){
                mWebView.goBack();
            }else{
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    protected void init() {

        IntentFilter filter = new IntentFilter("com.jalnotix.android.uploadmediaservice.BROADCAST");

    }

    private void initiateRefresh() {
        // Reloads whatever is in the address field after formUrl. An empty field just stops the
        // refresh spinner.
        String url = mWebViewAddress.getText().toString().trim();
        String newUrl = ScopeUtils.formUrl(url);
        if (url != null && !url.isEmpty()) {
            mWebView.loadUrl(newUrl);
        } else if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDownloadImageAsyncTaskFinished(LocalMediaItem result, String shareText) {
        // A null result means the download failed, so an error toast is shown and nothing is
        // uploaded.
        if (result != null) {
            startShareToScope(result.getPath(), shareText);
        } else {
            ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
        }

    }

    private void parseHtml(String html, String url) {
        // From Honeycomb on, THREAD_POOL_EXECUTOR lets the parse run in parallel with other
        // AsyncTasks instead of on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ParseHtmlTask(html, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ParseHtmlTask(html, url).execute();
        }
    }

    /**
     * Builds a URL-keyed map of image candidates in the background, then on the UI thread merges
     * in mImageList and either opens the picker dialog or shows a no-image toast.
     */
    private class ParseHtmlTask extends AsyncTask<Void, Void, ArrayMap<String, WebShareMediaItem>> {

        String html;
        String shareText;
        String url;

        ParseHtmlTask(String html, String url) {
            this.html = html;
            // The page URL also serves as the share text for every item this task finds.
            shareText = url;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayMap<String, WebShareMediaItem> doInBackground(Void... params) {
            ArrayMap<String, WebShareMediaItem> imageList = new ArrayMap<>();
            // If the html argument itself has an image MIME type, it is treated as a single image
            // URL and becomes the only entry.
            String contentType = ScopeUtils.getMimeType(html);
            if (contentType != null && contentType.toLowerCase().startsWith("image/") ) {
                imageList.put(html, new WebShareMediaItem(html, shareText, contentType, false));
            } else {
                String newUrl = "";
                if (html.startsWith("/")) {
                    newUrl = "http:/" + html;
                } else if (html.startsWith("http://") || html.startsWith("https://")) {
                    newUrl = html;
                } else if (html.startsWith("www")) {
                    newUrl = "http://" + html;
                } else {
                    newUrl = "http://" + html;
                }

                try {
                    Document doc = Jsoup.parse(newUrl);

                    // Get all images
                    Elements images = doc.getElementsByTag("img");
                    // absUrl returns an absolute src, or an empty string when it cannot be
                    // resolved. Empty and already-seen sources are skipped, and items whose MIME
                    // type is empty or "txt" are dropped.
                    for (Element image : images) {
                        String src = image.absUrl("src");
                        if (src != null && !src.isEmpty() && !imageList.containsKey(src)) {
                            WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(src);
                            contentType = webShareMediaItem.getMimeType();
                            if (!contentType.isEmpty() && !contentType.equalsIgnoreCase("txt")) {
                                webShareMediaItem.setShareText(shareText);
                                imageList.put(src, webShareMediaItem);
                            }
                        }
                    }

                    // Get the og:image meta tags
                    Elements metaImages = doc.getElementsByTag("meta");
                    for (Element og : metaImages) {
                        // og:image meta content is added only when its MIME lookup is non-empty;
                        // an img tag already holding the same URL takes precedence.
                        if (og.attr("property").toString().equalsIgnoreCase("og:image")) {
                            String ogDescription = og.attr("content").toString();
                            if (ogDescription != null && !ogDescription.isEmpty() && !imageList.containsKey(ogDescription)) {
                                WebShareMediaItem webShareMediaItem = ScopeUtils.getUrlContentType(ogDescription);
                                if (!webShareMediaItem.getMimeType().isEmpty()) {
                                    webShareMediaItem.setShareText(shareText);
                                    imageList.put(ogDescription, webShareMediaItem);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Ignore;
                }

            }

            return imageList;
        }

        @Override
        protected void onPostExecute(ArrayMap<String, WebShareMediaItem> result) {
            // Closes the progress dialog opened in PantoWebViewClient.onPageStarted.
            dismissProgressDialog();
            synchronized (mImageList) {
                // Entries from the resource-watching map are added only when their key is absent,
                // so on a key clash the parsed entry is kept.
                for (String image : mImageList.keySet()) {
                    if (!result.containsKey(image)) {
                        result.put(image, mImageList.get(image));
                    }
                }
            }
            if (result != null && !result.isEmpty()) {
                showImagePickDialog(result);
            } else {
                ScopeUtils.toast(getString(R.string.dialog_share_web_image_no_image_found), getBaseContext());
            }
        }
    }

    /**
     * Shared between the UI thread, onLoadResource worker threads and loadJson; keys come from
     * file names in onLoadResource and from full URLs elsewhere.
     */
    private ArrayMap<String, WebShareMediaItem> mImageList = new ArrayMap<>();
    private boolean mHasUpdate = false;

    private ArrayList<Long> mInviteList = new ArrayList<>();
    /**
     * Prevents stacking picker dialogs: set true after show() and back to false in the dismiss
     * listener.
     */
    private boolean isImagePickDialogShowing = false;

    private void showImagePickDialog(final ArrayMap<String, WebShareMediaItem> imageList) {
        // While a picker is already open, the new result map is ignored.
        if (!isImagePickDialogShowing) {
            isPickingDialogShowing =  true;
            final Dialog dialog = new Dialog(this, R.style.DialogFadeInAndOutAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater inflater = getLayoutInflater();

            final View dialogView = inflater.inflate(R.layout.dialog_choose_share_image_from_web, null);

            ImageView back = (ImageView)dialogView.findViewById(R.id.dialog_pick_web_image_back);
            dialog.setContentView(dialogView);

            dialog.setCanceledOnTouchOutside(true);

            RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_pick_web_image_recycler_view);
            recyclerView.setHasFixedSize(true);
            // Lays the tiles out in a two-column vertical staggered grid.
            RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.Adapter<WebImageShareRecyclerViewAdapter.ViewHolder> adapter = new WebImageShareRecyclerViewAdapter(imageList, getBaseContext());

            recyclerView.setAdapter(adapter);
            ((WebImageShareRecyclerViewAdapter) adapter).setOnItemClickListener(new WebImageShareRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The clicked position is used with valueAt on this same map, so it indexes
                    // the map in the map's own order.
                    onRecyclerviewItemClick(view, position, imageList);
                }
            });

            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the dialog window's current attributes, then overrides them to full width,
            // content height and centred.
            lp.copyFrom(dialog.getWindow().getAttributes());

            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


            lp.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER;

            dialog.setOnDismissListener( new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isImagePickDialogShowing =  false;
                }
            });

            // The dialog is shown only when the activity is not finishing, so no window is
            // attached to a closing activity. The layout params and a ColorDrawable of color 0
            // (fully transparent) are applied after show(), so the window exists when they are
            // set.
            if (!isFinishing()) {
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                isImagePickDialogShowing = true;
            }
        }
    }

    public void onRecyclerviewItemClick(View view, final int position, ArrayMap<String, WebShareMediaItem> imageList) {
        // A null map gives a null item, and then no download is started.
        WebShareMediaItem webShareMediaItem = imageList == null ? null : imageList.valueAt(position);

        String imageUrl = "";
        if (webShareMediaItem != null) {
            imageUrl = webShareMediaItem.getUrl();
        }

        // The tile's bitmap is taken only when its drawable casts to BitmapDrawable; any failure
        // is swallowed and leaves bitmap null.
        ImageView imageView = (ImageView)view.findViewById(R.id.grid_image);
        Bitmap bitmap = null;
        if (imageView != null) {
            try {
                if (imageView.getDrawable() != null) {
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // The activity passes itself as the callback, along with the item's URL, MIME type and
        // share text.
        if (pat != null && webShareMediaItem != null) {
            pat.downloadImage(this, getBaseContext(), webShareMediaItem.getUrl(), webShareMediaItem.getMimeType(), webShareMediaItem.getShareText(), getString(R.string.web_share_image), true);

        }
    }

    private void startShareToScope(String mediaPath, String shareText) {
        // A null or empty path does nothing, so no service starts.
        if (mediaPath != null && !mediaPath.isEmpty()) {
            ArrayList<ImageUploadItem> uploadList = new ArrayList<>();
            ImageUploadItem imageUploadItem = new ImageUploadItem();
            imageUploadItem.setFilePath(mediaPath.startsWith("file://") ? mediaPath.substring(7) : mediaPath);
            if (shareText != null) {
                // Share text longer than 1024 characters is cut to its first 1024 before it is
                // used as the description.
                imageUploadItem.setMediaDescription(shareText.length() > 1024 ? shareText.substring(0, 1024) : shareText);
            }
            uploadList.add(imageUploadItem);
            // Sends a one-item upload list together with user id, scope id and scope name;
            // UploadMediaService does the upload.
            mServiceIntent = new Intent(getBaseContext(), UploadMediaService.class).putExtra("UserId", mMyUserId).putExtra("ScopeId", mScopeId)
                    .putExtra("ScopeName", mScopeNameText).putExtra("MediaUploadShareList", uploadList);
            startService(mServiceIntent);
        }
    }

    /**
     * Keeps every link inside the same view. On each page start it shows a progress dialog and
     * starts a 30-second timer; if the page has not finished by then, loading stops with an error
     * toast. On finish it injects JavaScript that sends the page HTML to processHTML.
     */
    final class PantoWebViewClient extends WebViewClient {
        /**
         * Starts true and is set to false in onPageFinished; the timer thread reads it to decide
         * whether the page timed out.
         */
        boolean timeout = true;

        public PantoWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // handing the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressDialog(getString(R.string.web_load_images));
            final Thread loadingTimer = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Sleeps 30000 ms, i.e. 30 seconds, before checking whether the page
                        // finished.
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // stopLoading and the toast touch views, so they are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timeout) {
                                view.stopLoading();
                                ScopeUtils.toast(getString(R.string.dialog_share_web_image_load_image_error), getBaseContext());
                            }
                        }
                    });
                }
            });

            loadingTimer.start();

        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            timeout = false;
            // Rebuilds the document as '<html>'+innerHTML+'</html>' and passes it, with the URL
            // inside a single-quoted string, to processHTML on the JavaScript object named
            // HTMLOUT.
            view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', '" + url + "');");
            super.onPageFinished(view, url);
        }

    }

    final class ScopeJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html, String url) {
            parseHtml(html, url);
        }

    }

    private void loadJson(JSONObject json, String url)  {
        String title = null;
        String picUrl = null;
        String itemUrl = null;

        Iterator<?> json_keys = json.keys();
        while (json_keys.hasNext()) {
            String json_key = (String) json_keys.next();
            lastResourceLoadTime = new Date().getTime();
            Object object = null;
            try {
                object = json.get(json_key);
            } catch (JSONException e) {
                // Ignore
            }
            if (object != null) {

                if (object instanceof String) {
                    // Only the lowercased copy is used for the checks; the stored picUrl, title
                    // and itemUrl keep their original case.
                    String value = ((String) object).toLowerCase();
                    if (value.endsWith(".jpg") || value.endsWith(".jpeg") || value.endsWith(".png") || value.endsWith(".gif") || value.endsWith(".webp")) {
                        if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("//")) {
                            picUrl = (String) object;
                            if (picUrl.startsWith("//")) {
                                picUrl = "http:" + picUrl;
                            }
                        }
                    }
                    if (json_key.equalsIgnoreCase("title") || json_key.equalsIgnoreCase("itemName") || json_key.equalsIgnoreCase("name")) {
                        title = (String) object;
                    } else if (json_key.equalsIgnoreCase("url")) {
                        if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("//")) {
                            itemUrl = (String) object;
                            if (itemUrl.startsWith("//")) {
                                itemUrl = "http:" + itemUrl;
                            }
                        }
                    }

                } else if (object instanceof JSONArray) {
                    // Array elements that are not JSONObjects throw ClassCastException, which is
                    // caught and printed, and the element is skipped.
                    for (int i = 0; i < ((JSONArray) object).length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = (JSONObject) ((JSONArray) object).get(i);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        if (obj != null) {
                            // Each nested object is handled by its own call with its own title and
                            // link, so the parent's title never reaches items found in its
                            // children.
                            loadJson(obj, url);
                        }
                    }
                } else if (object instanceof JSONObject) {
                    loadJson((JSONObject) object, url);
                }
            }
        }

        if (picUrl != null && !mImageList.containsKey(picUrl)) {
            String shareText = itemUrl == null ? url : itemUrl;
            if (title != null) {
                shareText = title + " " + shareText;
            }
            // The MIME field is the text after the last dot, e.g. "png" for ".../l.png"; a URL
            // already in the map is not added again.
            mImageList.put(picUrl, new WebShareMediaItem(picUrl, shareText, picUrl.substring(picUrl.lastIndexOf(".") + 1), false));
        }

    }

}
