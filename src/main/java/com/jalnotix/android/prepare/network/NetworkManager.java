/*
 * Every call builds an ApiRequest and adds it to one Volley queue made from the context. The
 * bearer token comes from the primary connection in the repository at the moment a request is
 * built; without one, the request goes out with no Authorization header. Replies are decoded as
 * text in the charset their headers name, UTF-8 by default, and getResultClass adds Gson parsing
 * on top of the GET path. POST calls from getPostResultString pass no error listener.
 */
package com.jalnotix.android.prepare.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jalnotix.client.PantoOperations;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends NetworkApi's requests through one Volley queue: GET carries the parameters in the query,
 * POST as a form, both with the signed-in user's bearer token. A reply that is not 2xx reaches the
 * error listener as a VolleyError whose message is the reply body.
 */
public class NetworkManager {
    private final RequestQueue mRequestQueue;
    private final ConnectionRepository mConnectionRepository;
    private final Gson mGson = new Gson();

    public NetworkManager(Context context, ConnectionRepository connectionRepository) {
        mRequestQueue = Volley.newRequestQueue(context);
        mConnectionRepository = connectionRepository;
    }

    /**
     * GET with no error listener, so failures are not reported to the caller.
     */
    public void getResultString(String url, Map<String, String> params, Response.Listener<String> listener) {
        getResultString(url, params, listener, null);
    }

    public void getResultString(String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        mRequestQueue.add(new ApiRequest(Request.Method.GET, url, params, listener, errorListener));
    }

    public void getPostResultString(String url, Response.Listener<String> listener) {
        getPostResultString(url, null, listener);
    }

    /**
     * The params go out as the form body; null params send a POST with no body.
     */
    public void getPostResultString(String url, Map<String, String> params, Response.Listener<String> listener) {
        mRequestQueue.add(new ApiRequest(Request.Method.POST, url, params, listener, null));
    }

    /**
     * A Class is a Type, so these overloads reuse the Type-based method with no parameters.
     */
    public <T> void getResultClass(String url, Class<T> cls, Response.Listener<T> listener) {
        getResultClass(url, null, cls, listener, null);
    }

    public <T> void getResultClass(String url, Class<T> cls, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        getResultClass(url, null, cls, listener, errorListener);
    }

    /**
     * Parses the reply with Gson into type; a reply that does not parse goes to errorListener.
     */
    public <T> void getResultClass(String url, Map<String, String> params, final Type type, final Response.Listener<T> listener,
                                   final Response.ErrorListener errorListener) {
        // The listener call sits outside the try, so an exception thrown by the caller's own code
        // is not reported as a parse error.
        getResultString(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                T result;
                try {
                    result = mGson.fromJson(response, type);
                } catch (RuntimeException e) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(new ParseError(e));
                    }
                    return;
                }
                listener.onResponse(result);
            }
        }, errorListener);
    }

    private class ApiRequest extends StringRequest {
        private final Map<String, String> mParams;
        /**
         * Filled once in the constructor; getHeaders hands back this same map.
         */
        private final Map<String, String> mHeaders = new HashMap<>();

        /**
         * Reads the token when the request is made, on the caller's thread.
         */
        ApiRequest(int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // For GET the parameters are folded into the URL here. getParams still returns them,
            // but Volley only turns them into a body for methods that send one.
            super(method, method == Method.GET ? withQuery(url, params) : url, listener, errorListener);
            mParams = params;
            Connection<PantoOperations> connection = mConnectionRepository.findPrimaryConnection(PantoOperations.class);
            if (connection != null) {
                mHeaders.put("Authorization", "Bearer " + connection.createData().getAccessToken());
            }
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return Response.success(body(response), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError error) {
            // A reply that has a body becomes a new error with that body as its message and the
            // original as cause, so status and data stay reachable. Timeouts and lost connections
            // carry no response and pass unchanged.
            return error.networkResponse != null && error.networkResponse.data != null
                    ? new VolleyError(body(error.networkResponse), error) : error;
        }
    }

    private static String body(NetworkResponse response) {
        // The charset is the one the Content-Type header names, falling back to UTF-8 when none is
        // named.
        return new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
    }

    private static String withQuery(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        // Example: "/v1/list" with {page: "2"} becomes "/v1/list?page=2"; keys and values are
        // encoded and appended after any query the URL already has.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
