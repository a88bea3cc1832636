/*
 * Exercises the profile editor twice as the signed-in user. First a name and signature are typed
 * and saved, then checked by reading the current user back from the API. Then an avatar is chosen
 * through a confirm dialog, the photo chooser started for result, a second confirm dialog and the
 * upload service. The test starts that service by hand from the intent the app queued. It passes
 * when the user gets an avatar URL whose first byte reads 0xFF.
 */
package com.jalnotix.android.prepare.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.settings.ScopeUserEditProfileChoosePhotoActivity;
import com.jalnotix.android.service.UploadMediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/** J32: from Me, edit my name and signature and save; then pick an avatar from the album, which is uploaded and set. */
@RunWith(RobolectricTestRunner.class)
public class EditMyProfileTest extends SignedInUserOnBackend {

    /**
     * The 90 second limit bounds the polling waits and the real upload together.
     */
    @Test(timeout = 90000)
    public void editNameSignatureAndAvatar() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScopeUserInfoEditActivity.class).putExtra("UserID", mMe.getId());
        Activity edit = Robolectric.buildActivity(ScopeUserInfoEditActivity.class, intent).setup().visible().get();
        ((EditText) edit.findViewById(R.id.et_myself_name)).setText("Ann Lee");
        ((EditText) edit.findViewById(R.id.et_myself_describe)).setText("Sea and hills");
        edit.findViewById(R.id.tv_myself_save).performClick();
        // The test waits for the screen to finish before it reads the user back from the API.
        await(edit::isFinishing);
        assertEquals("Ann Lee", mApi.currentUser().getName());
        assertEquals("Sea and hills", mApi.currentUser().getSignature());

        // The album must hold a picture before the chooser is built, because its grid is filled
        // from the album.
        DeviceAlbum.add("face.jpg");
        // A new editor is built with the same intent, because the first one has finished.
        edit = Robolectric.buildActivity(ScopeUserInfoEditActivity.class, intent).setup().visible().get();
        edit.findViewById(R.id.rl_myself_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action1).performClick();
        Intent choose = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(ScopeUserEditProfileChoosePhotoActivity.class, choose).setup().visible().get();
        RecyclerView grid = chooser.findViewById(R.id.upload_media_staggeredGridView);
        // The grid adds no child views until it is measured and laid out, so each poll does both
        // before counting rows.
        await(() -> { grid.measure(480, 800); grid.layout(0, 0, 480, 800); return grid.getChildCount() > 0; });
        grid.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_postive_action).performClick();
        // Robolectric does not run services that the app starts, so the queued intent is taken and
        // the service is created and given one start command by hand.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadMediaService.class, upload).create().startCommand(0, 1);
        await(() -> avatar() != null);
        try (InputStream in = new URL(avatar()).openStream()) {
            // A JPEG file begins with the byte 0xFF, so this checks that the avatar URL serves the
            // uploaded image data.
            assertEquals(0xFF, in.read());
        }
    }

    /**
     * Wraps the checked exception of currentUser so the call can be used inside await's lambda.
     */
    private String avatar() {
        try {
            return mApi.currentUser().getAvatar();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
