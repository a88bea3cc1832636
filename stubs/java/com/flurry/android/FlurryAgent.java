// Stand-in for Flurry analytics' FlurryAgent (the served one lacks onStartSession(Context,String)): calls are accepted and do nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {}
    public static void onEndSession(Context context) {}
    public static void logEvent(String eventId) {}
    public static void setCaptureUncaughtExceptions(boolean capture) {}
}
