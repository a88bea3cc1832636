/*
 * Signals when a CurateMediaItem load starts, then delivers its results with an isNearby flag.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.CurateMediaItem;

import java.util.List;

public interface PantoGetJalnoTixAsyncTaskCallback {

	public void onGetJalnoTixAsyncTaskStart();
	public void onGetJalnoTixAsyncTaskFinished(List<CurateMediaItem> result, boolean isNearby);
	
}
