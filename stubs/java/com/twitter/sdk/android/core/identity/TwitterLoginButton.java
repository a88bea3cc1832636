// Stand-in for Twitter Kit's TwitterLoginButton: no Twitter; a click signs in at once with a fresh token for this device's account.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> mCallback;

    public TwitterLoginButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCallback(Callback<TwitterSession> callback) { mCallback = callback; }

    @Override
    public boolean performClick() {
        super.performClick();
        // Unlike Twitter Kit, no server is asked: the id and name come from the hash of
        // ANDROID_ID, so they repeat on each device, while the token and secret are fresh UUIDs.
        String device = String.valueOf(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        TwitterSession session = new TwitterSession(new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()),
                device.hashCode() & 0x7fffffffL, "tw_" + Integer.toHexString(device.hashCode()));
        Twitter.getSessionManager().setActiveSession(session);
        if (mCallback != null) mCallback.success(new Result<TwitterSession>(session));
        return true;
    }

    /**
     * Ignores its arguments, where Twitter Kit's button finishes sign-in here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
