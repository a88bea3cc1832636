/*
 * Receives the User object produced when the current-user lookup finishes.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.User;

public interface PantoCurrentUserAsyncTaskCallback {

	public void onCurrentUserAsyncTaskFinished(User user);
	
}
