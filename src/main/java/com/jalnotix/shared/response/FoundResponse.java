/*
 * Search-result container that groups found users, scopes, topics, features and groups into
 * separate lists next to the top-search data.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.FoundItemFeature;
import com.jalnotix.shared.dto.FoundItemGroup;
import com.jalnotix.shared.dto.FoundItemScope;
import com.jalnotix.shared.dto.FoundItemTopic;
import com.jalnotix.shared.dto.FoundItemUser;
import com.jalnotix.shared.dto.TopSearch;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON properties are ignored, so a payload with extra fields still fills these public
 * fields; any list absent from the payload stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)	
public class FoundResponse implements Serializable{
	public TopSearch topSearches;
	public ArrayList<FoundItemUser> users;
	public ArrayList<FoundItemScope> scopes;
	public ArrayList<FoundItemTopic> topics;
	public ArrayList<FoundItemFeature> features;
	public ArrayList<FoundItemGroup> groups;
}
