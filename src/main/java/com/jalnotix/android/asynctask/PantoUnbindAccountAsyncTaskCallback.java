/*
 * Receives the outcome of an account unbind as a boxed Boolean.
 */
package com.jalnotix.android.asynctask;

public interface PantoUnbindAccountAsyncTaskCallback {

	public void onUnbindAccountAsyncTaskFinished(Boolean result);
	
}
