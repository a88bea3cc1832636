/*
 * Object exposed to WebView JavaScript; its atlas method opens ScopeMineActivity for the given
 * scope id.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalnotix.android.activity.scope.ScopeMineActivity;

public class JSHook {

    private Context mContext;

    public JSHook(Context context) {
        mContext = context;
    }

    /**
     * Runs on the WebView's JavaScript bridge thread rather than the main thread. No new-task flag
     * is added, so mContext should be an Activity.
     */
    @JavascriptInterface
    public void atlas(long scopeId) {
        Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
        mIntent.putExtra("ScopeId", scopeId);
        mContext.startActivity(mIntent);
    }

}
