package com.jalnotix.android.prepare.utils.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees) it is shown at.
 */
public class RotateBitmap {
    private final Bitmap mBitmap;
    private final int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    // turns the bitmap about its centre and puts the turned image at the origin
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mRotation != 0) {
            matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            matrix.postRotate(mRotation);
            boolean sideways = (mRotation / 90) % 2 != 0;
            matrix.postTranslate((sideways ? mBitmap.getHeight() : mBitmap.getWidth()) / 2f,
                    (sideways ? mBitmap.getWidth() : mBitmap.getHeight()) / 2f);
        }
        return matrix;
    }
}
