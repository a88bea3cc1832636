/*
 * Carries a tag search request for media: the search tag string alongside the operation type,
 * target operation id, timestamp and paging fields kept by GetMediaTaskParam.
 */
package com.jalnotix.android.activity.media;

import java.util.Date;

public class GetTagSearchMediaTaskParam extends GetMediaTaskParam {
	private static final long serialVersionUID = -2583176378242404371L;

	private String searchTag;

	public GetTagSearchMediaTaskParam(String searchTag,
			SingleMediaActivity.SingleMediaOperationType operationType, Long targetOperationId,
			Date timeStamp, int pageNo,
			int pageSize, SingleMediaActivity.InsertPosition insertPosition) {
		super(operationType, targetOperationId, timeStamp, pageNo, pageSize,
				insertPosition);
		// The tag is stored as given, null included.
		setSearchTag(searchTag);
	}

	public String getSearchTag() {
		return searchTag;
	}

	public void setSearchTag(String searchTag) {
		this.searchTag = searchTag;
	}

}
