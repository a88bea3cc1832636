/*
 * Opens a screen that hosts ChoosePictureFromAlbumFragment and passes the "Scope" extra from the
 * launching Intent to it as an argument.
 */
package com.jalnotix.android.prepare;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;

public class ChoosePictureFromAlbumFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        ChoosePictureFromAlbumFragment mFromAlbumFragment = new ChoosePictureFromAlbumFragment();
        Bundle mBundle = new Bundle();
       mBundle.putSerializable("Scope",getIntent().getSerializableExtra("Scope"));
        mFromAlbumFragment.setArguments(mBundle);
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only on the first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container,mFromAlbumFragment).commit();
        }
    }
}
