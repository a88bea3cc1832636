/*
 * Stateless static helpers for Android screens: no field is kept, so each call depends only on its
 * arguments and on the Context or Activity passed in. A few methods chain. customToast finds its
 * label through findTextView, and dpToPixel and showConnectionErrorMessage forward to
 * convertDpToPixel and toast. blurBitmap calls scaledBlurBitmap, which runs boxBlur once across
 * rows and once down columns. getUrlContentType blocks the calling thread on a network round trip,
 * bounded by its connect and read timeouts.
 */
package com.jalnotix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.jalnotix.android.R;
import com.jalnotix.android.object.LocalMediaItem;
import com.jalnotix.android.object.WebShareMediaItem;
import com.jalnotix.shared.response.PantoErrorCode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Helpers shared by the screens: toasts and error messages, screen transitions, units, counts and
 * dates as text, links and content types, the keyboard, network and location state, and blur.
 */
public class ScopeUtils {

    public static void toast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message in the given layout, in its first TextView.
     */
    public static void customToast(String message, int duration, Context context, int layoutId, int gravity,
            int xOffset, int yOffset) {
        // With a null root, the root's layout_ attributes are not applied; the toast window hosts
        // the view instead.
        View layout = LayoutInflater.from(context).inflate(layoutId, null);
        TextView text = findTextView(layout);
        // A layout with no TextView is still shown, just without the message.
        if (text != null) {
            text.setText(message);
        }
        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        // The x and y offsets are in pixels, measured from the edge that gravity picks.
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * Searches depth first in child order, so the first TextView met wins. The view itself counts,
     * and so does any TextView subclass such as Button or EditText. Gives null when the tree has
     * none.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = findTextView(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Every code but OK reads as an unknown error.
     */
    public static String getPantoError(PantoErrorCode code, Context context) {
        return context.getString(R.string.panto_error_code_unknown);
    }

    /**
     * A null activity is ignored, so nothing is shown.
     */
    public static void showConnectionErrorMessage(Activity activity) {
        if (activity != null) {
            toast(activity.getString(R.string.network_error), activity);
        }
    }

    /**
     * Like the other transition helpers, this only takes effect when called right after
     * startActivity or finish. The first resource animates the entering screen and the second the
     * leaving one.
     */
    public static void forwardTransitionRightToLeft(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
    }

    /**
     * Uses the platform's own slide animations rather than app resources.
     */
    public static void backwardTransitionRightToLeft(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void forwardTransitionNormal(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void backwardTransitionNormal(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Zero for both resources means no animation at all.
     */
    public static void noTransition(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static void slideUpTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_down_and_up, R.anim.fade_out);
    }

    public static void slideDownTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_down_and_up);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.0 gives 32, and 1 dp at density 1.5 gives 2.
     */
    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixel(float dp, Context context) {
        return convertDpToPixel(dp, context);
    }

    /**
     * 999 stays "999"; 1250 gives "1.3k", 2500000 gives "2.5M".
     */
    public static String countToString(long count) {
        // Negative counts also take this branch and print unchanged.
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            // Locale.US keeps the decimal separator a dot whatever the device locale; %.1f rounds
            // half up, so 1.25 prints as 1.3.
            return String.format(Locale.US, "%.1fk", count / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", count / 1000000.0);
    }

    /**
     * A null date gives an empty string. A new formatter is built per call, so no SimpleDateFormat
     * instance is shared between threads.
     */
    public static String startTimeToString(Date start) {
        return start == null ? "" : new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(start);
    }

    /**
     * The dates in the user's locale, one date when the end is missing.
     */
    public static String durationToString(Context context, Date start, Date end) {
        if (start == null) {
            return "";
        }
        // The flags ask for the date with its year and leave out the time of day.
        return DateUtils.formatDateRange(context, start.getTime(), (end == null ? start : end).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * "MM.dd" or "MM.dd - MM.dd".
     */
    public static String durationToShortString(Date start, Date end) {
        SimpleDateFormat format = new SimpleDateFormat("MM.dd", Locale.getDefault());
        if (start == null) {
            return "";
        }
        // Example: 3 March to 5 March gives "03.03 - 03.05". When ScopeTimeUtil.isOnSameDay
        // reports one day, only "03.03" is printed. The year is never shown.
        return end == null || ScopeTimeUtil.isOnSameDay(start, end) ? format.format(start)
                : format.format(start) + " - " + format.format(end);
    }

    public static void linkifyHtml(TextView textView, String html, int linkifyMask) {
        // Html.fromHtml turns anchors in the markup into URLSpans. They are collected before
        // Linkify runs, because addLinks removes existing URLSpans from the text it links.
        Spanned spanned = Html.fromHtml(html);
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        SpannableString text = new SpannableString(spanned);
        // addLinks returns true only when it found at least one link of the kinds in linkifyMask.
        boolean linked = Linkify.addLinks(text, linkifyMask);
        for (URLSpan span : spans) {
            // Puts each markup link back at its original range and flags, so both anchors and bare
            // addresses end up clickable.
            text.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span));
        }
        textView.setText(text);
        // A movement method is needed for taps on link spans to open them. Text with no links
        // keeps the view's default.
        if (linked || spans.length > 0) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static ArrayList<String> extractWebLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();
        // Links come back in order of appearance. Duplicates are kept, and text with no links
        // gives an empty list.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    public static boolean isValidURL(String url) {
        // The whole trimmed string must match, not just part of it.
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * Trims the text and adds "http://" when it has no scheme; blank text gives "".
     */
    public static String formUrl(String text) {
        String url = text == null ? "" : text.trim();
        if (url.isEmpty() || url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * From the file extension of the URL; null when unknown.
     */
    public static String getMimeType(String url) {
        // The extension is lower-cased, so "photo.JPG" resolves the same way as "photo.jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public static boolean isImageContentType(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.US).startsWith("image/");
    }

    /**
     * Asks the server for the content type of the URL (a HEAD request); the type is "" when it
     * cannot be had. GIFs count as animated. Runs off the main thread.
     */
    public static WebShareMediaItem getUrlContentType(String url) {
        String mimeType = "";
        try {
            // openConnection does not connect yet; getContentType below sends the HEAD request and
            // reads the headers.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String contentType = connection.getContentType();
            connection.disconnect();
            if (contentType != null) {
                // Parameters after ";" are dropped and case is folded: "Image/GIF; charset=binary"
                // becomes "image/gif", which marks the item animated.
                mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
            }
        } catch (Exception e) {
        }
        // Any failure (bad URL, timeout, I/O error) leaves mimeType empty; the item is still
        // returned and is not animated.
        return new WebShareMediaItem(url, null, mimeType, "image/gif".equals(mimeType));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing connectivity service and having no active network count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for basic package info only; an absent package throws
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        // The focused view's window token names the window whose keyboard is hidden. Nothing
        // happens with no activity or no focused view.
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static Location gaodeLocationToAndroidLocation(AMapLocation aMapLocation) {
        // AMapLocation is a Location subclass here, so the Location copy constructor yields a
        // plain Location with its fields; null stays null.
        return aMapLocation == null ? null : new Location(aMapLocation);
    }

    /**
     * The device's photos, newest first, as file:// URIs.
     */
    public static List<LocalMediaItem> getAlbumThumbnails(Context context) {
        List<LocalMediaItem> items = new ArrayList<LocalMediaItem>();
        // In projection order, column 0 is the file path and column 1 the MIME type.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = "file://" + cursor.getString(0);
                    String type = cursor.getString(1);
                    // Keeps only the subtype: "image/png" gives "png". A type without a slash
                    // stays whole, since indexOf returns -1.
                    items.add(new LocalMediaItem(path, path,
                            type == null ? null : type.substring(type.indexOf('/') + 1)));
                }
            } finally {
                // The cursor is closed even if reading a row throws; a null cursor gives an empty
                // list.
                cursor.close();
            }
        }
        return items;
    }

    public static Bitmap blurBitmap(Bitmap bitmap) {
        // Quarter size with an 8-pixel radius in the shrunk image, which is about 32 pixels of the
        // source.
        return scaledBlurBitmap(bitmap, 4f, 8f);
    }

    /**
     * Shrinks the bitmap by scale, box-blurs it with the radius (in shrunk pixels) and returns it
     * at that small size; image views scale it back up.
     */
    public static Bitmap scaledBlurBitmap(Bitmap bitmap, float scale, float radius) {
        // Example: 400×300 at scale 4 gives 100×75; max(1, …) keeps a tiny bitmap from shrinking
        // to zero.
        int w = Math.max(1, Math.round(bitmap.getWidth() / scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() / scale));
        // The filtered downscale is copied as a mutable ARGB_8888 bitmap, so getPixels yields
        // packed ARGB ints and setPixels may write back.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int r = Math.max(1, Math.round(radius));
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass blurs each row (step 1, next row w away); the second blurs each column
        // (step w, next column 1 away). Together they make a square box blur.
        boxBlur(pixels, w, h, r, 1, w);
        boxBlur(pixels, h, w, r, w, 1);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /**
     * Averages each pixel with its neighbours along one axis: lines of the given length, step
     * between pixels of a line and stride between lines.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int r, int step, int stride) {
        // Copying the line first means every average reads original values, not ones already
        // blurred in this pass.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int base = l * stride;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[base + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends of the line, and n counts the pixels actually
                // summed. With r = 2, pixel 0 averages pixels 0 to 2 (n = 3), while an inner pixel
                // averages five.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                    int c = line[k];
                    // >>> keeps alpha unsigned. No sum can overflow, since each is at most 255 ×
                    // (2r + 1).
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Integer division truncates each channel average before the four are packed back
                // in ARGB order.
                pixels[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
