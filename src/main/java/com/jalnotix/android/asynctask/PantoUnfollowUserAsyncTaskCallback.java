/*
 * Receives an unfollow outcome as a Boolean and exposes unfollowing by user id.
 */
package com.jalnotix.android.asynctask;

public interface PantoUnfollowUserAsyncTaskCallback {

	public void onUnfollowUserAsyncTaskFinished(Boolean result);
	public abstract void unfollowUser(long userId);
	
}
