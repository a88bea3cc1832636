/*
 * Receives one page of notification items, with its page number and the forceRefresh flag.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.NotificationItem;

import java.util.List;

public interface PantoGetNotificationsAsyncTaskCallback {

	public void onGetNotificationsAsyncTaskFinished(List<NotificationItem> result, int page, boolean forceRefresh);
	
}
