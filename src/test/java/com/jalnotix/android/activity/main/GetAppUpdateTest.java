/*
 * Uploads an update description with version code 2 and an APK link to the storage the main screen
 * reads, then opens that screen and accepts the update dialog. The download must start as an
 * ACTION_VIEW intent whose data is the APK link.
 */
package com.jalnotix.android.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.prepare.activity.TabMainActivity;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

/** J36: the home tab reads the channel's update file and offers a newer version for download. */
@RunWith(RobolectricTestRunner.class)
public class GetAppUpdateTest extends SignedInUserOnBackend {

    @Test
    public void newerVersionIsOfferedAndOpened() throws Exception {
        String apk = sServer.url() + "/app-2.apk";
        byte[] file = ("{\"versionCode\": 2, \"url\": \"" + apk + "\"}").getBytes(StandardCharsets.UTF_8);
        // Stored as official.json with the public Qiniu token, the file the main screen reads when
        // it opens.
        new UploadManager().putSync(file, "official.json", mApi.getQiNiuToken().qiniuPublicToken, null, null);

        TabMainActivity tab = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Other activities may be started first, so the loop skips to the first ACTION_VIEW
        // intent.
        Intent download = shadowOf(tab).getNextStartedActivity();
        while (download != null && !Intent.ACTION_VIEW.equals(download.getAction())) download = shadowOf(tab).getNextStartedActivity();
        assertEquals(apk, download.getDataString());
    }
}
