// Stand-in for the QQ SDK's UserInfo: answers the profile of the signed-in account.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) { mToken = token; }

    public void getUserInfo(IUiListener listener) {
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("nickname", "QQ " + mToken.openId));
        } catch (JSONException e) {
            listener.onError(null);
        }
    }
}
