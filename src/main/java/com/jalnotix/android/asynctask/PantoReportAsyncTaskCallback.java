/*
 * Receives the Boolean report outcome and exposes reporting a media id with a ReportReason.
 */
package com.jalnotix.android.asynctask;

import com.jalnotix.shared.dto.ReportReason;

public interface PantoReportAsyncTaskCallback {

	public void onReportAsyncTaskFinished(Boolean result);
	
	public void reportMedia(long mediaId, ReportReason reason);
	
}
