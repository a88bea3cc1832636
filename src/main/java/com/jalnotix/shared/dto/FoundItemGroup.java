/*
 * Found-item record for a group. It holds both a numeric id and a separate string groupId, display
 * strings, a follow-state string and two int counts.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FoundItemGroup implements Serializable {
    
    public long id;
    public String groupId;
    public String name;
    public String mark;
    public String profile;
    public String followState;
    public int scopeNum;
    public int followNum;
	
}
