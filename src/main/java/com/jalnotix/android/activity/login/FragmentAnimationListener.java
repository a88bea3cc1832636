/*
 * Callbacks a login fragment's host activity implements for root view, navigation and logo.
 */
package com.jalnotix.android.activity.login;

import android.view.View;

public interface FragmentAnimationListener {
    void onSetFragmentRootView(View v);
    void onLogin();
    void onBackPressed();
    void onShowLogo();
    void onHideLogo();
}
