/*
 * Tracks a tag-search page through start, percent progress, cancellation (noting whether the user
 * cancelled) and a finish carrying ImageInfo results.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ImageInfo;

import java.util.List;

public interface PantoSearchMediaByTagAsyncTaskCallback {

	public void onProgressChanged(int percent);
	public void onSearchMediaByTagAsyncTaskStart(int page);
	public void onSearchMediaByTagAsyncTaskCancelled(int page, boolean cancelledByUser);
	public void onSearchMediaByTagAsyncTaskFinished(List<ImageInfo> result, int page);
	
}
