package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Describes a list page: its number, how many items it holds, the total over all pages and an
 * optional caption.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata implements Serializable {

	private static final long serialVersionUID = -2530860960689738917L;

	private int page;
	private int count;
	private long total;
	private String caption;

	public Metadata() {
	}

	public Metadata(int page, int count, long total) {
		this.page = page;
		this.count = count;
		this.total = total;
	}

	public void setCaption(String caption) { this.caption = caption; }
}
