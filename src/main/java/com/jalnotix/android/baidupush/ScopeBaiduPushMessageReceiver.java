package com.jalnotix.android.baidupush;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.gcm.GcmBroadcastReceiver;

/**
 * Baidu push receiver: keeps the channel id that binding hands out as this device's push token,
 * and passes pushed messages on to the app.
 */
public class ScopeBaiduPushMessageReceiver extends PushMessageReceiver {

    private static final String PREFS = "JalnoTixPrefsFile";
    private static final String TOKEN = "baidu_push_token";

    public static String readScopeBaiduPushToken(MainApplication context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
    }

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        if (errorCode == 0 && channelId != null)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, channelId).commit();
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        Intent intent = new Intent().putExtra("message", message);
        if (customContentString != null)
            intent.putExtra("custom_content", customContentString);
        // Saved with a notification when the app is in the background, else sent to its screens.
        new GcmBroadcastReceiver().onReceive(context, intent);
    }
}
