/*
 * Holds a paged media request for one feature item. The feature id and item id are stored
 * alongside the operation type, target operation id, timestamp, page number, page size and insert
 * position that GetMediaTaskParam keeps.
 */
package com.jalnotix.android.activity.media;

import java.util.Date;

public class GetFeatureMediaTaskParam extends GetMediaTaskParam {
	private static final long serialVersionUID = -2583176352242404371L;

	private long featureId;
	private long itemId;

	public GetFeatureMediaTaskParam(long featureId, long itemId,
			SingleMediaActivity.SingleMediaOperationType operationType, Long targetOperationId,
			Date timeStamp, int pageNo,
			int pageSize, SingleMediaActivity.InsertPosition insertPosition) {
		super(operationType, targetOperationId, timeStamp, pageNo, pageSize,
				insertPosition);
		// The ids are set through the public setters once the base fields are in place.
		setFeatureId(featureId);
		setItemId(itemId);
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getFeatureId() {
		return featureId;
	}

	public void setFeatureId(long featureId) {
		this.featureId = featureId;
	}

}
