/*
 * Hosts SelectPictureFragment, copying the title, path list and Scope from the launching intent
 * into the fragment's arguments.
 */
package com.jalnotix.android.prepare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;

public class SelectPictureFragmentActivity extends FragmentActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        Intent mIntent = getIntent();
        Bundle mBundle = new Bundle();
        mBundle.putString("title", mIntent.getStringExtra("title"));
        mBundle.putStringArrayList("pathUriArray" ,mIntent.getStringArrayListExtra("pathUriArray"));
        mBundle.putSerializable("Scope" ,mIntent.getSerializableExtra("Scope"));
        // After recreation the fragment manager restores the earlier fragment with its arguments,
        // so adding another here would stack a second copy. The layout is set first so the
        // container exists in either case.
        if (savedInstanceState != null) return;
        SelectPictureFragment mFragment = new SelectPictureFragment();
        mFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_container ,mFragment)
                .commit();
    }
}
