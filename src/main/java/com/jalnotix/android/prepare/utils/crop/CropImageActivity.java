/*
 * onCreate decodes a downscaled copy of the source, remembers the shrink factor in mSampleSize,
 * shows the copy and centres a HighlightView frame on it. Done reopens the source and decodes only
 * the frame's region from it with BitmapRegionDecoder, using the rect HighlightView gives for
 * mSampleSize. It then writes that region as JPEG at quality 90 to the output Uri. Cancel, an
 * unreadable source and a failed save all leave the caller with RESULT_CANCELED.
 */
package com.jalnotix.android.prepare.utils.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.jalnotix.android.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image of the intent's data Uri in a CropImageView with a frame at the asked aspect
 * ratio; Done writes the framed part, at the source's full resolution, as a JPEG to the
 * MediaStore.EXTRA_OUTPUT Uri and returns that Uri.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";
    private CropImageView mCropView;
    private HighlightView mHighlightView;
    /**
     * Handed to getScaledCropRect when saving, since the frame is placed on the shrunk bitmap
     * while the region is decoded from the source.
     */
    private int mSampleSize = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        mCropView = (CropImageView) findViewById(R.id.crop_image_view);
        findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });

        Bitmap bitmap = loadSampled(getIntent().getData());
        if (bitmap == null) {
            // No result is set, so the caller sees RESULT_CANCELED.
            finish();
            return;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int aspectX = getIntent().getIntExtra(Crop.EXTRA_ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
        // the largest frame of the aspect ratio within 4/5 of the image, centred
        float cropWidth = width * 4 / 5f, cropHeight = height * 4 / 5f;
        if (aspectX > 0 && aspectY > 0) {
            // Example: a 1000x800 bitmap at 1:1 starts from 800x640. Since 800 > 640, the width
            // drops to 640, giving a 640x640 frame at x 180, y 80.
            if (cropWidth * aspectY > cropHeight * aspectX) {
                cropWidth = cropHeight * aspectX / aspectY;
            } else {
                cropHeight = cropWidth * aspectY / aspectX;
            }
        }
        float x = (width - cropWidth) / 2, y = (height - cropHeight) / 2;
        mCropView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), true);
        mHighlightView = new HighlightView(mCropView);
        mHighlightView.setup(mCropView.getUnrotatedMatrix(), new Rect(0, 0, width, height),
                new RectF(x, y, x + cropWidth, y + cropHeight), aspectX > 0 && aspectY > 0);
        mHighlightView.setFocus(true);
        mCropView.cleanAndAdd(mHighlightView);
    }

    // decodes the image at most about twice the screen's larger side
    private Bitmap loadSampled(Uri source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(source);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            // Example: a 1080x1920 screen gives max 3840. For an 8000x6000 image, 8000/1 and
            // 8000/2 = 4000 are both above it, so the sample size ends at 4 and the decode is
            // 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / mSampleSize > max) {
                mSampleSize *= 2;
            }
            // Fresh options are needed because the bounds pass set inJustDecodeBounds, and the
            // stream, already read, is reopened for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = mSampleSize;
            in = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + source, e);
            return null;
        }
    }

    private void saveCrop() {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap cropped = BitmapRegionDecoder.newInstance(in, false).decodeRegion(mHighlightView.getScaledCropRect(mSampleSize), null);
            in.close();
            OutputStream out = getContentResolver().openOutputStream(output);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            Log.e(TAG, "cannot crop to " + output, e);
            // On any failure the caller gets RESULT_CANCELED; finish runs in both cases.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
