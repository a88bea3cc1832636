/*
 * Hosts the app's four main pages in a view pager driven by a bottom radio group, plus a publish
 * button that opens a dialog. onCreate builds the fragment list first, since initView hands that
 * list to the pager adapter. It then starts a task that fetches a skin type and may swap the tab
 * icons, and, only when no positive user id is stored, a task that loads the current user, saves
 * it and broadcasts DataUpdate. It also shows a one-time sign-in guide on the Me tab after the
 * first layout, and forwards any scope passed in the intent to ScopeMineActivity.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.blog.www.guideview.GuideBuilder;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.fragment.FindFragment;
import com.jalnotix.android.activity.main.JalnoTixMainFragment;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.dialog.SelectPublishDialog;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.fragment.MailFragment;
import com.jalnotix.android.prepare.fragment.MyselfFragment;
import com.jalnotix.android.prepare.utils.LocalShared;
import com.jalnotix.android.prepare.utils.SimpleGuideComponent;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.view.ForbidViewPager;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class TabMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Pager pages in order: main, mail, find, myself; the tab listener's positions 0 to 3 and the
     * cast on index 3 depend on this order.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private RadioGroup mTabRadioGroup;
    public ForbidViewPager mViewPager;
    private RadioButton shopping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);
        initFragment();
        initView();
        new GetThemeInfoTask().execute();
        // Every sign-in path ends here; one that kept no user has it stored as the login screen does.
        if (!ScopeUserSharedPreference.isInitialized()) {
            ScopeUserSharedPreference.getInstance().init(this);
        }
        // A user id of zero or less means no user is stored, so it is fetched from the server.
        if (ScopeUserSharedPreference.getInstance().getUserId() <= 0) {
            new GetUserInfoTask().execute();
        }
        // Opening with jump=sign selects the Me tab, which runs the tab listener and may show the
        // sign-in guide there.
        if ("sign".equals(getIntent().getStringExtra("jump"))) {
            mTabRadioGroup.check(R.id.rb_me);
        }

        final View mDecorView = getWindow().getDecorView();
        mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the guide is shown at
                // most once per creation, after rb_me has a size and position to highlight.
                mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (LocalShared.getInstance(mContext).isShowSignInGuide()) {
                    GuideBuilder builder = new GuideBuilder();
                    builder.setAlpha(200)
                            .setHighTargetCorner(20)
                            .setHighTargetPadding(0)
                            .setOutsideTouchable(false)
                            .setEnterAnimationId(android.R.anim.fade_in)
                            .setExitAnimationId(android.R.anim.fade_out)
                            .addComponent(new SimpleGuideComponent(R.drawable.guide_main_sign, Gravity.TOP, 2));
                    builder.setTargetView(findViewById(R.id.rb_me))
                            .createGuide().show(TabMainActivity.this);
                }
            }
        });


        /**
         * 传递明星信息进入
         */
        long scopeId;
        String scopeUrl;
        // -1 is the marker for an absent scope_id.
        scopeId = getIntent().getLongExtra("scope_id",-1);
        scopeUrl = getIntent().getStringExtra("scope_url");

        if(scopeId != -1 || !TextUtils.isEmpty(scopeUrl)){
             Intent intent = new Intent(this,ScopeMineActivity.class);
             Scope scope = new Scope();
            // The id wins over the URL: with scope_id 5 and a scope_url both set, only the id, the
            // scope_type and a ScopeId extra are sent; the URL is used only when no id came in.
            if(scopeId !=-1){
                scope.setId(scopeId);
                scope.contentType =  getIntent().getStringExtra("scope_type");
                intent.putExtra("ScopeId", scopeId);
            }else if(!TextUtils.isEmpty(scopeUrl)){
                scope.setH5Url(scopeUrl);
            }
            intent.putExtra("Scope", scope);
            startActivity(intent);
         }

    }


    private void initView() {
        mViewPager = (ForbidViewPager) findViewById(R.id.vp_content);
        mViewPager.setForbid(true);
        mViewPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), mFragments));
        // A limit of 4 keeps all four pages alive, so switching tabs never recreates a fragment.
        mViewPager.setOffscreenPageLimit(4);
        mTabRadioGroup = (RadioGroup) findViewById(R.id.rg_rb);
        shopping = (RadioButton) findViewById(R.id.rb_notification);
        // mCheckedChangeListener is set by a field initialiser, so it already exists when initView
        // runs inside onCreate.
        mTabRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
        findViewById(R.id.iv_publish).setOnClickListener(this);
    }

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An unknown id falls through with position 0 and an empty event value, so the pager
            // goes to the main page.
            int position = 0;
            String umengValue = "";
            switch (checkedId) {
                case R.id.rb_home:
                    position = 0;
                    umengValue = "tab_home";
                    break;
                case R.id.rb_notification:
                    position = 1;
                    umengValue = "tab_feed";
                    break;
                case R.id.rb_find:
                    position = 2;
                    umengValue = "tab_find";
                    break;
                case R.id.rb_me:
                    position = 3;
                    umengValue = "tab_me";
                    // The first visit to Me marks the guide as shown before asking MyselfFragment,
                    // at index 3, to show its own sign-in guide; later visits skip this.
                    if (LocalShared.getInstance(mContext).isShowSignInGuide()) {
                        LocalShared.getInstance(mContext).haveShowSignInGuide();
                        ((MyselfFragment) mFragments.get(3)).showSignInGuide();
                    }
                    break;
            }

            // Every tab change reports its event value before the pager moves.
            UmengClickUtils.mainTabClick(mContext, umengValue);
            mViewPager.setCurrentItem(position);
        }
    };

    @NonNull
    private void initFragment() {
        JalnoTixMainFragment jalnoTixMainFragment = new JalnoTixMainFragment();
        mFragments.add(jalnoTixMainFragment);
        mFragments.add(MailFragment.getNewInstace());
        mFragments.add(new FindFragment());
        mFragments.add(new MyselfFragment());
        jalnoTixMainFragment.setJalnoTixMainFragmentListener(new JalnoTixMainFragment.JalnoTixMainFragmentListener() {
            @Override
            public void onJalnoTixMainFragmentCreateCompleted() {

            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onShoppingSelecter(int shopping) {
                // Checking the notification button also fires mCheckedChangeListener if it was not
                // already checked, which moves the pager to position 1 and logs tab_feed.
                mViewPager.setCurrentItem(shopping);
                TabMainActivity.this.shopping.setChecked(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_publish:
                UmengClickUtils.mainTabClick(mContext, "tab_publish");
                SelectPublishDialog publishDialog = new SelectPublishDialog(mContext);
                publishDialog.show();
                break;
        }
    }

    private class GetUserInfoTask extends AsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... params) {
            try {
                // Any failure, including a missing primary connection, is printed and turned into
                // a null user, which onPostExecute ignores.
                return ((MainApplication) getApplication()).getConnectionRepository()
                        .findPrimaryConnection(PantoOperations.class).getApi().currentUser();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            if (user != null) {
                // The user is stored in memory, then persisted, before listeners are told the data
                // changed.
                ScopeUserSharedPreference.getInstance().setUser(user);
                ScopeUserSharedPreference.getInstance().writeUserPreference();
                // the Me tab fetches the stored user again
                sendBroadcast(new Intent("DataUpdate").putExtra("Updated", true));
            }
        }
    }

    private class GetThemeInfoTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            HttpURLConnection mConnection = null;
            BufferedReader buffer = null;
            StringBuffer sb = null;
            try {
                sb = new StringBuffer();
                // The config address comes from the jalnotix.backend property or the fallback
                // host.
                URL mUrl = new URL(System.getProperty("jalnotix.backend", "http://downloadapp.media.example") + "/appSkinTypeConfig.json");
                mConnection = (HttpURLConnection) mUrl.openConnection();
                buffer = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                String line = null;
                // Lines are joined without separators, which JSON parsing tolerates.
                while ((line = buffer.readLine()) != null) {
                    sb.append(line);
                }
                buffer.close();
                JSONObject jsonObject = new JSONObject(sb.toString());
                // Any network, parse or missing-key failure ends in the catch and yields null.
                return jsonObject.getInt("skintype");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the reader and disconnects on every path; close errors
                // are ignored.
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (Exception ignored) {
                    }
                }
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            // Only skintype 1 swaps the four tab icons to their alternate drawables; null or any
            // other value keeps the layout's icons.
            if (s != null && s == 1) {
                ((RadioButton) findViewById(R.id.rb_home))
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_home_one, 0, 0);
                ((RadioButton) findViewById(R.id.rb_find))
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_find_one, 0, 0);
                ((RadioButton) findViewById(R.id.rb_notification))
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_notification_one, 0, 0);
                ((RadioButton) findViewById(R.id.rb_me))
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_me_one, 0, 0);
            }
        }
    }

}
