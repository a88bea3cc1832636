/*
 * Reports whether deleting a comment succeeded, with its scope and comment ids.
 */
package com.jalnotix.android.asynctask;

public interface PantoDeleteScopeCommentAsyncTaskCallback {

	public void onDeleteScopeCommentAsyncTaskFinished(boolean result, long scopeId, long commentId);
	
	
}
