// Stand-in for Umeng share's UMShareAPI: no share apps; sign-in answers at once as this device's account on each platform, with a fresh token,
// except WeChat's, which the WeChat app answers by calling back the app's wxapi.WXEntryActivity with a granted sign-in and an auth code
// that names the account (WeChat's sign-in server, the backend stand-in, reads it from the code).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
        if (platform == SHARE_MEDIA.WEIXIN && weChatAnswers(activity)) return;
        listener.onComplete(platform, 0, account(platform));
    }

    private boolean weChatAnswers(Activity activity) {
        try {
            for (ActivityInfo a : activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!a.name.endsWith(".wxapi.WXEntryActivity")) continue;
                activity.startActivity(new Intent().setClassName(activity, a.name).putExtra("_wxapi_baseresp_errcode", 0)
                        .putExtra("_wxapi_sendauth_resp_token", account(SHARE_MEDIA.WEIXIN).get("openid") + ":" + UUID.randomUUID()));
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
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
