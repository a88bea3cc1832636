package com.jalnotix.shared.request;

import com.jalnotix.shared.dto.ResponseType;

import java.io.Serializable;

/**
 * An answer to a request; requestId is the id of the notification that carried it.
 */
public class RequestResponse implements Serializable {

	private static final long serialVersionUID = 4300385917420118839L;

	private Long requestId;
	private ResponseType response;

	public Long getRequestId() { return requestId; }

	public void setRequestId(Long requestId) { this.requestId = requestId; }

	public ResponseType getResponse() { return response; }

	public void setResponse(ResponseType response) { this.response = response; }
}
