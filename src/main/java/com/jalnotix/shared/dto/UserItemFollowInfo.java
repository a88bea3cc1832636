/*
 * Extends UserItem with one flag telling whether following applies to that user.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UserItemFollowInfo extends UserItem {
    private static final long serialVersionUID = 4503949527958256706L;

    private boolean following;
    
    public UserItemFollowInfo() {}
    
    /**
     * Id, name and avatar go to the UserItem constructor; only the flag is handled here.
     */
    public UserItemFollowInfo(Long id, String name, String avatar, boolean isFollowing) {
        super(id, name, avatar);
        this.setFollowing(isFollowing);
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean isFollowing) {
        this.following = isFollowing;
    }
}
