package com.jalnotix.shared.dto;

/**
 * Relation between a user and the current user. (For the current user, this is the 'me' type.)
 * FOLLOWED means the user is a follower of the current user.
 *
 */
public enum RelationType {
    /**
     * Every value describes the other user as seen from the current user.
     */
    ME,
    NONE,
    FRIEND,
    REQUEST_SENT,
    REQUEST_RECEIVED,
    FOLLOWING,
    FOLLOWED,
}
