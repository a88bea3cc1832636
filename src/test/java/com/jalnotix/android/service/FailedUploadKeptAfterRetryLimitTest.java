package com.jalnotix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.SignedInUserOnBackend;
import com.jalnotix.client.PantoOperations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.social.connect.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * With no server connection the upload of a photo fails: UploadMediaService puts the item back in
 * its queue with its try count raised, and once the item reaches its try limit it keeps it in
 * "SavedUploadImage", from where the next start of the service takes it up again for its user,
 * with a new try, and sends it to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedUploadKeptAfterRetryLimitTest extends SignedInUserOnBackend {

    @Test(timeout = 60000)
    public void keptPhotoIsSentAtTheNextStart() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences file = app.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);

        File photo = photo(app);
        Intent intent = uploadOf(app, photo);
        Connection<PantoOperations> connection = app.getConnectionRepository().findPrimaryConnection(PantoOperations.class);
        app.getConnectionRepository().removeConnection(connection.getKey()); // no server connection
        Robolectric.buildService(UploadMediaService.class).create().get().onHandleIntent(intent);
        JSONObject item = savedItem(file, photo);
        assertEquals(1, item.getInt("tryCount"));
        assertEquals((long) mMe.getId(), item.getLong("userId"));

        // next start, connected: the item goes back into the queue of its user and its photo reaches the server
        app.getConnectionRepository().addConnection(connection);
        UploadMediaService restarted = Robolectric.buildService(UploadMediaService.class).create().get();
        assertEquals("[]", file.getString("SavedUploadImage", null));
        restarted.onHandleIntent(new Intent(app, UploadMediaService.class).putExtra("UserId", mMe.getId()));
        await(() -> myPhotos() == 1);
        assertEquals(1, myPhotos());
        assertEquals("[]", file.getString("SavedUploadImage", null));
    }

    /** The media store refuses the photo's bytes: the photo is not published, it is kept for a retry. */
    @Test(timeout = 60000)
    public void photoTheStoreRefusesIsKeptNotPublished() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences file = app.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);
        File photo = photo(app);
        String backend = System.getProperty("jalnotix.backend");
        System.setProperty("jalnotix.backend", "http://127.0.0.1:9"); // the store's uploads go where nothing listens
        try {
            Robolectric.buildService(UploadMediaService.class).create().get().onHandleIntent(uploadOf(app, photo));
        } finally {
            System.setProperty("jalnotix.backend", backend);
        }
        assertEquals(0, myPhotos());
        assertEquals(1, savedItem(file, photo).getInt("tryCount"));
    }

    private static File photo(MainApplication app) throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return photo;
    }

    private Intent uploadOf(MainApplication app, File photo) {
        return new Intent(app, UploadMediaService.class)
                .putStringArrayListExtra("MediaUploadList", new ArrayList<String>(Collections.singletonList(photo.getPath())))
                .putExtra("UserId", mMe.getId()).putExtra("ScopeId", -1L);
    }

    private int myPhotos() {
        try {
            return mApi.getMyPhotos(0, 10).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
