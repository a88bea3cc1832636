/*
 * Receives the User object produced when a user lookup finishes.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.User;

public interface PantoGetUserAsyncTaskCallback {

	public void onGetUserAsyncTaskFinished(User result);
	
}
