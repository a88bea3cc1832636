/*
 * Shows a single sign-in fragment in a container layout. A flag shared by all instances records
 * whether the screen is between onResume and onStop.
 */
package com.jalnotix.android.facebook;

import android.os.Bundle;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;

/**
 * Hosts FacebookAndScopeLoginMainFragment, which signs in with Facebook and then with the server.
 */
public class FacebookAndScopeLoginActivity extends AbstractAsyncFragmentActivity {

    /**
     * Starts true, so the screen counts as in the background until it is first resumed.
     */
    private static boolean inBackground = true;

    public static boolean isActivityInBackground() {
        return inBackground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // it, and adding again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, new FacebookAndScopeLoginMainFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }
}
