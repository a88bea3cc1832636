/*
 * Found-item record for a topic with id, url, caption, view count and sequence, all public fields
 * that Jackson binds directly.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FoundItemTopic implements Serializable {
	
    /**
     * topic id
     */
	public long id;
	
	/**
	 * topic url
	 */
	public String url;
	
	/**
	 * topic caption
	 */
	public String caption;
	
	/**
	 * view count
	 */
	public long viewCount;
	
	public long sequence;
}
