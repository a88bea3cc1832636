/*
 * Hosts three swipeable pages in a ViewPager (gallery picker, photo camera and video recorder) and
 * keeps them in step with a radio group of tabs. Each page-selected event checks the matching
 * radio button, and each checked radio button moves the pager, both using the mapping 0 gallery, 1
 * photo, 2 video. Both camera pages are created with arguments that keep the camera closed when
 * they are created.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadFragment;
import com.jalnotix.android.camera.CameraFragment;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.fragment.ChangeCameraFragment;
import com.jalnotix.android.prepare.fragment.ChoosePictureFromAlbumFragment;
import com.jalnotix.android.prepare.fragment.MovieRecorderFragment;

import java.util.ArrayList;

public class SelectMediaFragmentActivity extends CameraFragmentActivity {

    private ViewPager mPager;

    private RadioGroup mRadioGroup;
    private CameraFragment mCameraFragment;
    private MovieRecorderFragment mMovieFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so the inherited flag is already true during the
        // superclass's creation steps.
        cameraFragmentAdded = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_media_layout);

        mPager = (ViewPager) findViewById(R.id.view_vp);
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        mCameraFragment = new CameraFragment();
        Bundle mCameraBundle = new Bundle();
        mCameraBundle.putBoolean("is_open_after_create",false);
        mCameraFragment.setArguments(mCameraBundle);

        mMovieFragment = new MovieRecorderFragment();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("is_open_camera",false);
        mMovieFragment.setArguments(mBundle);

        // The order of these adds defines the page indices that both listeners below rely on: 0
        // gallery, 1 camera, 2 video.
        list.add(new InScopeSelectMediaToUploadFragment());
        list.add(mCameraFragment);
        list.add(mMovieFragment);

        mPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), list));
        mPager.addOnPageChangeListener(mPageChangeListener);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_radio);
        mRadioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
    }


    /**
     * Field initializers run when the activity is constructed, so this listener and
     * mCheckedChangeListener are already non-null when onCreate registers them.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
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
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reverse of onPageSelected. Ids not listed here leave the page unchanged.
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
                default:
                    break;
            }
        }
    };

}
