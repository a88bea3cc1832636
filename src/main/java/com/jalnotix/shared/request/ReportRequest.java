/*
 * Serializable request carrying the reason for a report as a ReportReason value, read and written
 * through plain accessors and null until set.
 */
package com.jalnotix.shared.request;

import com.jalnotix.shared.dto.ReportReason;

import java.io.Serializable;

public class ReportRequest implements Serializable {

	private static final long serialVersionUID = 1096696754124737375L;
	private ReportReason reason;

	public ReportReason getReason() {
		return reason;
	}

	public void setReason(ReportReason reason) {
		this.reason = reason;
	}

}
