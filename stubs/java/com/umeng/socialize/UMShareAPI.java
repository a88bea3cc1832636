// Stand-in for Umeng share's UMShareAPI: no share apps; sign-in answers at once as this device's account on each platform, with a fresh token.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private final Context mContext;

    private UMShareAPI(Context context) { mContext = context.getApplicationContext(); }

    public static UMShareAPI get(Context context) { return new UMShareAPI(context); }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onComplete(platform, 0, account(platform));
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onComplete(platform, 2, account(platform));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    private Map<String, String> account(SHARE_MEDIA platform) {
        String id = platform.name().toLowerCase() + "_" + Integer.toHexString(
                String.valueOf(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode());
        Map<String, String> data = new HashMap<String, String>();
        data.put("access_token", UUID.randomUUID().toString());
        data.put("expires_in", "7776000");
        data.put("uid", id);
        data.put("openid", id);
        data.put("screen_name", id);
        data.put("userName", id);
        return data;
    }
}
