/*
 * Hosts a recorder fragment for one scope. It reads the serializable "Scope" extra from the
 * launching intent and passes it on under the same key in the fragment's arguments. It adds the
 * fragment to the container only on a fresh start.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.MovieRecorderFragment;
import com.jalnotix.shared.dto.ScopeBase;

/**
 * 视频和声音合成界面
 */

public class MovieRecorderActivity extends FragmentActivity {


    private ScopeBase mScopeBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_recorder_layout);

        mScopeBase = (ScopeBase) getIntent().getSerializableExtra("Scope");

        Fragment mRecorderFragment = new MovieRecorderFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("Scope", mScopeBase);
        mRecorderFragment.setArguments(mBundle);
        // On recreation the fragment manager restores the earlier fragment by itself, so adding
        // here again would stack a second copy; the fragment built above is then simply dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mRecorderFragment).commit();
        }
    }
}
