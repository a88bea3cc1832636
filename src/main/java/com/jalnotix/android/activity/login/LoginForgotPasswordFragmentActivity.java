/*
 * Shell activity for password reset. It adds the reset fragment once and times an analytics
 * session from onStart to onStop. It also passes activity results on to its fragments, and answers
 * the fragments' FragmentAnimationListener callbacks by closing itself or by showing and hiding
 * the logo.
 */
package com.jalnotix.android.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.utils.ScopeUtils;

import java.util.List;

/**
 * Hosts LoginFortgotPasswordFragment: reset a password by phone code or by e-mail.
 */
public class LoginForgotPasswordFragmentActivity extends AbstractAsyncFragmentActivity implements FragmentAnimationListener {

    private ImageView mLoginLogo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragment_activity_layout);
        mLoginLogo = (ImageView) findViewById(R.id.login_logo);
        // The fragment is added only on a fresh start. After a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new LoginFortgotPasswordFragment()).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // A progress dialog still showing when the screen stops is closed here.
        dismissProgressDialog();
    }

    // The country picker is started from this activity: its result goes on to the fragments.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for requests started through this activity, such as the country picker, arrive
        // here. Every attached fragment gets the call and must check requestCode itself. The null
        // check covers a manager that has no fragment list.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null)
            for (Fragment fragment : fragments)
                fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Back closes the whole screen with the backward transition instead of popping fragments.
        ScopeUtils.backwardTransitionNormal(this);
    }

    @Override
    public void onSetFragmentRootView(View v) {
    }

    @Override
    public void onLogin() {
        // A finished reset or sign-in closes this screen.
        finish();
    }

    @Override
    public void onShowLogo() {
        if (mLoginLogo != null)
            mLoginLogo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideLogo() {
        if (mLoginLogo != null)
            mLoginLogo.setVisibility(View.GONE);
    }
}
