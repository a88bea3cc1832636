package com.jalnotix.android.activity.shareto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.jalnotix.android.DeviceAlbum;
import com.jalnotix.android.R;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.android.activity.login.LoginFragmentActivity;
import com.jalnotix.android.service.UploadMediaService;
import com.jalnotix.shared.dto.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J35: the gallery shares a picture (content URI); the user picks one of his scopes and the picture is uploaded into it. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageIntoAppTest extends SignedInUserOnBackend {

    @Test
    public void sharedPictureLandsInTheChosenScope() throws Exception {
        Scope trips = publish("Trips", "road", 40.0, 116.0);
        DeviceAlbum.add("shared.jpg");
        Uri picture;
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            rows.moveToFirst();
            picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);

        Activity entry = Robolectric.buildActivity(LoginFragmentActivity.class, send).setup().get();
        Intent shareTo = shadowOf(entry).getNextStartedActivity();
        Activity destination = Robolectric.buildActivity(ShareToFragmentActivity.class, shareTo).setup().get();
        ListView scopes = destination.findViewById(R.id.upload_scope_list);
        await(() -> scopes.getAdapter() != null && scopes.getAdapter().getCount() > 0);
        scopes.performItemClick(scopes.getAdapter().getView(0, null, scopes), 0, 0);
        destination.findViewById(R.id.upload_media).performClick();

        Intent upload = shadowOf(destination).getNextStartedService();
        assertEquals(UploadMediaService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadMediaService.class, upload).create().startCommand(0, 1);
        await(() -> mediaIn(trips) == 2);
        assertEquals(2, mediaIn(trips));
    }

    private int mediaIn(Scope scope) {
        try {
            return mApi.getScope(scope.getId()).getStats().mediaCount;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
