/*
 * Serializable list response pairing a Metadata summary with a data collection, built either from
 * a Page or from a plain collection.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseList implements Serializable {

	private static final long serialVersionUID = 737933927834395279L;
	private Metadata info;
	private Collection data;

	public ResponseList() {
	}

	/**
	 * Copies page number, element count and total count into a new Metadata and exposes the page's
	 * content as data.
	 */
	public ResponseList(Page page) {
		this.info = new Metadata(page.getNumber(), page.getNumberOfElements(),
				page.getTotalElements());
		this.data = page.getContent();
	}

	/**
	 * Runs the Page constructor first so info exists before the caption is set on it.
	 */
	public ResponseList(Page page, String caption) {
		this(page);
		this.info.setCaption(caption);
	}
	
	/**
	 * Treats the whole collection as page 0 whose count equals its total, so three items give
	 * Metadata(0, 3, 3); the collection must not be null because size() is called on it.
	 */
	public ResponseList(Collection list) {
		this.data = list;
		this.info = new Metadata(0, list.size(), list.size());
	}

	public Collection getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}

	public Metadata getInfo() {
		return info;
	}

	public void setInfo(Metadata info) {
		this.info = info;
	}


}
