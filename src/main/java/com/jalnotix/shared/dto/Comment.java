/*
 * Jackson-mapped comment on a media item, serializable so it can be passed between components;
 * unknown JSON fields are dropped instead of failing the read.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Comment implements Serializable {

    private static final long serialVersionUID = 5071632984116375521L;

    private Long id;
    private String text;
    /**
     * commentTime is a java.util.Date, so its JSON form follows the ObjectMapper's date settings,
     * by default epoch milliseconds.
     */
    private Date commentTime;
    private UserItem user;

    /**
     * The comment this one answers and its author; null for a top-level comment.
     */
    public Long replyToCommentId;
    /**
     * replyToUser is public like replyToCommentId, so Jackson fills both directly from JSON
     * without setters.
     */
    public UserItem replyToUser;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Date getCommentTime() { return commentTime; }

    public void setCommentTime(Date commentTime) { this.commentTime = commentTime; }

    public UserItem getUser() { return user; }

    public void setUser(UserItem user) { this.user = user; }
}
