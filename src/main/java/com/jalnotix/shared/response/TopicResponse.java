/*
 * Topic payload holding id, caption, description, owner, cover image, view count and the list of
 * topic items, all as public fields; unknown JSON properties are ignored.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.Owner;
import com.jalnotix.shared.dto.TopicItem;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicResponse implements Serializable {
	public long id;
	public String caption;
	public String description;
	public Owner owner;
	public String coverImage;
	public int viewCount;
	public ArrayList<TopicItem> scopes;
}
