/*
 * Shows TabMeFragment on its own in the ll_container layout, with a fixed UserId of 1930 set in
 * the fragment arguments before it is added.
 */
package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.TabMeFragment;

public class TestActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        TabMeFragment meFragment = new TabMeFragment();
        Bundle mBundle = new Bundle();
        // The id goes in as a long under the key UserId.
        mBundle.putLong("UserId",1930);
        meFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction().add(R.id.ll_container,meFragment).commit();
    }
}
