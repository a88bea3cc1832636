/*
 * Holds one banner page. The constructor fixes the id, title, date, location and image address,
 * which are read through getters. Three public fields may be assigned directly afterwards.
 */
package com.jalnotix.android.object;

import java.io.Serializable;

/**
 * One page of the home banner, built from a feature item.
 */
public class BannerItem implements Serializable {

    /**
     * Fixed so that items serialized earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 2941657813095572034L;

    private Long id;
    private String title;
    private String date;
    private String location;
    private String imageUrl;

    /**
     * These three stay null unless a caller assigns them.
     */
    public String h5Url;
    public String scopeType;
    public String userName;

    public BannerItem(Long id, String title, String date, String location, String imageUrl) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.location = location;
        this.imageUrl = imageUrl;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
