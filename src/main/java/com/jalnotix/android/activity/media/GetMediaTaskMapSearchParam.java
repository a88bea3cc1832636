/*
 * Carries a map-area media query: a center latitude and longitude, a radius, a start and end time
 * and a scope id to leave out. These sit alongside the paging fields held by GetMediaTaskParam.
 */
package com.jalnotix.android.activity.media;

import java.util.Date;

public class GetMediaTaskMapSearchParam extends GetMediaTaskParam {
	private static final long serialVersionUID = 1295953916736129553L;

	/**
	 * The criteria use boxed types, so any of them can be left null.
	 */
	protected Double lat;
	protected Double lng;
	protected Double radius;
	protected Date startTime;
	protected Date endTime;
	protected Long excludeScopeId;

	public GetMediaTaskMapSearchParam(SingleMediaActivity.SingleMediaOperationType operationType, int pageNo, int pageSize,
			SingleMediaActivity.InsertPosition insertPosition, Double lat,
			Double lng, Double radius, Date timeStamp, Date startTime,
			Date endTime, Long excludeScopeId) {
		// Every map search passes -1 as the target operation id.
		super(operationType, -1L, timeStamp, pageNo, pageSize, insertPosition);
		this.lat = lat;
		this.lng = lng;
		this.radius = radius;
		this.startTime = startTime;
		this.endTime = endTime;
		this.excludeScopeId = excludeScopeId;

	}

}
