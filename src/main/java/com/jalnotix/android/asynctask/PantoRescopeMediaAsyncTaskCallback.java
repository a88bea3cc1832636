/*
 * Receives a primitive boolean telling whether rescoping the media succeeded.
 */
package com.jalnotix.android.asynctask;

public interface PantoRescopeMediaAsyncTaskCallback {

	public void onRescopeMediaAsyncTaskFinished(boolean result);
	
}
