/*
 * Receives the Boolean removal outcome with the removed ImageInfo and its position.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ImageInfo;

public interface PantoRemoveMediaFromScopeAsyncTaskCallback {

	public void onRemoveMediaFromScopeAsyncTaskFinished(Boolean result, ImageInfo image, int position);
	
}
