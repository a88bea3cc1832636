/*
 * Receives broadcasts, but onReceive has an empty body, so each intent it gets is ignored.
 */
package com.jalnotix.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadResponseReceiver extends BroadcastReceiver {

	private static final String TAG = "UploadResponseReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
