/*
 * Bridge object whose @JavascriptInterface methods a WebView page can call. Each call becomes an
 * activity start, an in-app broadcast or a share dialog, all made through the Context given at
 * construction.
 */
package com.jalnotix.android.prepare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.upload.InScopeSelectMediaToUploadActivity;
import com.jalnotix.android.dialog.ShareDialog;
import com.jalnotix.shared.dto.Scope;

public class JSHook {
	/**
	 * Used to start activities and send the broadcast, and also to show the share dialog when it
	 * is an Activity.
	 */
	private Context mContext;

	public JSHook(Context context) {
		this.mContext = context;
	}

	@JavascriptInterface
	public void atlas(long scopeId) {
		// Only the id is passed, as "ScopeId", and no Scope object is attached, unlike
		// goMixedPage.
		Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
		mIntent.putExtra("ScopeId", scopeId);
		mContext.startActivity(mIntent);
	}

	@JavascriptInterface
	public void goMixedPage(long mixId) {
		Intent mIntent = new Intent(mContext, ScopeMineActivity.class);
		// Sends a Scope carrying the id and the "MIXED" content type, but no separate "ScopeId"
		// extra.
		Scope mixInfo = new Scope();
		mixInfo.setId(mixId);
		mixInfo.contentType = "MIXED";
		mIntent.putExtra("Scope", mixInfo);
		mContext.startActivity(mIntent);
	}

	@JavascriptInterface
	public void getCommentDic(String commentInfo) {
		// Whatever receiver in this app is registered for the action "getCommentDic" gets the raw
		// commentInfo string.
		Intent mIntent = new Intent("getCommentDic");
		mIntent.setPackage(mContext.getPackageName());
		mIntent.putExtra("commentInfo", commentInfo);
		mContext.sendBroadcast(mIntent);
	}

	@JavascriptInterface
	public void goUserPage(long userId) {
		Intent mIntent = new Intent(mContext, MeActivity.class);
		mIntent.putExtra("UserId", userId);
		mContext.startActivity(mIntent);
	}
	
	@JavascriptInterface
	public void publishMixed(String header) {
		Intent mTextIntent = new Intent(mContext, InScopeSelectMediaToUploadActivity.class);
		mTextIntent.putExtra("finish_to_text", true);
		mTextIntent.putExtra("activity_header", header);
		mContext.startActivity(mTextIntent);
	}

	@JavascriptInterface
	public void share(final String title, final String description, final String coverUrl, final String url) {

		// If the Context is not an Activity, the call does nothing.
		if (mContext instanceof Activity) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareDialog mDialog = new ShareDialog(mContext);
					// setShareContent takes url before coverUrl, the reverse of this method's
					// parameter order.
					mDialog.setShareContent(title, description, url, coverUrl);
					mDialog.show();
				}
			});
		}
	}

}
