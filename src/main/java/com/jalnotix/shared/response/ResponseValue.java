/*
 * Serializable carrier of a single value held as a string and tagged with a ResponseValueType that
 * says whether it is a Long or a String.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseValue implements Serializable {

	private static final long serialVersionUID = 3964101948635803556L;
	private ResponseValueType valueType;
	private String value;

	public ResponseValue() {
	}

	/**
	 * The value is always stored as text, so a caller sending a Long passes its string form and
	 * the reader uses the tag to decide how to interpret it.
	 */
	public ResponseValue(ResponseValueType type, String value) {
		this.valueType = type;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ResponseValueType getValueType() {
		return valueType;
	}

	public void setValueType(ResponseValueType valueType) {
		this.valueType = valueType;
	}

}
