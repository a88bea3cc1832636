/*
 * Hosts a CameraFragment and a MovieRecorderFragment in the same child container and switches from
 * still camera to movie recording when the camera fragment asks. Both children are created once in
 * onCreate. They are added together on the first view creation, with the recorder hidden.
 * changeToMovie is called through the OnChangeToMovieListener registered on the camera, and it
 * hides one child and shows the other.
 */
package com.jalnotix.android.prepare;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.camera.CameraFragment;

public class ChangeCameraFragment extends Fragment implements CameraFragment.OnChangeToMovieListener{

    private FragmentManager fragmentManager;
    private CameraFragment mCameraFragment;
    private MovieRecorderFragment mMovieFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getChildFragmentManager();
        mCameraFragment = new CameraFragment();
        Bundle mCameraBundle = new Bundle();
        // Each child gets a false flag under its own key, and each fragment reads its own key.
        mCameraBundle.putBoolean("is_open_after_create",false);
        mCameraFragment.setArguments(mCameraBundle);
        mCameraFragment.setChangeToMovieListener(this);
        mMovieFragment = new MovieRecorderFragment();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("is_open_camera",false);
        mMovieFragment.setArguments(mBundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view  =inflater.inflate(R.layout.activity_fragment_container, null);
        // The check stops the children from being added a second time when the view is created
        // again for the same fragment instance.
        if (!mCameraFragment.isAdded()) {
            FragmentTransaction transation = fragmentManager.beginTransaction();
            transation.add(R.id.ll_container, mCameraFragment);
            transation.add(R.id.ll_container, mMovieFragment);
            transation.hide(mMovieFragment);
            transation.commit();
        }
        return view;
    }

    @Override
    public void changeToMovie() {
        // Visibility hints are updated before the transaction, so each child already knows its new
        // state; this class has no path back to the camera.
        mCameraFragment.setUserVisibleHint(false);
        mMovieFragment.setUserVisibleHint(true);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(mCameraFragment);
        transaction.show(mMovieFragment);
        transaction.commit();
    }
}
