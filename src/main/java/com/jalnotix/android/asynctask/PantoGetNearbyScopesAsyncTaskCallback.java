/*
 * Receives upload scopes grouped as a list of UploadScope lists.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.UploadScope;

import java.util.List;

public interface PantoGetNearbyScopesAsyncTaskCallback {

	public void onGetNearbyScopesAsyncTaskFinished(List<List<UploadScope>> result);
	
}
