/*
 * Hosts a PictureAddInfoFragment in the shared container layout and passes it the file path,
 * picture list, start flag, user id, scope id and scope name from the launching intent under the
 * same keys. A missing id becomes -1 and a missing flag becomes false.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.PictureAddInfoFragment;

/**
 * 上传图片后的添加信息activity
 */
public class PictureEditInfoFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        Intent mIntent = getIntent();
        PictureAddInfoFragment mFragment = new PictureAddInfoFragment();
        Bundle mPictureBundle = new Bundle();
        mPictureBundle.putString("file_path", mIntent.getStringExtra("file_path"));
        mPictureBundle.putStringArrayList("pic_files", mIntent.getStringArrayListExtra("pic_files"));
        mPictureBundle.putBoolean("is_start_me_activity", mIntent.getBooleanExtra("is_start_me_activity", false));
        mPictureBundle.putLong("UserId", mIntent.getLongExtra("UserId", -1));
        mPictureBundle.putLong("ScopeId", mIntent.getLongExtra("ScopeId", -1));
        mPictureBundle.putString("ScopeName", mIntent.getStringExtra("ScopeName"));
        mFragment.setArguments(mPictureBundle);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the earlier fragment and adding again would put a second copy in
        // ll_container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mFragment).commit();
        }
    }

}
