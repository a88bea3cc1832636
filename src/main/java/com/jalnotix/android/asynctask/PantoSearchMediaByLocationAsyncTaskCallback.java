/*
 * Notifies when a location search starts and when it finishes. Both calls pass the AsyncTask
 * itself, and the finish call also carries the searched coordinates.
 */
package com.jalnotix.android.asynctask;

import android.os.AsyncTask;

import com.jalnotix.shared.dto.ImageInfo;

import java.util.List;

public interface PantoSearchMediaByLocationAsyncTaskCallback {

	public void onSearchMediaByLocationAsyncTaskStart(AsyncTask asyncTask);
	public void onSearchMediaByLocationAsyncTaskFinished(List<ImageInfo> result, Double latitude, Double longitude, AsyncTask asyncTask);
	
}
