/*
 * Image with an attached ImageStats. The constructor hands every argument to Image's constructor,
 * so the VIDEO rendition routing applies unchanged.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageInfo extends Image implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setStats is called, since no constructor sets it. Because equals compares exact
     * classes, an ImageInfo and an Image with the same id are unequal.
     */
    private ImageStats stats;

    public ImageInfo() {
    }

    public ImageInfo(Long id, MediaType mediaType, String caption, String description, Date shotTime, int videoLen, Location location,
            MediaData thumbnail, MediaData retina, Long originalMediaId, UserItem owner) {
        super(id, mediaType, caption, description, shotTime, videoLen, location, thumbnail, retina, originalMediaId, owner);
    }

    public ImageStats getStats() {
        return stats;
    }

    public void setStats(ImageStats stats) {
        this.stats = stats;
    }

}
