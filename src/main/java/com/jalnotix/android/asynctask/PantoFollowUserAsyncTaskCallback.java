/*
 * Receives a follow outcome as a Boolean and exposes following by user id.
 */
package com.jalnotix.android.asynctask;

public interface PantoFollowUserAsyncTaskCallback {

	public void onFollowUserAsyncTaskFinished(Boolean result);
	public abstract void followUser(long userId);
	
}
