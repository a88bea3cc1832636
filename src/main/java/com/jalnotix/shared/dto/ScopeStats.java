/*
 * Jackson DTO of a scope's counters as seen by the current viewer. Only the like count and the
 * liked flag can change through setters. scopeId and the comment, share and view counts are
 * read-only, while mediaCount, heartCount and hearted are public fields filled directly.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ScopeStats implements Serializable {

    private static final long serialVersionUID = 8146307322716012410L;

    private long scopeId;
    /**
     * Favourites of the scope, and whether the viewer is one of them.
     */
    private long likeCount;
    private boolean liked;
    private long commentCount;
    private long shareCount;
    private long viewCount;

    public int mediaCount;
    public long heartCount;
    public boolean hearted;

    public long getScopeId() { return scopeId; }

    public long getLikeCount() { return likeCount; }

    public void setLikeCount(long likeCount) { this.likeCount = likeCount; }

    public boolean isLiked() { return liked; }

    public void setLiked(boolean liked) { this.liked = liked; }

    public long getCommentCount() { return commentCount; }

    public long getShareCount() { return shareCount; }

    public long getViewCount() { return viewCount; }

}
