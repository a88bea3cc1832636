/*
 * Serializable topic summary with caption, description, cover, creation time and view count.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;

public class TopicInfoBean implements Serializable{

    public long id;
    public String caption;
    public String description;
    public String coverImage;
    public long creationTime;
    public int viewCount;
}
