/*
 * Names the two list modes, feed and notification, as plain constants.
 */
package com.jalnotix.android.activity.feed;

public enum FeedNotificationType {
	FEED,
	NOTIFICATION
}
