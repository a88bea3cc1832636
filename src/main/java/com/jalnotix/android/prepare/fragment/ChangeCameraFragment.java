/*
 * Hosts a CameraFragment and a MovieRecorderFragment as children of one container and switches
 * from the camera to the recorder when the camera asks. onCreate reuses children that the child
 * fragment manager finds by tag, or creates new ones with arguments that keep them from opening on
 * creation. onCreateView adds both in one transaction with the recorder hidden, but only if they
 * are not yet added. The switch goes one way: nothing here shows the camera again.
 */
package com.jalnotix.android.prepare.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.camera.CameraFragment;

public class ChangeCameraFragment extends Fragment implements CameraFragment.OnChangeToMovieListener {

    private FragmentManager fragmentManager;

    private CameraFragment mCameraFragment;
    private MovieRecorderFragment mMovieFragment;

    public ChangeCameraFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child manager ties both fragments to this fragment, so after recreation they are
        // found again under the "camera" and "movie" tags instead of being built twice.
        fragmentManager = getChildFragmentManager();
        mCameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("camera");
        if (mCameraFragment == null) {
            mCameraFragment = new CameraFragment();
            Bundle mCameraBundle = new Bundle();
            mCameraBundle.putBoolean("is_open_after_create", false);
            mCameraFragment.setArguments(mCameraBundle);
        }
        // A restored camera fragment is a new object, so the listener is set on both paths, not
        // only when the fragment is new.
        mCameraFragment.setChangeToMovieListener(this);

        mMovieFragment = (MovieRecorderFragment) fragmentManager.findFragmentByTag("movie");
        if (mMovieFragment == null) {
            mMovieFragment = new MovieRecorderFragment();
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("is_open_camera", false);
            mMovieFragment.setArguments(mBundle);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.activity_fragment_container, null);
        // Only the camera is checked because both children are always added in the same
        // transaction. This keeps a rebuilt view from adding the pair a second time.
        if (!mCameraFragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(R.id.ll_container, mCameraFragment, "camera")
                    .add(R.id.ll_container, mMovieFragment, "movie")
                    .hide(mMovieFragment)
                    .commit();
        }

        return view;
    }

    @Override
    public void changeToMovie() {
        // The visibility hints tell each child which one is in front, since hide and show alone do
        // not change them.
        mCameraFragment.setUserVisibleHint(false);
        mMovieFragment.setUserVisibleHint(true);
        fragmentManager.beginTransaction()
                .hide(mCameraFragment)
                .show(mMovieFragment)
                .commit();
    }
}
