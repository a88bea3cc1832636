// Stand-in for Twitter Kit's SessionManager.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    /**
     * Sessions are kept only in memory here, so they are gone when the process ends; Twitter Kit
     * keeps them in preferences across restarts.
     */
    private T mActive;

    public T getActiveSession() { return mActive; }

    public void setActiveSession(T session) { mActive = session; }

    public void clearActiveSession() { mActive = null; }
}
