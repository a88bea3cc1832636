/*
 * Receives one page of users with follow info from a name search, plus the page number.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.UserItemFollowInfo;

import java.util.List;

public interface PantoSearchUserByNameAsyncTaskCallback {

	public void onSearchUserByNameAsyncTaskFinished(List<UserItemFollowInfo> result, int page);
	
}
