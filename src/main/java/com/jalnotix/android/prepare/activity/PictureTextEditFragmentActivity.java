/*
 * Hosts a PictureTextEditFragment in the shared container layout. It copies the picture paths,
 * image info list, scope info, cursor id and header text from the launching intent into the
 * fragment's arguments. It also adds the current user's id, which is read from the
 * ScopeUserSharedPreference singleton rather than from the intent.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.fragment.PictureTextEditFragment;
import com.jalnotix.shared.dto.ImageInfo;

import java.util.ArrayList;

/**
 * 图片文字编辑fragment的容器activity
 */
public class PictureTextEditFragmentActivity extends FragmentActivity {
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    /**
     * Stays 0 when the preference singleton is null.
     */
    private long mMyUserId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The singleton is initialized with this activity as context when needed, so getUserId
        // below reads prepared data.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(this);
        }
        if (mScopeUserSharedPreference != null) {
            mMyUserId = mScopeUserSharedPreference.getUserId();
        }

        Intent mIntent = getIntent();
        ArrayList<String> pictureList = mIntent.getStringArrayListExtra("pic_files");
        ArrayList<ImageInfo> dataList = (ArrayList<ImageInfo>) mIntent.getSerializableExtra("dataList");
        PictureTextEditFragment mFragment = new PictureTextEditFragment();
        Bundle mBundle = new Bundle();
        mBundle.putStringArrayList("pic_files", pictureList);
        mBundle.putSerializable("dataList", dataList);
        mBundle.putSerializable("scope_info", mIntent.getSerializableExtra("scope_info"));
        // The cursor id is read as a long with -1 as the default but stored with putSerializable,
        // so the fragment receives a boxed Long under this key.
        mBundle.putSerializable("cursor_id", mIntent.getLongExtra("cursor_id", -1));
        mBundle.putString("activity_header", mIntent.getStringExtra("activity_header"));//添加文本标题
        mBundle.putLong("UserId", mMyUserId);
        mFragment.setArguments(mBundle);
        // Added only on a fresh start; after recreation the restored fragment is kept instead of
        // stacking a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mFragment).commit();
        }
    }
}
