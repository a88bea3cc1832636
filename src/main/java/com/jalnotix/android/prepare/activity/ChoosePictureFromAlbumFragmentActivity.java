/*
 * Hosts ChoosePictureFromAlbumFragment in a container and copies the caller's Intent extras into
 * the fragment's arguments under the same keys.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.ChoosePictureFromAlbumFragment;

public class ChoosePictureFromAlbumFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // On recreation the fragment manager restores the fragment that was already added, so
        // adding it again would stack a second copy.
        if (savedInstanceState != null) return;
        ChoosePictureFromAlbumFragment mFromAlbumFragment = new ChoosePictureFromAlbumFragment();

        Bundle mBundle = new Bundle();
        mBundle.putSerializable("Scope", getIntent().getSerializableExtra("Scope"));
        mBundle.putBoolean("is_add", getIntent().getBooleanExtra("is_add", false));
        mBundle.putBoolean("finish_to_text", getIntent().getBooleanExtra("finish_to_text", false));
        // A missing limit_count is passed on as -1, and missing boolean extras as false.
        mBundle.putInt("limit_count", getIntent().getIntExtra("limit_count", -1));
        mBundle.putBoolean("only_picture_text", getIntent().getBooleanExtra("only_picture_text", false));
        mBundle.putString("activity_header", getIntent().getStringExtra("activity_header"));
        mBundle.putBoolean("is_start_me_activity", getIntent().getBooleanExtra("is_start_me_activity", false));

        mFromAlbumFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mFromAlbumFragment).commit();
    }


}
