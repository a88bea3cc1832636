/*
 * Checks two ways content shared from other apps reaches the app, both entering through
 * LoginFragmentActivity with a SEND intent. A gallery-style image URI is followed to
 * ShareToFragmentActivity, where picking the first scope starts UploadMediaService; the test runs
 * that service itself and polls the scope's media count on the backend. A shared text holding a
 * page URL loads a web view, and one picture loaded by that page must appear as the only choice in
 * the pick dialog.
 */
package com.jalnotix.android.activity.shareto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.Scope;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/** J35: the gallery shares a picture (content URI); the user picks one of his scopes and the picture is uploaded into it. A shared web page offers its pictures to pick. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageIntoAppTest extends SignedInUserOnBackend {

    @Test
    public void sharedPictureLandsInTheChosenScope() throws Exception {
        // After the upload mediaIn(trips) is expected to reach 2, counting what publish itself put
        // into the scope.
        Scope trips = publish("Trips", "road", 40.0, 116.0);
        // The query below takes the first image row, so the album must hold this picture first.
        DeviceAlbum.add("shared.jpg");
        Uri picture;
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            rows.moveToFirst();
            // Builds the content URI from the row's _ID, the form a gallery puts in EXTRA_STREAM.
            picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);

        // The entry screen only forwards the share; the test reads the intent it started and
        // builds that screen itself.
        Activity entry = Robolectric.buildActivity(LoginFragmentActivity.class, send).setup().get();
        Intent shareTo = shadowOf(entry).getNextStartedActivity();
        Activity destination = Robolectric.buildActivity(ShareToFragmentActivity.class, shareTo).setup().get();
        ListView scopes = destination.findViewById(R.id.upload_scope_list);
        // The scope list fills asynchronously, so the adapter may be null or empty at first.
        await(() -> scopes.getAdapter() != null && scopes.getAdapter().getCount() > 0);
        // Clicks position 0 with a freshly made row view, since the list is not laid out.
        scopes.performItemClick(scopes.getAdapter().getView(0, null, scopes), 0, 0);
        destination.findViewById(R.id.upload_media).performClick();

        // Starting a service is only recorded; the test creates it and delivers one start command
        // (flags 0, startId 1).
        Intent upload = shadowOf(destination).getNextStartedService();
        assertEquals(UploadMediaService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadMediaService.class, upload).create().startCommand(0, 1);
        await(() -> mediaIn(trips) == 2);
        assertEquals(2, mediaIn(trips));
    }

    @Test
    public void sharedWebPageOffersItsPictures() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40x30 JPEG at quality 90, uploaded under the key sea.jpg, the name the page's picture
        // is loaded by below.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new UploadManager().putSync(jpeg.toByteArray(), "sea.jpg", mApi.getQiNiuToken().qiniuPublicToken, null, null);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look " + sServer.url() + "/page.html");

        Activity entry = Robolectric.buildActivity(LoginFragmentActivity.class, send).setup().get();
        WebView page = entry.findViewById(R.id.shareto_webview);
        // Robolectric's WebView does not fetch pages, so the client's resource callback is called
        // directly.
        shadowOf(page).getWebViewClient().onLoadResource(page, sServer.url() + "/sea.jpg"); // the page's picture, as the platform loads it
        // Moves the main looper clock 9 seconds ahead so any delayed work before the dialog has
        // run.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pick_web_image_recycler_view) != null);
        Dialog pick = ShadowDialog.getLatestDialog();
        // One loaded picture gives exactly one item in the pick list.
        assertEquals(1, ((RecyclerView) pick.findViewById(R.id.dialog_pick_web_image_recycler_view)).getAdapter().getItemCount());
    }

    /**
     * Rethrows failures unchecked so the await lambda can call it; an exception ends the polling.
     */
    private int mediaIn(Scope scope) {
        try {
            return mApi.getScope(scope.getId()).getStats().mediaCount;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
