/*
 * Receives the outcome of an account bind as a boxed Boolean.
 */
package com.jalnotix.android.asynctask;

public interface PantoBindAccountAsyncTaskCallback {

	public void onBindAccountAsyncTaskFinished(Boolean result);
	
}
