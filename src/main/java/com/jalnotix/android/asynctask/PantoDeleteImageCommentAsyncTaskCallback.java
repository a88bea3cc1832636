/*
 * Reports whether deleting a comment succeeded, with its image and comment ids.
 */
package com.jalnotix.android.asynctask;

public interface PantoDeleteImageCommentAsyncTaskCallback {

	public void onDeleteImageCommentAsyncTaskFinished(boolean result, long imageId, long commentId);
	
	
}
