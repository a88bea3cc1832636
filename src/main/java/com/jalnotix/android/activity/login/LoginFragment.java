/*
 * Base class for the login screens' fragments. On attach it requires the host activity to
 * implement FragmentAnimationListener. On create it stores the base context and the launching
 * intent's data URI for subclasses. Subclasses must expose their root view and a bottom height.
 */
package com.jalnotix.android.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class LoginFragment extends Fragment {

    protected static final String TAG = LoginFragment.class.getSimpleName();
    protected Context mContext;
    protected FragmentAnimationListener mCallback;
    protected Uri mShareUri;
    protected int bottomY = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after onAttach, so getActivity is non-null here.
        mContext = getActivity().getBaseContext();
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // mShareUri stays null when the launching intent carries no data.
            mShareUri = intent.getData();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time, with a message naming the
            // activity.
            mCallback = (FragmentAnimationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentAnimationListener");
        }
    }

    public abstract View getRootView();

    public abstract int getBottomHeight();
}
