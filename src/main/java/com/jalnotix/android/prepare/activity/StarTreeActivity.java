/*
 * Opens a web page for one star inside a custom WebView, taking the star id and name from the
 * StarId and StarName intent extras. initData appends the id to the page address and only then
 * calls initView. initView loads the page, sets the WebView settings, adds the app version and the
 * stored user's id and name to the user agent, and keeps link clicks inside the view. A scroll
 * callback switches the top bar between a transparent and a solid style, and leaving through
 * onBackPressed returns result code 100.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.view.StarTreeWebView;

import org.json.JSONObject;

/**
 * 明星树网页
 */
public class StarTreeActivity extends BaseActivity implements View.OnClickListener{

    private StarTreeWebView mWebView;
    //网页的地址
    private String webUrl = System.getProperty("jalnotix.backend", "http://event.app.example") + "/water.html?id=";
    //明星的ID
    private String id;
    //明星的名字
    private String name;

    /**
     * User agent that carries the user info; shouldOverrideUrlLoading reuses it for links on the
     * page's own host, and it stays null if building it failed.
     */
    private String mInfoAgent;
    //返回按钮
    private ImageView back;
    private TextView title;
    private RelativeLayout tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_tree);
        initData();
    }

    private void initData(){
        Intent intent = getIntent();
        id = intent.getStringExtra("StarId");
        name = intent.getStringExtra("StarName");
        // Without an id nothing is loaded and initView never runs, so the back arrow gets no
        // listener; the system back button still reaches onBackPressed.
        if(id !=null){
            webUrl += id;
            initView();
        }
    }
    private void initView() {
        mWebView = (StarTreeWebView) findViewById(R.id.wv_star_tree);
        mWebView.loadUrl(webUrl);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        //启用DOM存储
        mWebView.getSettings().setDomStorageEnabled(true);
        //允许脚本打开新窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        try {
            String appVer = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            String agentString = mWebView.getSettings().getUserAgentString();
            ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
            // The preference singleton must be initialised before its user id and name can be
            // read.
            if(!ScopeUserSharedPreference.isInitialized()){
                mScopeUserSharedPreference.init(this);
            }
            JSONObject infoJson = new JSONObject();
            infoJson.put("userId",mScopeUserSharedPreference.getUserId());
            infoJson.put("userName",mScopeUserSharedPreference.getUserName());
            // The result is the default agent, then the app versionName, then a JSON object with
            // userId and userName, each after its own marker token; any failure above leaves the
            // default agent in place.
            mInfoAgent = agentString + " Tujia/" + appVer + " TujiaInfo" +
                    "/" + infoJson.toString();
            mWebView.getSettings().setUserAgentString(mInfoAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mWebView.setWebViewClient(new WebViewClient() {

            //在当前WebView中打开链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages on other hosts than the star tree page get the default user agent.
                String host = Uri.parse(url).getHost();
                // Hosts compare case-insensitively; a URL with no host, such as a mailto link,
                // counts as foreign.
                boolean sameHost = host != null && host.equalsIgnoreCase(Uri.parse(webUrl).getHost());
                // Passing null restores the WebView's default agent, so the user info is sent only
                // to the page's own host.
                mWebView.getSettings().setUserAgentString(sameHost ? mInfoAgent : null);
                mWebView.loadUrl(url);
                // Returning true tells the WebView the load was handled here, since loadUrl above
                // has already started it.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
            }
        });
        back = (ImageView) findViewById(R.id.iv_star_tree_back);
        title = (TextView) findViewById(R.id.tv_star_tree_title);
        tab = (RelativeLayout) findViewById(R.id.rl_star_tree_tab);
        if(name !=null){
            title.setText(name + getString(R.string.tree));
        }
        back.setOnClickListener(this);
        mWebView.setOnScrollChangedCallback(new StarTreeWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int y, int currentY) {
                // Past 10 units of scroll the bar turns solid; this is reapplied on each scroll
                // event, and only scrollToTop restores the transparent look.
                if(currentY > 10){
                    tab.setBackgroundResource(R.color.star_tree_tab);
                    back.setImageResource(R.drawable.scope_mine_exit);
                    title.setTextColor(getResources().getColor(R.color.titlecolor));
                }
            }

            @Override
            public void scrollToTop() {
                tab.setBackgroundResource(R.color.star_tree_tab_null);
                back.setImageResource(R.drawable.icon_star_list_back);
                title.setTextColor(getResources().getColor(R.color.star_tree_tab));
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.iv_star_tree_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Code 100 with an empty intent lets the caller's onActivityResult tell that this page was
        // closed.
        setResult(100,intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
