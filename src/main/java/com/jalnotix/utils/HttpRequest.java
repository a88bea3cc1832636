/*
 * Wraps one HttpURLConnection for a single form POST that answers with JSON. The constructor opens
 * the connection, preparePost switches it to POST with output, withData writes the body, and
 * sendAndReadJSON reads the reply and disconnects. The calls must come in that order, because the
 * body can only be written after output is enabled and before the response is read, so each
 * instance serves one exchange.
 */
package com.jalnotix.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A plain HTTP call: new HttpRequest(url).preparePost().withData(map).sendAndReadJSON().
 */
public class HttpRequest {

    private final HttpURLConnection mConnection;

    public HttpRequest(String url) throws Exception {
        mConnection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so connecting and each read give up with an exception
        // after 15 seconds.
        mConnection.setConnectTimeout(15000);
        mConnection.setReadTimeout(15000);
    }

    public HttpRequest preparePost() throws Exception {
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        return this;
    }

    /**
     * Sends the map form-encoded as the request body.
     */
    public HttpRequest withData(Map<String, String> data) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Each pair after the first is preceded by '&' and keys and values are URL-encoded,
            // e.g. {a=1, b=x y} becomes a=1&b=x+y, in the map's own iteration order.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Getting the output stream commits the request headers, so Content-Type has to be set
        // before it.
        OutputStream out = mConnection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return this;
    }

    public JSONObject sendAndReadJSON() throws Exception {
        InputStream in = mConnection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            in.close();
            mConnection.disconnect();
        }
    }
}
