/*
 * Jackson DTO for the short form of a user, as found in comments, notification senders and as the
 * base of User. Jackson needs the no-argument constructor, and the three-argument one builds an
 * item locally without followed or signature.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UserItem implements Serializable {

    private static final long serialVersionUID = 3126873208853164221L;

    private Long id;
    private String name;
    private String avatar;

    /**
     * Whether the viewer follows this user.
     */
    public boolean followed;
    /**
     * signature is public, and User reads and writes it through getSignature and setSignature.
     */
    public String signature;

    public UserItem() {
    }

    public UserItem(Long id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAvatar() { return avatar; }

    public void setAvatar(String avatar) { this.avatar = avatar; }
}
