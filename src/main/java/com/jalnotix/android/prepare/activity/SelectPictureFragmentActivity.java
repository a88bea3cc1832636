/*
 * Wraps SelectPictureFragment in one container, passing it the launching intent's title,
 * pathUriArray, Scope and is_add (default false) extras as arguments.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.SelectPictureFragment;

public class SelectPictureFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Intent mIntent = getIntent();
        Bundle mBundle = new Bundle();
        mBundle.putString("title", mIntent.getStringExtra("title"));
        mBundle.putStringArrayList("pathUriArray", mIntent.getStringArrayListExtra("pathUriArray"));
        mBundle.putSerializable("Scope", mIntent.getSerializableExtra("Scope"));
        mBundle.putBoolean("is_add",mIntent.getBooleanExtra("is_add",false));
        SelectPictureFragment mFragment = new SelectPictureFragment();
        mFragment.setArguments(mBundle);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the earlier fragment, and the one built above goes unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mFragment).commit();
        }
    }

}
