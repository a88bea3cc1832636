/*
 * Jackson DTO for a profile header. The identity and profile text fields are read-only and set
 * only from JSON, while the four counters also have setters and can be changed after reading.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The owner of a scope list page, with the counts shown on a profile.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ScopeUser implements Serializable {

    private static final long serialVersionUID = -7716000546186441504L;

    /**
     * id is boxed and stays null when the JSON has no id, while the counters default to 0.
     */
    private Long id;
    private String name;
    private String avatar;
    private String signature;
    private String website;
    private Role role;
    private long followerCount;
    private long followingCount;
    private long imageCount;
    /**
     * favoritedScopeCount is an int while the other counters are long, so its getter and setter
     * use int as well.
     */
    private int favoritedScopeCount;

    public Long getId() { return id; }

    public String getName() { return name; }

    public String getAvatar() { return avatar; }

    public String getSignature() { return signature; }

    public String getWebsite() { return website; }

    public Role getRole() { return role; }

    public long getFollowerCount() { return followerCount; }

    public void setFollowerCount(long followerCount) { this.followerCount = followerCount; }

    public long getFollowingCount() { return followingCount; }

    public void setFollowingCount(long followingCount) { this.followingCount = followingCount; }

    public long getImageCount() { return imageCount; }

    public void setImageCount(long imageCount) { this.imageCount = imageCount; }

    public int getFavoritedScopeCount() { return favoritedScopeCount; }

    public void setFavoritedScopeCount(int favoritedScopeCount) { this.favoritedScopeCount = favoritedScopeCount; }
}
