/*
 * Receives the single Scope object produced when the scope fetch finishes.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Scope;

public interface PantoGetScopeAsyncTaskCallback {

	public void onGetScopeAsyncTaskFinished(Scope result);
	
}
