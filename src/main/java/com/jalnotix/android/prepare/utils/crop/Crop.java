/*
 * Builds a crop request: the source goes in as intent data, output and aspect as extras, and start
 * launches CropImageActivity for a result, e.g. new Crop(src).output(dst).withAspect(1,
 * 1).start(activity).
 */
package com.jalnotix.android.prepare.utils.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts CropImageActivity on a source image; its result (RESULT_OK) carries the output Uri, the
 * cropped JPEG, as MediaStore.EXTRA_OUTPUT.
 */
public class Crop {
    private static final int REQUEST_CROP = 6709;
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";
    private final Intent mCropIntent = new Intent();

    public Crop(Uri source) {
        mCropIntent.setData(source);
    }

    public Crop output(Uri output) {
        mCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    /**
     * Without this call the activity reads 0 for both, and the frame keeps no fixed ratio.
     */
    public Crop withAspect(int x, int y) {
        mCropIntent.putExtra(EXTRA_ASPECT_X, x);
        mCropIntent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public void start(Activity activity) {
        mCropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(mCropIntent, REQUEST_CROP);
    }
}
