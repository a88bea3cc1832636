// Stand-in for Xiaomi OAuth's XiaomiOAuthorize: no Xiaomi server; grants a fresh token and answers the open API for this device's account.
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class XiaomiOAuthorize {

    public XiaomiOAuthorize setAppId(long appId) { return this; }

    public XiaomiOAuthorize setRedirectUrl(String url) { return this; }

    public XiaomiOAuthorize setScope(int[] scope) { return this; }

    /**
     * No Xiaomi page or server: the future already holds random tokens, and the values given to
     * the setters go unused.
     */
    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        return new XiaomiOAuthFuture<XiaomiOAuthResults>(new XiaomiOAuthResults(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "7776000"));
    }

    /**
     * Any token and mac key pass; each path other than /user/profile answers with the openId.
     */
    public XiaomiOAuthFuture<String> callOpenApi(Context context, long appId, String path, String accessToken, String macKey, String macAlgorithm) {
        String id = "mi_" + Integer.toHexString(String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode());
        try {
            JSONObject data = "/user/profile".equals(path) ? new JSONObject().put("miliaoNick", id) : new JSONObject().put("openId", id);
            return new XiaomiOAuthFuture<String>(new JSONObject().put("result", "ok").put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
