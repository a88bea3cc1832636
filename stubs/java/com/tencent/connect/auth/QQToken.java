// Stand-in for the QQ SDK's QQToken: the signed-in session.
package com.tencent.connect.auth;

public class QQToken {
    public String accessToken;
    public String openId;
    public long expiresAt;
}
