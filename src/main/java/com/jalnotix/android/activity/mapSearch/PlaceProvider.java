/*
 * A read-only provider backed by synchronous POI searches. Each query builds a PoiSearch, runs it
 * on the caller's thread and copies the results into a MatrixCursor. The URI picks the mode and
 * the first selection argument is the input. Failures are logged and give an empty cursor, never
 * an exception. Writes throw, and getType declares no MIME type.
 */
package com.jalnotix.android.activity.mapSearch;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

/**
 * Places from the map SDK's POI search. SEARCH_URI with the typed text as the one selection
 * argument answers search-suggestion rows (title, address, and the POI id as intent data);
 * DETAILS_URI with a POI id answers that place with its latitude and longitude.
 */
public class PlaceProvider extends ContentProvider {

    private static final String TAG = PlaceProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.dalsanix.tujia.com.jalnotix.android.activity.mapSearch.PlaceProvider";
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only selectionArgs[0] is read; the selection string, projection and sortOrder are
        // ignored.
        String arg = selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs[0];
        // DETAILS_URI must match exactly; any other URI, including one with an extra path, is
        // treated as a search.
        if (DETAILS_URI.equals(uri)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "description", "lat", "lng"});
            try {
                // The lookup is by id alone, so no Query object is built.
                PoiItem item = new PoiSearch(getContext(), null).searchPOIId(arg);
                // A place without coordinates gives an empty cursor, the same as a failure. A
                // found place is one row whose _id is always 0.
                if (item != null && item.getLatLonPoint() != null)
                    cursor.addRow(new Object[]{0, item.getTitle(), item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()});
            } catch (Exception e) {
                Log.w(TAG, "place details failed: " + e);
            }
            return cursor;
        }
        // The column names follow SearchManager, so the search UI shows TEXT_1 as the title and
        // TEXT_2 as the second line, and puts INTENT_EXTRA_DATA (the POI id) into the intent it
        // launches.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA});
        // Blank input returns the empty cursor without searching.
        if (arg == null || arg.trim().isEmpty())
            return cursor;
        try {
            // A keyword search with an empty category and city leaves the scope to the SDK's
            // defaults.
            PoiResult result = new PoiSearch(getContext(), new PoiSearch.Query(arg, "", "")).searchPOI();
            if (result != null && result.getPois() != null) {
                // _id counts from 0 in result order: three POIs get ids 0, 1 and 2.
                int id = 0;
                for (PoiItem item : result.getPois())
                    cursor.addRow(new Object[]{id++, item.getTitle(), item.getSnippet(), item.getPoiId()});
            }
        } catch (Exception e) {
            Log.w(TAG, "place search failed: " + e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
