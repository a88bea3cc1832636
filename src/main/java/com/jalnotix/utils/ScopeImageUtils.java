/*
 * Groups the app's image helpers. It sets up the shared Universal Image Loader once, with a disk
 * cache keyed by the URL without its query, and preloads URL lists into it. It also provides
 * bitmap transforms (square and cover crops, a circular clip, EXIF-based rotation) and JPEG
 * re-encoding and saving. mark loads its picture through the same loader, draws the share band and
 * writes one fixed temporary file, which isTempMarkFile and deleteTempMarkFile then locate. Apart
 * from the loader singleton and that file, the methods keep no state.
 */
package com.jalnotix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.object.SocialMediaShareParam;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Universal Image Loader set-up (one disk cache, named by URLFileNameGenerator) and the bitmap
 * work of the screens: crops, rotation, JPEG conversion, the share watermark.
 */
public class ScopeImageUtils {

    /**
     * One fixed name in the cache directory, so each mark call overwrites the previously marked
     * picture.
     */
    private static final String TEMP_MARK_FILE = "temp_mark.jpg";

    /**
     * Names cached files after the URL without its parameters, so one image signed with
     * different parameters is cached once.
     */
    public static class URLFileNameGenerator implements FileNameGenerator {

        public static String getKey(String url) {
            return trimUrlParameters(url);
        }

        @Override
        public String generate(String imageUri) {
            // The file name is the decimal hashCode of the trimmed URL, which may start with a
            // minus sign; e.g. a.jpg?sig=1 and a.jpg?sig=2 both map to the hash of a.jpg.
            return String.valueOf(getKey(imageUri).hashCode());
        }
    }

    /**
     * Loads a list of images into the caches ahead of use.
     */
    public static class ImageLoaderManager {

        /**
         * Created lazily on the first getInstance call; getInstance is synchronized, so concurrent
         * first calls still create only one instance.
         */
        private static ImageLoaderManager mInstance;

        public static synchronized ImageLoaderManager getInstance() {
            if (mInstance == null) {
                mInstance = new ImageLoaderManager();
            }
            return mInstance;
        }

        /**
         * Starts an asynchronous load for each URL with no listener, so the results only land in
         * whichever caches the given options enable. A null list does nothing.
         */
        public void getAllImages(Context context, List<String> urls, ImageLoader imageLoader, DisplayImageOptions options) {
            if (urls != null) {
                for (String url : urls) {
                    imageLoader.loadImage(url, options, null);
                }
            }
        }
    }

