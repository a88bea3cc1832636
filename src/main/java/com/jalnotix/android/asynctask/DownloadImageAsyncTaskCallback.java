/*
 * Receives the media item and the full path of its downloaded image file.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.android.object.LocalMediaItem;

public interface DownloadImageAsyncTaskCallback {

	public void onDownloadImageAsyncTaskFinished(LocalMediaItem item, String imageFullPath);
	
}
