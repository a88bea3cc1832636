package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The result of an operation, with the id of what it created or changed and an optional value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleResponse implements Serializable {

	private static final long serialVersionUID = -1425617180398937262L;

	private PantoErrorCode result;
	private OperationType operation;
	private Long id;
	private String value;

	public SimpleResponse() {
	}

	public SimpleResponse(PantoErrorCode result) {
		this.result = result;
	}

	public SimpleResponse(OperationType operation, Long id) {
		this.result = PantoErrorCode.OK;
		this.operation = operation;
		this.id = id;
	}

	public PantoErrorCode getResult() { return result; }

	public Long getId() { return id; }

	public String getValue() { return value; }
}
