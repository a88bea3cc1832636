/*
 * Receives a token check's result as an Object, alongside an Exception.
 */
package com.jalnotix.android.asynctask;

public interface PantoCheckTokenAsyncTaskCallback {

	public void onCheckTokenAsyncTaskFinished(Object result, Exception exception);
	
}
