/*
 * Serializable home-page payload bundling featured users, text scopes, scopes and images with
 * top-search data and two string fields.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.Feature;
import com.jalnotix.shared.dto.FeatureItemUser;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.TopSearch;

import java.io.Serializable;
import java.util.List;

/**
 * Extra JSON properties are skipped on deserialization, and the empty public constructor lets a
 * mapper create the object before setting the public fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HomePageResponse implements Serializable {
	
	private static final long serialVersionUID = 1410063602904250646L;
	public List<FeatureItemUser> featureUsers;
	public List<Scope> featureTextScopes;
	public List<Feature> featureScopes;
	public List<ImageInfo> featureImages;
	public TopSearch topSearches;
	public String followScopes;
	public String isSign;
	public HomePageResponse(){
		 
	}
}
