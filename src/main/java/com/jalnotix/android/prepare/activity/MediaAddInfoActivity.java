/*
 * Builds a pager of editing pages for pictures passed in through the intent, choosing the pages
 * and the header from the extras. When only_picture_text is off and there is neither a scope name
 * nor a file path, it shows two pages, a PictureAddInfoFragment and a PictureTextEditFragment.
 * These pages are kept in step with a two-button radio group in both directions. Any other
 * combination of extras hides the radio group, shows a plain title and leaves at most one page.
 * The preview button forwards to the text page when one exists, and back always returns result
 * code 100.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.fragment.PictureAddInfoFragment;
import com.jalnotix.android.prepare.fragment.PictureTextEditFragment;

import java.util.ArrayList;
import java.util.List;

public class MediaAddInfoActivity extends FragmentActivity implements View.OnClickListener {
    private ViewPager mContainer;
    private RadioGroup mRadioGroup;
    private TextView mPreviewTv;

    private long userId, scopeId;
    private String scopeName, filePath;
    private ArrayList<String> pictureList;

    private PictureTextEditFragment mTextFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_add_info_layout);
        Intent mIntent = getIntent();
        // Missing numeric ids default to -1; the string extras and the picture list stay null when
        // absent.
        userId = mIntent.getLongExtra("UserId", -1);
        scopeId = mIntent.getLongExtra("ScopeId", -1);
        scopeName = mIntent.getStringExtra("ScopeName");
        filePath = mIntent.getStringExtra("file_path");
        pictureList = mIntent.getStringArrayListExtra("pic_files");
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        mPreviewTv = (TextView) findViewById(R.id.tv_preview);
        mPreviewTv.setOnClickListener(this);
        mContainer = (ViewPager) findViewById(R.id.vp_container);
        List<Fragment> dataFragment = new ArrayList<Fragment>();
        // In text-only mode the picture page is left out, and the title and preview button are
        // shown in place of the tabs.
        if (getIntent().getBooleanExtra("only_picture_text", false)){
            mRadioGroup.setVisibility(View.GONE);
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            mPreviewTv.setVisibility(View.VISIBLE);
        }else {
            // The picture page receives the same extras this activity was given, under the same
            // keys.
            PictureAddInfoFragment mPictureAddInfo = new PictureAddInfoFragment();
            Bundle mPictureBundle = new Bundle();
            mPictureBundle.putString("file_path", filePath);
            mPictureBundle.putStringArrayList("pic_files", pictureList);
            mPictureBundle.putLong("UserId", userId);
            mPictureBundle.putLong("ScopeId", scopeId);
            mPictureBundle.putString("ScopeName", scopeName);
            mPictureAddInfo.setArguments(mPictureBundle);
            dataFragment.add(mPictureAddInfo);
        }
        // A scope name takes precedence over a file path: it hides the tabs, shows the name as the
        // title and adds no text page.
        if (!TextUtils.isEmpty(scopeName)){
           mRadioGroup.setVisibility(View.GONE);
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tv_title)).setText(scopeName);
        }else if (TextUtils.isEmpty(filePath)){
            // A text page is added, and the tab and page listeners attached, only when there is no
            // scope name and no file path. Tab syncing therefore exists only in this case.
            mTextFragment = new PictureTextEditFragment();
            Bundle mBundle = new Bundle();
            if (getIntent().getBooleanExtra("only_picture_text", false)){
                // is_from_me is set only in text-only mode; otherwise the key is absent from the
                // bundle.
                mBundle.putBoolean("is_from_me", true);
            }
            mBundle.putStringArrayList("pic_paths", pictureList);
            mBundle.putLong("UserId", userId);
            mRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
            mContainer.addOnPageChangeListener(mPageChangeListener);
            mTextFragment.setArguments(mBundle);
            dataFragment.add(mTextFragment);
        }else {
            // A file path without a scope name keeps only whatever picture page was added, under a
            // plain title.
            mRadioGroup.setVisibility(View.GONE);
            findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
        }
        // Fragment order fixes the page indices: in the two-page case the picture page is 0 and
        // the text page is 1, which the tab listeners assume.
        mContainer.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), dataFragment));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_preview:
                // mTextFragment is null unless the text page was created, so the preview button
                // does nothing otherwise.
                if (mTextFragment != null)
                mTextFragment.turnToPreview();
                break;
        }
    }

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Tab to page: atlas selects page 0 and hides the preview button; diagram selects page
            // 1 and shows it.
            switch (checkedId){
                case R.id.rb_atlas:
                    mContainer.setCurrentItem(0);
                    mPreviewTv.setVisibility(View.GONE);
                    break;
                case R.id.rb_diagram:
                    mContainer.setCurrentItem(1);
                    mPreviewTv.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener =  new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Page to tab, the reverse mapping, so swiping keeps the checked button in step with
            // the shown page.
            switch (position){
                case 0:
                    mRadioGroup.check(R.id.rb_atlas);
                    break;
                case 1:
                    mRadioGroup.check(R.id.rb_diagram);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onBackPressed() {
        // Result 100 with an empty intent is set on every back press, whatever was edited, and the
        // default back handling is replaced by finish().
        setResult(100,new Intent());
        finish();
    }
}
