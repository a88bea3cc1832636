/*
 * Notifies the start of one page of a media-location search, then delivers that page's ImageInfo
 * results.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ImageInfo;

import java.util.List;

public interface PantoSearchMediaByMediaLocationAsyncTaskCallback {

	public void onSearchMediaByMediaLocationAsyncTaskStart(int page);
	public void onSearchMediaByMediaLocationAsyncTaskFinished(List<ImageInfo> result, int page);
	
}
