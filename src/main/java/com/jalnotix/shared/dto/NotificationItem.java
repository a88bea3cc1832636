/*
 * Jackson DTO for one entry of the notification list: who sent it, what it points at, when it was
 * created, and free-form data whose meaning depends on the type. Most fields are private with
 * getters, and some also have setters. commentData is a public nested object that Jackson fills
 * directly, and unknown fields are ignored at both levels.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NotificationItem implements Serializable {

    private static final long serialVersionUID = 1846126591606823343L;

    private Long id;
    private NotificationType type;
    private Date creationTime;
    private UserItem sender;
    private NotificationTarget target;
    /**
     * The comment text, or for view-count notifications the count.
     */
    private String data;
    private String comment;
    /**
     * 0 marks unread news.
     */
    private Integer userCount;
    /**
     * receiverId and ownerName have getters only, so they are set only when Jackson reads the
     * JSON.
     */
    private Long receiverId;
    private String ownerName;

    /**
     * The comment a reply notification answers.
     */
    public CommentData commentData;

    /**
     * The nested class carries its own ignore-unknown annotation, because the outer class's
     * annotation does not apply to it. commentId is a primitive long, so it reads as 0 when the
     * JSON omits it.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class CommentData implements Serializable {
        private static final long serialVersionUID = 6512030571327846911L;
        public long commentId;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public NotificationType getType() { return type; }

    public void setType(NotificationType type) { this.type = type; }

    public Date getCreationTime() { return creationTime; }

    public void setCreationTime(Date creationTime) { this.creationTime = creationTime; }

    public UserItem getSender() { return sender; }

    public NotificationTarget getTarget() { return target; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public Integer getUserCount() { return userCount; }

    public void setUserCount(Integer userCount) { this.userCount = userCount; }

    public Long getReceiverId() { return receiverId; }

    public String getOwnerName() { return ownerName; }
}
