package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NoticeCountResponse implements Serializable{
	
	public String result;
	public CountData data;
	/**
	 * Non-static inner class, so each CountData holds a reference to its enclosing response.
	 */
	public class CountData {
		public String new_notice;	// 未读站内信数量
		public String new_request;	// 新好友请求数量
	}
}
