/*
 * Enumerates the kinds of notifications, grouped by blank lines into three blocks. An enum
 * constant's ordinal depends on its position, so inserting a constant mid-list shifts the ordinals
 * of all later ones.
 */
package com.jalnotix.shared.dto;

/**
 * Types of notifications
 *
 */
public enum NotificationType {
    FRIEND_INVITATION,
    SCOPE_INVITATION,
    FOLLOW,
    FOLLOW_SCOPE,
    COMMENT,
    COMMENT_SCOPE,
    COMMENT_OTHER,
    COMMENT_EVENT,
    MENTION,
    LIKE,
    RESCOPE,
    FRIEND_MATCH,
    VERIFY_EMAIL,
    
    EVENT_SUBSCRIBE,
    SHARE_MEDIA,
    SHARE_EVENT,
    SHARE_SCOPE,
    FAVORITE_SCOPE,
    MAPMARK_UPDATES,  
    VIEWCOUNT_BENCHMARK,
    COMMENT_MIXED,
    
    SCOPE_INVITATION_ACCEPT,
    SCOPE_INVITATION_DECLINE,
    SCOPE_ACCESS_REMOVE,
    HEART_MIXED,
    HEART_SCOPE,
    SCOPE_ACCESS_QUIT,
    EXTRA_NEWS
}
