// Stand-in for JPush's JPushInterface: no push service; the alias is accepted and dropped.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {}
}
