/*
 * Jackson DTO of the counters shown for one media item. Only the like count and the liked flag
 * have setters; the comment, rescope and view counts and recentComments are set only from JSON.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ImageStats implements Serializable {

    private static final long serialVersionUID = -3338411707164406566L;

    private long likeCount;
    /**
     * Whether the viewer likes the media.
     */
    private boolean liked;
    private long commentCount;
    private long rescopeCount;
    private long viewCount;
    /**
     * recentComments is null when the JSON omits it, not an empty list.
     */
    private List<Comment> recentComments;

    public long getLikeCount() { return likeCount; }

    public void setLikeCount(long likeCount) { this.likeCount = likeCount; }

    public boolean isLiked() { return liked; }

    public void setLiked(boolean liked) { this.liked = liked; }

    public long getCommentCount() { return commentCount; }

    public long getRescopeCount() { return rescopeCount; }

    public long getViewCount() { return viewCount; }

    public List<Comment> getRecentComments() { return recentComments; }

}
