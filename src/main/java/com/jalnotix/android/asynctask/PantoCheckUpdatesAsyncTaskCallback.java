/*
 * Receives the list of Version entries returned by an update check.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Version;

import java.util.List;

public interface PantoCheckUpdatesAsyncTaskCallback {

	public void onCheckUpdatesAsyncTaskFinished(List<Version> versions);
	
}
