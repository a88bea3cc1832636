package com.jalnotix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.shared.dto.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * With no server connection the upload of a photo fails: UploadMediaService puts the item back in
 * its queue with its try count raised, and once the item reaches its try limit it keeps it in
 * "SavedUploadImage", from where the next start of the service takes it up again for its user.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedUploadKeptAfterRetryLimitTest {

    @Test(timeout = 60000)
    public void failedPhotoIsKeptAfterItsTries() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences file = app.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
        ScopeUserSharedPreference preference = ScopeUserSharedPreference.getInstance();
        preference.init(app);
        User user = new User();
        user.setId(42L);
        preference.setUser(user);
        preference.writeUserPreference();

        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent intent = new Intent(app, UploadMediaService.class)
                .putStringArrayListExtra("MediaUploadList", new ArrayList<String>(Collections.singletonList(photo.getPath())))
                .putExtra("UserId", 42L).putExtra("ScopeId", 3L);
        Robolectric.buildService(UploadMediaService.class).create().get().onHandleIntent(intent);
        JSONObject item = savedItem(file, photo);
        assertEquals(1, item.getInt("tryCount"));
        assertEquals(42L, item.getLong("userId"));

        // next start: the item goes back into the queue of its user, is given up at once and kept
        UploadMediaService restarted = Robolectric.buildService(UploadMediaService.class).create().get();
        assertEquals("[]", file.getString("SavedUploadImage", null));
        restarted.onHandleIntent(new Intent(app, UploadMediaService.class).putExtra("UserId", 42L));
        assertEquals(1, savedItem(file, photo).getInt("tryCount"));
    }

    private static JSONObject savedItem(SharedPreferences file, File photo) throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String saved = file.getString("SavedUploadImage", "[]");
            JSONArray items = new JSONArray(saved);
            if (items.length() > 0) {
                assertEquals(1, items.length());
                JSONObject item = items.getJSONObject(0);
                assertEquals(photo.getPath(), item.getString("filePath"));
                return item;
            }
            Thread.sleep(50);
        }
    }
}
