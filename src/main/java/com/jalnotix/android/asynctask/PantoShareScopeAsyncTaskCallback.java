/*
 * Receives the share URL string produced when sharing a scope finishes.
 */
package com.jalnotix.android.asynctask;

public interface PantoShareScopeAsyncTaskCallback {

	public void onShareScopeAsyncTaskFinished(String shareUrl);
	
}
