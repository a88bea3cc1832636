/*
 * Shows a paged introduction when the installed versionCode differs from the stored one, and
 * otherwise goes straight to VersionTwoLoginActivity. On a mismatch the new code is saved and the
 * pages are shown. The last page reveals a start view that leads to the same login screen.
 */
package com.jalnotix.android.activity.login;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncBaseActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.VersionTwoLoginActivity;

public class SimpleIntroduceActivity extends AbstractAsyncBaseActivity implements View.OnClickListener{

    private TextView mStartView;
    private IndicatorView mIndicatorView;
    private int mCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int version = 0;
        try {
            // If the package lookup fails, version stays 0 and is compared as it is. With a stored
            // 5 and an installed 5 the login opens; with an installed 6, 6 is saved and the intro
            // is shown.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // finish() inside startDalsanix does not return from onCreate, so the rest of the setup
        // still runs.
        if (version == ScopeUserSharedPreference.getVersionCode()){
            // 若无更新，跳转登陆界面
            startDalsanix();
        } else {
            // 有更新，则更新保存的版本号
            ScopeUserSharedPreference.setVersionCode(version);
        }
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_simple_layout);
        initView();
    }

    private void initView() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_introduce);
        IntroduceAdapter mAdapter = new IntroduceAdapter(this);
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(mPageListener);
        mIndicatorView = (IndicatorView) findViewById(R.id.view_indicator);
        mCount = mAdapter.getCount();
        // The indicator is sized from the adapter, so it has one mark per page.
        mIndicatorView.setCount(mCount);
        mStartView = (TextView) findViewById(R.id.tv_start);
        mStartView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 先跳转，再退出
        startDalsanix();
    }

    /**
     * 跳转登陆界面
     */
    private void startDalsanix() {
        Intent main = new Intent(this, VersionTwoLoginActivity.class);
        startActivity(main);
        finish();
    }

    private ViewPager.OnPageChangeListener mPageListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // With mCount pages, for example 4, only position 3 shows the start view; swiping back
            // to any other page hides it again.
            mIndicatorView.updateIndicator(position);
            // 移动到了最后一张时显示开始按钮
            if (position == mCount - 1) {
                // 显示控件
                mStartView.setVisibility(View.VISIBLE);

            } else {
                // 隐藏控件
                mStartView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
