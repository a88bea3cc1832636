/*
 * Receives one page of Scope results from a caption search, with its page number.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Scope;

import java.util.List;

public interface PantoSearchScopeByCaptionAsyncTaskCallback {

	public void onSearchScopeByCaptionAsyncTaskFinished(List<Scope> result, int page);
	
}
