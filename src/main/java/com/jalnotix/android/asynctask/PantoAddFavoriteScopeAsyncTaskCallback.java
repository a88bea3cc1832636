/*
 * Receives the added favorite Scope and exposes adding a favorite by scope id.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.Scope;

public interface PantoAddFavoriteScopeAsyncTaskCallback {

	public void onAddFavoriteScopeAsyncTaskFinished(Scope scope);
	public void addFavoriteScope(long scopeId);
	
}
