package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FoundItemUser implements Serializable {
	
    /**
     * user id
     */
	public long id;
	
	/**
	 * user avatar
	 */
	public String avatar;
	
	/**
	 * user signature
	 */
	public String signature;
	
	/**
	 * user name
	 */
	public String name;
	
	/**
	 * Defaults to 0 when absent from JSON; following, below, likewise defaults to false.
	 */
	public long sequence;

    /**
     * is user followed?
     */
    public boolean following;
}
