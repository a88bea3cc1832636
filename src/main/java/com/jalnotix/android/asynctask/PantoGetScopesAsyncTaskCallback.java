/*
 * Receives UserScopes for one page, along with its ShareType and the forceRefresh flag.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.ShareType;

public interface PantoGetScopesAsyncTaskCallback {

	public void onGetScopesAsyncTaskFinished(UserScopes result, int page, ShareType shareType, boolean forceRefresh);
	
}
