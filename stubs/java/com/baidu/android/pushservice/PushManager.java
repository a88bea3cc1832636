// Stand-in for Baidu push's PushManager: no push server; startWork binds at once, handing the app's receiver a channel id.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static boolean sStarted;

    public static boolean isConnected(Context context) { return sStarted; }

    public static void startWork(Context context, int loginType, String apiKey) {
        sStarted = true;
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra("error_msg", 0).putExtra("app_id", apiKey).putExtra("user_id", UUID.randomUUID().toString())
                .putExtra("channel_id", UUID.randomUUID().toString()).putExtra("request_id", UUID.randomUUID().toString()));
    }

    public static void setDefaultNotificationBuilder(Context context, BasicPushNotificationBuilder builder) {}

    public static void stopWork(Context context) { sStarted = false; }
}
