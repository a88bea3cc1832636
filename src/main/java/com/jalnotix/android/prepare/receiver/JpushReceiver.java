/*
 * Opens the screen for a tapped push notification. On the notification-opened action it parses the
 * JSON in the push extras and picks a target activity by its "type" field, passing "info" as an id
 * or a URL. A missing stored UserId, an unknown type or any parsing failure sends the user to
 * SplashActivity instead.
 */
package com.jalnotix.android.prepare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.activity.SplashActivity;
import com.jalnotix.android.prepare.activity.TopicDetailActivity;
import com.jalnotix.shared.dto.Scope;

import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle mBundle = intent.getExtras();
		String extras = mBundle.getString(JPushInterface.EXTRA_EXTRA);

		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent mIntent = new Intent();
			// Required because the activity is started from a receiver's Context rather than from
			// an activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				SharedPreferences mSharedPreferences = context.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE);

				// A UserId of -1, the default when the key is absent, counts as signed out, and
				// the extras are then never parsed.
				if (mSharedPreferences == null || mSharedPreferences.getLong("UserId", -1) == -1) {
					mIntent.setClass(context, SplashActivity.class);
					context.startActivity(mIntent);
					return;
				}
				// 解析extra额外的字段
				JSONObject extrasObject = new JSONObject(extras);
				// getString throws when a key is missing, and that falls through to the catch
				// below.
				String type = extrasObject.getString("type");
				String info = extrasObject.getString("info");

				if ("MIXED".equals(type) || "PHOTO".equals(type)) {
					Scope mScope = new Scope();
					// For example, info "42" gives a Scope with id 42, while non-numeric info
					// throws NumberFormatException.
					mScope.setId(Long.parseLong(info));
					mScope.contentType = type;
					mIntent.putExtra("Scope", mScope);
					mIntent.putExtra("ScopeId", mScope.getId());
					mIntent.setClass(context, ScopeMineActivity.class);
				} else if ("H5".equals(type)) {
					Scope mScope = new Scope();
					mScope.setH5Url(info);
					mIntent.putExtra("Scope", mScope);
					mIntent.setClass(context, ScopeMineActivity.class);

				} else if ("TOPICS".equals(type)) {
					mIntent.putExtra("topicId", Long.parseLong(info));
					mIntent.setClass(context, TopicDetailActivity.class);

				} else {
					mIntent.setClass(context, SplashActivity.class);

				}
			} catch (Exception e) {
				mIntent.setClass(context, SplashActivity.class);
				e.printStackTrace();
			}
			// Reached on every path except the signed-out return, including after the catch.
			context.startActivity(mIntent);
		}
	}
}
