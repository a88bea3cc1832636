package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FoundItemScope implements Serializable {
	
    /**
     * scope id
     */
	public long id;
	
	/**
	 * scope url
	 */
	public String url;
	
	/**
	 * media content type
	 */
	public String contentType;
	
	/**
	 * scope caption
	 */
	public String caption;
	
	/**
	 * view count
	 */
	public long viewCount;

	/**
	 * Primitive long, so a missing sequence reads as 0, the same as a missing id.
	 */
	public long sequence;
}
