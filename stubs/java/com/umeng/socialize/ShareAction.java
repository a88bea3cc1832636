// Stand-in for Umeng share's ShareAction: no share apps; logs the content and reports the share as done.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {
    private SHARE_MEDIA mPlatform;
    private ShareContent mContent;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {}

    public ShareAction setPlatform(SHARE_MEDIA platform) { mPlatform = platform; return this; }

    public ShareAction setShareContent(ShareContent content) { mContent = content; return this; }

    public ShareAction setCallback(UMShareListener listener) { mListener = listener; return this; }

    /**
     * Sends nothing and calls onResult at once, on the caller's thread, where Umeng reports only
     * after the platform app returns.
     */
    public void share() {
        Log.i("ShareAction", mPlatform + ": " + (mContent == null ? "" : mContent.mTitle + " " + mContent.mText + " " + mContent.mTargetUrl));
        if (mListener != null) mListener.onResult(mPlatform);
    }
}
