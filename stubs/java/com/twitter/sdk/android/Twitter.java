// Stand-in for Twitter Kit's Twitter: keeps the one active session in memory.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {
    private static final SessionManager<TwitterSession> sSessions = new SessionManager<TwitterSession>();

    public static SessionManager<TwitterSession> getSessionManager() { return sSessions; }

    public static void logOut() { sSessions.clearActiveSession(); }
}
