/*
 * Receives the list of Feature entries fetched by the task.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Feature;

import java.util.List;

public interface PantoGetFeaturesAsyncTaskCallback {

	public void onGetFeaturesAsyncTaskFinished(List<Feature> features);
	
}
