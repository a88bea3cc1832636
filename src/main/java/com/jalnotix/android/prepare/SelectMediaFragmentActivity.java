/*
 * Builds a three-page swipe screen for choosing media to upload: a gallery page, a camera page and
 * a video-recorder page, with a row of radio buttons kept in step with the pager. The pages are
 * built once in onCreate and handed to a PageFragmentAdapter. The page-change listener checks the
 * matching radio button and the checked-change listener moves the pager, so each listener drives
 * the other. The mapping of index to button (0 gallery, 1 photo, 2 video) must be the same in both
 * switches and must match the order the pages are added to the list.
 */
package com.jalnotix.android.prepare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadFragment;
import com.jalnotix.android.camera.CameraFragment;
import com.jalnotix.android.camera.CameraFragmentActivity;

import java.util.ArrayList;

/**
 * 上传选择图片的Activity
 */

public class SelectMediaFragmentActivity extends CameraFragmentActivity {
    private ViewPager mPager;
    private CameraFragment mCameraFragment;
    private MovieRecorderFragment mMovieFragment;
    private RadioGroup mRadioGroup;


    /**
     * 滑动切换Tab按钮改变
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swiping to page 2, for example, checks rb_video, which fires the radio listener and
            // asks the pager for page 2, the page it is already on.
            switch (position) {
                case 0:
                    mRadioGroup.check(R.id.rb_gallery);
                    break;
                case 1:
                    mRadioGroup.check(R.id.rb_photo);
                    break;
                case 2:
                    mRadioGroup.check(R.id.rb_video);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 点击Tab按钮改变滑动图标
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A checked id not listed here leaves the current page unchanged.
            switch (checkedId) {
                case R.id.rb_gallery:
                    mPager.setCurrentItem(0);
                    break;
                case R.id.rb_photo:
                    mPager.setCurrentItem(1);
                    break;
                case R.id.rb_video:
                    mPager.setCurrentItem(2);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the parent class's onCreate
        // runs.
        cameraFragmentAdded = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_media_layout);
        mPager = (ViewPager) findViewById(R.id.view_vp);
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        mCameraFragment = new CameraFragment();
        Bundle mCameraBundle = new Bundle();
        mCameraBundle.putBoolean("is_open_after_create",false);
        mCameraFragment.setArguments(mCameraBundle);

        mMovieFragment = new MovieRecorderFragment();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("is_open_camera",false);
        mMovieFragment.setArguments(mBundle);

        // List order fixes the page indexes that both listener switches rely on: gallery is 0,
        // camera is 1, recorder is 2.
        fragmentList.add(new InScopeSelectMediaToUploadFragment());
        fragmentList.add(new ChangeCameraFragment());
        fragmentList.add(mMovieFragment);
        mPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), fragmentList));
        mPager.addOnPageChangeListener(mPageChangeListener);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_radio);
        mRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
    }




}
