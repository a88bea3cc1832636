// Stand-in for Xiaomi OAuth's XiaomiOAuthResults.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String mAccessToken, mMacKey, mExpiresIn;

    XiaomiOAuthResults(String accessToken, String macKey, String expiresIn) {
        mAccessToken = accessToken;
        mMacKey = macKey;
        mExpiresIn = expiresIn;
    }

    public boolean hasError() { return mAccessToken == null; }

    public String getAccessToken() { return mAccessToken; }

    public String getMacKey() { return mMacKey; }

    /**
     * Fixed here; Xiaomi's result gives the algorithm that its server returned.
     */
    public String getMacAlgorithm() { return "HmacSHA1"; }

    public String getExpiresIn() { return mExpiresIn; }
}
