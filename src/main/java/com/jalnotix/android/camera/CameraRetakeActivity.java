/*
 * Activity that hosts CameraRetakeFragment and acts as its OnRetakeFragmentListener. Retake simply
 * closes the activity. Use opens MediaAddInfoActivity with the user id, scope and file path, then
 * closes. Camera-roll and upload-scope events are forwarded to mListener when it is set.
 */
package com.jalnotix.android.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.MediaAddInfoActivity;
import com.jalnotix.shared.dto.ScopeBase;

import java.util.List;

public class CameraRetakeActivity extends FragmentActivity implements OnRetakeFragmentListener {

    private CameraRetakeFragment mFragment;
    private long mUserId;
    public OnRetakeFragmentListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_retake_layout);
        ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The shared preference must be initialized before getUserId is read.
        if (!ScopeUserSharedPreference.isInitialized())
            mScopeUserSharedPreference.init(getBaseContext());
        mUserId = mScopeUserSharedPreference.getUserId();
        // After recreation the fragment manager restores the fragment, so it is looked up here
        // instead of added a second time.
        if (savedInstanceState != null) {
            mFragment = (CameraRetakeFragment) getSupportFragmentManager().findFragmentById(R.id.ll_container);
            return;
        }
        mFragment = new CameraRetakeFragment();
        // The fragment's arguments come from the intent's "args" bundle extra.
        Bundle args = getIntent().getBundleExtra("args");
        mFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mFragment).commit();
    }

    @Override
    public void onRetakeClick(String filename, boolean isAvatar) {
        finish();
    }

    @Override
    public void onUseClick(String filename, long scopeId, String scopeName, SelectUploadDestinationFragment.ActionType actionType) {
        // The user id, scope id, scope name and file path travel as intent extras; finish then
        // removes this screen from the back stack.
        Intent upload_intent = new Intent(this, MediaAddInfoActivity.class).putExtra("UserId", mUserId).putExtra("ScopeId", scopeId).putExtra("ScopeName", scopeName);
        upload_intent.putExtra("file_path", filename);
        startActivity(upload_intent);
        finish();
    }

    @Override
    public void onCameraRollClick(String filename, boolean isAvatar) {
        // Without mListener, the camera-roll event is dropped.
        if(mListener != null)
            mListener.onCameraRollClick(filename, isAvatar);
    }

    @Override
    public void onGetMyUploadScopes(List<ScopeBase> myUploadScopes) {
        if(mListener != null)
            mListener.onGetMyUploadScopes(myUploadScopes);
    }
}