    private static File getCacheDirectory(Context context) {
        // mkdirs runs on every lookup, so the directory exists before the cache or callers use it;
        // its result is ignored.
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /**
     * Synchronized and guarded by isInited, so only the first call configures the loader, and
     * later calls, even with another context, keep that setup. The application context is used so
     * that the loader does not keep a reference to an activity.
     */
    public static synchronized void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            // These defaults make every display cache in memory and on disk and apply EXIF
            // orientation, unless a caller passes its own options. The null argument means the
            // disk cache has no reserve directory.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .diskCache(new UnlimitedDiskCache(getCacheDirectory(context), null, new URLFileNameGenerator()))
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true)
                            .cacheOnDisk(true).considerExifParams(true).build())
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }

    /**
     * Initializes the loader on first use, so callers do not need to call initImageLoader
     * beforehand.
     */
    public static ImageLoader getImageLoader(Context context) {
        initImageLoader(context);
        return ImageLoader.getInstance();
    }

    /**
     * The disk cache file of that generated name.
     */
    public static File getCacheFile(Context context, String fileName) {
        // Only builds the path; the file exists only if the loader has already cached the image
        // under that name.
        return new File(getCacheDirectory(context), fileName);
    }

    public static String trimUrlParameters(String url) {
        if (url == null) {
            return null;
        }
        // Cuts at the first '?', e.g. a.jpg?x=1&y=2 becomes a.jpg. A URL without '?' is returned
        // unchanged.
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    public static Bitmap centerSquareCrop(Bitmap bitmap) {
        // Takes the largest centered square, e.g. 400x300 gives size 300 starting at x 50, y 0.
        // Integer division drops the half pixel when the difference is odd, so 401x300 also starts
        // at x 50.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Scales the bitmap to cover width x height and crops the middle.
     */
    public static Bitmap scaleCenterCrop(Bitmap bitmap, int width, int height) {
        // Uses the larger of the two ratios, so the scaled image covers the target in both
        // directions. E.g. 200x100 into 100x100 gives scale 1 and is drawn from x -50 to 150, so
        // only the middle 100 columns remain.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float w = scale * bitmap.getWidth();
        float h = scale * bitmap.getHeight();
        RectF target = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the scaled pixels, and the canvas clips whatever falls outside the
        // width x height result.
        new Canvas(result).drawBitmap(bitmap, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first, then SRC_IN keeps the photo's pixels only where that
        // circle has alpha, so the corners stay transparent. The photo is square-cropped first so
        // that it exactly fills the size x size canvas at 0, 0.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(centerSquareCrop(bitmap), 0, 0, paint);
        return result;
    }

    /**
     * Turns the bitmap upright from its EXIF orientation (1 to 8).
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Each case sets its rotation first; the mirrored orientations then flip horizontally with
        // postScale, which applies after the rotation.
        switch (orientation) {
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.setRotate(180);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.setRotate(90);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.setRotate(-90);
            break;
        default:
            // ORIENTATION_NORMAL, undefined and any other value return the same bitmap object,
            // null included, without making a copy.
            return bitmap;
        }
        // With a rotation matrix, createBitmap returns a new bitmap sized to the transformed
        // bounds, so the 90 and 270 degree cases swap width and height, e.g. 400x300 becomes
        // 300x400.
        return bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int getOrientation(byte[] image) {
        try {
            // Any failure while reading, or a missing orientation tag, yields ORIENTATION_NORMAL,
            // which rotateBitmap treats as no change.
            return new ExifInterface(new ByteArrayInputStream(image)).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static int getOrientationFromFile(String path) {
        try {
            // Same fallback as getOrientation, for an image read from a file path.
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Re-encodes an image (e.g. a PNG) as a JPEG at full quality.
     */
    public static byte[] convertImage(byte[] image) {
        // Decoding drops the source's EXIF data, so the resulting JPEG carries no orientation tag.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Saves the bitmap as a JPEG in the cache; null when that fails.
     */
    public static File storeBitmapToFile(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        // Prefers the external cache directory and falls back to the internal one when there is
        // none; each file is named by the current millisecond.
        File file = new File(context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir(),
                "media_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    private static File getTempMarkFile() {
        return new File(MainApplication.getContext().getCacheDir(), TEMP_MARK_FILE);
    }

    public static boolean isTempMarkFile(String path) {
        // File.equals compares pathnames, so the given path must spell the same location as
        // getTempMarkFile; pointing to the same file by another spelling is not enough.
        return path != null && new File(path).equals(getTempMarkFile());
    }

    public static void deleteTempMarkFile() {
        // The result of delete is ignored, so a missing file is not treated as an error.
        getTempMarkFile().delete();
    }

    /**
     * Writes the picture with a bottom band holding the sharer's avatar and name and the
     * watermark text to the temporary mark file; null when the picture cannot be read.
     */
    public static File mark(SocialMediaShareParam param, Context context) {
        String uri = param.pictureFileName;
        if (uri == null) {
            return null;
        }
        Bitmap picture = getImageLoader(context).loadImageSync(uri.contains("://") ? uri : "file://" + uri);
        if (picture == null) {
            return null;
        }
        // The band is one twelfth of the picture's height but at least 24 pixels, e.g. a
        // 1200-pixel-high picture gets a 100-pixel band and a 200-pixel one gets 24.
        int band = Math.max(picture.getHeight() / 12, 24);
        // The picture is copied as mutable ARGB_8888 because a Canvas can only draw into a mutable
        // bitmap.
        Bitmap marked = picture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(marked);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // In ARGB, 0x80000000 is half-transparent black, which darkens the picture under the band.
        paint.setColor(0x80000000);
        canvas.drawRect(0, marked.getHeight() - band, marked.getWidth(), marked.getHeight(), paint);
        int left = band / 4;
        if (param.avatar != null) {
            // The avatar is scaled into a square three quarters of the band high, inset by an
            // eighth at the top and bottom. With band 100 on height H it spans x 25 to 100 and y
            // H-87 to H-12, and the name then starts at x 125.
            canvas.drawBitmap(param.avatar, null, new Rect(left, marked.getHeight() - band * 7 / 8,
                    left + band * 3 / 4, marked.getHeight() - band / 8), null);
            left += band;
        }
        paint.setColor(Color.WHITE);
        // The text is half the band high, with its baseline a third of the band above the bottom,
        // e.g. 50-pixel text on baseline H-33.3 for band 100.
        paint.setTextSize(band / 2f);
        float baseline = marked.getHeight() - band / 3f;
        if (param.userName != null) {
            canvas.drawText(param.userName, left, baseline, paint);
        }
        if (param.watermarkText != null) {
            // With right alignment x marks the end of the text, so the watermark ends a quarter
            // band from the right edge.
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(param.watermarkText, marked.getWidth() - band / 4f, baseline, paint);
        }
        try {
            FileOutputStream out = new FileOutputStream(getTempMarkFile());
            marked.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Returns a new File object for the path that was just written.
            return getTempMarkFile();
        } catch (Exception e) {
            return null;
        }
    }
}
