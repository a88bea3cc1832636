/*
 * Adds one photo to the emulated device's image store. It inserts a MediaStore row under
 * DCIM/Camera with the given display name and reads back the DATA path the store gave that row. It
 * then writes a 400×300 solid blue JPEG to that path. The row has to exist before the file is
 * written, because the file's location comes from the row.
 */
package com.jalnotix.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The device's photo album: a JPEG saved with its MediaStore row, as the camera app saves it. */
public class DeviceAlbum {

    public static void add(String name) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File file;
        // The inserted row's URI is queried with DATA as the only projected column, so column 0 of
        // the first row is the file path the store chose.
        try (Cursor saved = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            saved.moveToFirst();
            file = new File(saved.getString(0));
        }
        // The camera folder may not exist yet in the sandbox, and FileOutputStream cannot create
        // missing parent directories.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
