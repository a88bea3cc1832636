// Stand-in for the QQ SDK's Tencent: holds the session (token, expiry, openid) the app gives it.
package com.tencent.tauth;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken mToken = new QQToken();

    public void setAccessToken(String token, String expiresIn) {
        mToken.accessToken = token;
        mToken.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) { mToken.openId = openId; }

    public boolean isSessionValid() {
        return mToken.accessToken != null && mToken.openId != null && System.currentTimeMillis() < mToken.expiresAt;
    }

    public String getAccessToken() { return mToken.accessToken; }

    public long getExpiresIn() { return mToken.expiresAt; }

    public String getOpenId() { return mToken.openId; }

    public QQToken getQQToken() { return mToken; }
}
