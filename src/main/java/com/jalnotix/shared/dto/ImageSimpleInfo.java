/*
 * Reduced media record with a public type, shot time, location and a MediaData set that starts
 * empty. It does not extend BaseType, so it has no id and no id-based equality.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageSimpleInfo implements Serializable {
    
    public MediaType mediaType;
    public Date shotTime;
    public Location location;
    public Set<MediaData> mediaData = new HashSet<MediaData>();

}
