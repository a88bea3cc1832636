/*
 * Receives a list of ScopeBase entries when the upload-scope task finishes.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ScopeBase;

import java.util.List;

public interface PantoGetMyUploadScopesAsyncTaskCallback {

	public void onGetMyUploadScopesAsyncTaskFinished(List<ScopeBase> result);
	
}
