// Stand-in for Twitter Kit's TwitterSession.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken mAuthToken;
    private final long mId;
    private final String mUserName;

    public TwitterSession(TwitterAuthToken authToken, long id, String userName) {
        mAuthToken = authToken;
        mId = id;
        mUserName = userName;
    }

    public TwitterAuthToken getAuthToken() { return mAuthToken; }

    public long getId() { return mId; }

    public String getUserName() { return mUserName; }
}
