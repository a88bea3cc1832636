package com.jalnotix.android.prepare.network;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnotix.android.prepare.bean.SearchSimilarBean;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Similar-product search: posts a photo as JPEG to the server, which answers the products whose
 * pictures look most alike, best first. Blocking; call it off the main thread.
 */
public class NetworkRequest {

    private static final String TAG = NetworkRequest.class.getSimpleName();
    public static final String SearchSimilarUrl = NetworkApi.BaseUrl + "/v1/similar/search";

    // The whole photo, when the screen opens (the server does the comparing; no assets are needed).
    public static ArrayList<SearchSimilarBean> getSimilarList(Bitmap bitmap, AssetManager assets) {
        return getSearchResult(bitmap);
    }

    // The part of the photo the user cropped; null on any failure.
    public static ArrayList<SearchSimilarBean> getSearchResult(Bitmap bitmap) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SearchSimilarUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            ArrayList<SearchSimilarBean> result = new Gson().fromJson(reader,
                    new TypeToken<ArrayList<SearchSimilarBean>>() {}.getType());
            reader.close();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "similar search failed", e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
