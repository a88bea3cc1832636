package com.jalnotix.android.prepare.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.fragment.PictureTextShowFragment;

/**
 * Shows a picture-text article with PictureTextShowFragment: the draft being edited ("title",
 * "image_list", "cover_path") or, given "ScopeId", the published one.
 */
public class PictureTextShowActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            PictureTextShowFragment fragment = new PictureTextShowFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, fragment).commit();
        }
    }
}
