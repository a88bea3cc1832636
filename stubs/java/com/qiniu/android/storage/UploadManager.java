// Stand-in for Qiniu's UploadManager (no served version has putSync): POSTs the bytes to the backend stand-in at {base}/upload/{key}.
package com.qiniu.android.storage;

import android.app.Application;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

public final class UploadManager {

    public ResponseInfo putSync(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        try {
            return putSync(Files.readAllBytes(new File(filePath).toPath()), key, token, handler, options);
        } catch (IOException e) {
            return done(key, new ResponseInfo(-1, e.toString()), null, handler);
        }
    }

    /**
     * Options are ignored here; Qiniu's manager reads them for extra parameters, MIME type and
     * progress reports.
     */
    public ResponseInfo putSync(byte[] data, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base() + "/upload/" + URLEncoder.encode(key, "UTF-8")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Authorization", "UpToken " + token);
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.close();
            int status = c.getResponseCode();
            String error = status == 200 ? null : c.getResponseMessage();
            c.disconnect();
            // Success gives only the key here, where a Qiniu upload answers with the server's JSON
            // body, by default its hash and key.
            return done(key, new ResponseInfo(status, error),
                    status == 200 ? new JSONObject().put("key", key) : null, handler);
        } catch (Exception e) {
            return done(key, new ResponseInfo(-1, e.toString()), null, handler);
        }
    }

    private static ResponseInfo done(String key, ResponseInfo info, JSONObject res, UpCompletionHandler handler) {
        Log.d("UploadManager", key + ": " + info.statusCode + (info.error == null ? "" : " " + info.error));
        if (handler != null) handler.complete(key, info, res);
        return info;
    }

    // The backend stand-in's address (also the SMS stand-in's): system property jalnotix.backend, else the app's R.string.base_uri.
    public static String base() throws Exception {
        String base = System.getProperty("jalnotix.backend");
        if (base == null) {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            base = app.getString(app.getResources().getIdentifier("base_uri", "string", app.getPackageName()));
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
