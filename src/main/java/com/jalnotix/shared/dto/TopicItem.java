/*
 * Jackson-mapped summary of one topic; the primitive id and counts become 0 when missing from
 * JSON, while the string and Owner fields become null.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TopicItem implements Serializable {
    public long   id;
    public String caption;
    public String coverImage;
    public String description;
    public String showType;
    public String contentType;
    public Owner owner;
    public long mediaCount;
    public long viewCount;

}
