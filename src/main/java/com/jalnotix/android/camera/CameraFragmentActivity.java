/*
 * Hosts the camera flow. onCreate puts the camera fragment in the container. Preview calls
 * onPictureTaken once a picture is saved, and the retake fragment calls back through
 * OnRetakeFragmentListener. Retake pops back to the live camera. Use sends the picture to the
 * avatar upload service, the similar-product search or the add-info screen, depending on the
 * launch flags, then finishes. Camera roll switches to the matching picker. getLocation offers the
 * freshest known position among the enabled providers.
 */
package com.jalnotix.android.camera;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.settings.ScopeUserEditProfileChoosePhotoActivity;
import com.jalnotix.android.prepare.activity.ChoosePictureFromAlbumFragmentActivity;
import com.jalnotix.android.prepare.activity.GetSimilarListActivity;
import com.jalnotix.android.prepare.activity.MediaAddInfoActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.ScopeBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base and host of the camera screens: shows CameraFragment (or CameraAvatarFragment for
 * "TakePhotoForAvatar") unless a subclass set cameraFragmentAdded, then the retake screen for the
 * picture the Preview took, and finally sends the picture on: avatar upload, similar-product
 * search ("Is_From_Mail") or publishing.
 */
public class CameraFragmentActivity extends AbstractAsyncFragmentActivity implements
        CameraFragment.OnCameraFragmentListener, OnRetakeFragmentListener {

    /**
     * Once true, onCreate sets no layout and adds no fragment; it is also set right after the
     * fragment is added.
     */
    protected boolean cameraFragmentAdded = false;
    private boolean mForAvatar;
    private boolean mFromMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are read once; they decide which fragments are shown and where onUseClick
        // sends the picture.
        mForAvatar = getIntent().getBooleanExtra("TakePhotoForAvatar", false);
        mFromMail = getIntent().getBooleanExtra("Is_From_Mail", false);
        if (!cameraFragmentAdded) {
            setContentView(R.layout.activity_fragment_container);
        }
        // After a recreation the fragment manager restores the fragment it already had, so a new
        // one is added only on a first start.
        if (!cameraFragmentAdded && savedInstanceState == null) {
            Fragment fragment = mForAvatar ? new CameraAvatarFragment() : new CameraFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, fragment).commit();
            cameraFragmentAdded = true;
        }
    }

    // The newest last known position of any provider, or null without one or without permission.
    public Location getLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) returns only enabled providers. With a GPS fix at time 1000 and a
        // network fix at 2000, the network fix is kept.
        for (String provider : manager.getProviders(true)) {
            try {
                // A provider refused for lack of permission is skipped, and the remaining
                // providers are still checked.
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
            }
        }
        return best;
    }

    // Called by Preview once the picture is saved: shows it on the retake screen above the camera.
    public void onPictureTaken(String path, int cameraFacing, int orientation, long scopeId, String scopeName) {
        Bundle args = new Bundle();
        args.putString(CameraRetakeFragment.PICTURE_FILE_NAME, path);
        args.putInt(CameraRetakeFragment.CAMERA_FACING, cameraFacing);
        args.putInt(CameraRetakeFragment.CURRENT_ORIENTATION, orientation);
        args.putLong(CameraRetakeFragment.SCOPE_ID, scopeId);
        args.putString(CameraRetakeFragment.SCOPE_NAME, scopeName);
        args.putSerializable("ActionType", SelectUploadDestinationFragment.ActionType.RETAKE);
        Fragment fragment = mForAvatar ? new CameraAvatarRetakeFragment() : new CameraRetakeFragment();
        fragment.setArguments(args);
        // Added over the whole content with a back-stack entry, so onRetakeClick's popBackStack
        // removes it and the camera shows again. commitAllowingStateLoss avoids the exception a
        // plain commit throws when the picture callback arrives after the state was saved.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onRetakeClick(String imagePath, boolean isCameraRoll) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onUseClick(String imagePath, long scopeId, String scopeName, SelectUploadDestinationFragment.ActionType actionType) {
        // Read before branching; the similar-search branch does not pass it on.
        long userId = getScopeUserSharedPreference().getUserId();
        if (mForAvatar) {
            ArrayList<String> avatar = new ArrayList<String>();
            avatar.add(imagePath);
            // The avatar goes to the upload service as a one-path "AvatarUploadList", with the
            // same path also set as the intent's data URI.
            startService(new Intent(this, UploadMediaService.class).setData(Uri.parse(imagePath))
                    .putExtra("UserId", userId).putStringArrayListExtra("AvatarUploadList", avatar));
        } else if (mFromMail) {
            startActivity(new Intent(this, GetSimilarListActivity.class).putExtra("target_url", "file://" + imagePath));
        } else {
            startActivity(new Intent(this, MediaAddInfoActivity.class).putExtra("UserId", userId)
                    .putExtra("ScopeId", scopeId).putExtra("ScopeName", scopeName).putExtra("file_path", imagePath));
        }
        // Every branch finishes, so the camera is not left on the back stack behind the next
        // screen.
        finish();
    }

    @Override
    public void onCameraRollClick(String imagePath, boolean isForAvatar) {
        // Either the caller's flag or this activity's avatar mode selects the profile photo
        // picker. The launch extras are copied along so the picker gets the same scope and flags.
        Intent intent = new Intent(this, isForAvatar || mForAvatar ? ScopeUserEditProfileChoosePhotoActivity.class
                : ChoosePictureFromAlbumFragmentActivity.class);
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    @Override
    public void onGetMyUploadScopes(List<ScopeBase> scopes) {
    }
}
