/*
 * Describes one target of a notification: its id, display name, type and icon, as a mutable bean
 * read from JSON with unknown properties ignored. Instances are filled either through the full
 * constructor or through the no-argument constructor followed by setters.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Object signature of the targets of a complex notification
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NotificationTarget implements Serializable {

    private static final long serialVersionUID = 8008814296721027209L;
    
    private Long targetId;
    private String targetName;
    private NotificationTargetType type;
    private String icon;
    
    /**
     * Leaves every field null, for bean-style population through the setters.
     */
    public NotificationTarget() {
    }
    
    /**
     * Takes icon before targetName, unlike the field declaration order. The two String arguments
     * must therefore be passed icon first.
     */
    public NotificationTarget(Long targetId, NotificationTargetType type, String icon, String targetName) {
        super();
        this.targetId = targetId;
        this.targetName = targetName;
        this.type = type;
        this.icon = icon;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public NotificationTargetType getType() {
        return type;
    }

    public void setType(NotificationTargetType type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }
}
