/*
 * Receives images for a feature, with that feature's int and the forceRefresh flag.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ImageInfo;

import java.util.List;

public interface PantoGetFeatureImagesAsyncTaskCallback {

	public void onGetFeatureImagesAsyncTaskFinished(List<ImageInfo> result, int feature, boolean forceRefresh);
	
}
