/*
 * Receives one page of feeds, with its page number and the forceRefresh flag.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Feed;

import java.util.List;

public interface PantoGetFeedsAsyncTaskCallback {

	public void onGetFeedsAsyncTaskFinished(List<Feed> result, int page, boolean forceRefresh);
	
}
