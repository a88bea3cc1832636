package com.jalnotix.android.activity.media;

import java.io.Serializable;
import java.util.Date;

/**
 * One page request of SingleMediaActivity: what to load (type and the id it targets), the
 * timestamp and page, and where the page goes in the list.
 */
public class GetMediaTaskParam implements Serializable {
	private static final long serialVersionUID = 6021357735125883942L;

	protected SingleMediaActivity.SingleMediaOperationType type;
	protected Long id;
	protected Date timeStamp;
	protected int pageNo;
	protected int pageSize;
	protected SingleMediaActivity.InsertPosition insertPosition;

	public GetMediaTaskParam(SingleMediaActivity.SingleMediaOperationType type, Long id, Date timeStamp,
			int pageNo, int pageSize, SingleMediaActivity.InsertPosition insertPosition) {
		this.type = type;
		this.id = id;
		this.timeStamp = timeStamp;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.insertPosition = insertPosition;
	}

	public Long getId() {
		return id;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}
}
