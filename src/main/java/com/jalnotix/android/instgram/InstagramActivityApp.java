package com.jalnotix.android.instgram;

import android.app.Activity;
import android.content.Intent;

/**
 * Instagram sign-in, plain: the sign-in page runs in InstagramWebOAuthActivity and the code it
 * returns is kept as the session. Instagram's media API is not reachable from this app, so like,
 * unlike and comment report a failure.
 */
public class InstagramActivityApp {

    public interface OAuthAuthenticationListener {
        void onSuccess(int what);

        void onSuccessLiked();

        void onFail(String error);
    }

    public static String mCallbackUrl = "https://instagram.callback.example/";
    private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/?response_type=code&redirect_uri=";
    private static String sSession;

    private final OAuthAuthenticationListener mListener;

    // With a session it reports WHAT_FETCH_INFO at once; otherwise it opens the sign-in page.
    public InstagramActivityApp(Activity activity, OAuthAuthenticationListener listener) {
        mListener = listener;
        if (sSession != null) {
            listener.onSuccess(InstagramMessageType.WHAT_FETCH_INFO);
            return;
        }
        InstagramWebOAuthActivity.setInstagramActivityApp(this);
        InstagramWebOAuthActivity.setListener(new InstagramWebOAuthActivity.OAuthActivityListener() {
            @Override
            public void onComplete(String code) {
                sSession = code;
                mListener.onSuccess(InstagramMessageType.WHAT_AUTHORIZED);
            }

            @Override
            public void onError(String error) {
                mListener.onFail(error);
            }
        });
        activity.startActivity(new Intent(activity, InstagramWebOAuthActivity.class)
                .putExtra("INSTAGRAM_AUTH_URL", AUTH_URL + mCallbackUrl));
    }

    public static String getActiveSession() {
        return sSession;
    }

    public void likeMedia(String mediaId) {
        mListener.onFail("Instagram media API not available");
    }

    public void unlikeMedia(String mediaId) {
        mListener.onFail("Instagram media API not available");
    }

    public void commentMedia(String mediaId, String comment) {
        mListener.onFail("Instagram media API not available");
    }
}
