/*
 * Receives the Boolean removal outcome and exposes removing a favorite scope by id.
 */
package com.jalnotix.android.asynctask;

public interface PantoRemoveFavoriteScopeAsyncTaskCallback {

	public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result);
	public abstract void removeFavoriteScope(long scopeId);
	
}
