/*
 * Holds one user's preference flags for notifications, automatic tagging and a tutorial, as a
 * Jackson-mapped, serializable bean. Every flag is a nullable Boolean with a field default, so a
 * freshly built or partly deserialized object already carries usable values. The getters and
 * setters pass values straight through with no checks. The hashCode and equals methods compare all
 * thirteen flags field by field, so two instances match only when every flag matches, including
 * null against null.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped rather than failing, so payloads carrying extra settings
 * still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Settings implements Serializable {

	/**
	 * Fixed serialization id, so Java-serialized forms stay compatible when the field list
	 * changes.
	 */
	private static final long serialVersionUID = -6537238007412429471L;

	
	/**
	 * Defaults apply whenever a property is missing from the input, since Jackson only overwrites
	 * fields it finds; all flags start true except the one below.
	 */
	private Boolean notifyOnFriend = true;
	private Boolean notifyOnScope = true;
	private Boolean notifyOnFollow = true;
	private Boolean notifyOnFollowScope = true;
	private Boolean notifyOnLike = true;
	private Boolean notifyOnComment = true;
	private Boolean notifyOnRescope = true;
	/**
	 * The only flag that starts false.
	 */
	private Boolean notifyOnContactMatch = false;
	private Boolean notifyOnShare = true;
	private Boolean notifyOnMention = true;
	private Boolean notification = true;

	private Boolean autoTag = true;
	private Boolean showTutorial = true;
	
	/**
	 * Setters accept null, so any getter may return null rather than true or false; callers
	 * unboxing these values must handle that.
	 */
	public Boolean isNotifyOnFriend() {
		return notifyOnFriend;
	}

	public void setNotifyOnFriend(Boolean notifyOnFriend) {
		this.notifyOnFriend = notifyOnFriend;
	}

	public Boolean isNotifyOnFollow() {
		return notifyOnFollow;
	}

	public void setNotifyOnFollow(Boolean notifyOnFollow) {
		this.notifyOnFollow = notifyOnFollow;
	}

	public Boolean isNotifyOnFollowScope() {
		return notifyOnFollowScope;
	}

	public void setNotifyOnFollowScope(Boolean notifyOnFollowScope) {
		this.notifyOnFollowScope = notifyOnFollowScope;
	}

	public Boolean isNotifyOnLike() {
		return notifyOnLike;
	}

	public void setNotifyOnLike(Boolean notifyOnLike) {
		this.notifyOnLike = notifyOnLike;
	}

	public Boolean isNotifyOnComment() {
		return notifyOnComment;
	}

	public void setNotifyOnComment(Boolean notifyOnComment) {
		this.notifyOnComment = notifyOnComment;
	}

	public Boolean isNotifyOnRescope() {
		return notifyOnRescope;
	}

	public void setNotifyOnRescope(Boolean notifyOnRescope) {
		this.notifyOnRescope = notifyOnRescope;
	}

	public Boolean isNotifyOnScope() {
		return notifyOnScope;
	}

	public void setNotifyOnScope(Boolean notifyOnScope) {
		this.notifyOnScope = notifyOnScope;
	}

	public Boolean isNotifyOnContactMatch() {
		return notifyOnContactMatch;
	}

	public void setNotifyOnContactMatch(Boolean notifyOnContactMatch) {
		this.notifyOnContactMatch = notifyOnContactMatch;
	}

	public Boolean isAutoTag() {
		return autoTag;
	}

	public void setAutoTag(Boolean autoTag) {
		this.autoTag = autoTag;
	}

	public Boolean isShowTutorial() {
		return showTutorial;
	}

	public void setShowTutorial(Boolean showTutorial) {
		this.showTutorial = showTutorial;
	}

	public Boolean isNotifyOnShare() {
		return notifyOnShare;
	}

	public void setNotifyOnShare(Boolean notifyOnShare) {
		this.notifyOnShare = notifyOnShare;
	}

	public Boolean isNotifyOnMention() {
		return notifyOnMention;
	}

	public void setNotifyOnMention(Boolean notifyOnMention) {
		this.notifyOnMention = notifyOnMention;
	}

	public Boolean isNotification() {
		return notification;
	}

	public void setNotification(Boolean notification) {
		this.notification = notification;
	}

	/**
	 * Combines the thirteen flags in a fixed order with multiplier 31, counting null as 0 and
	 * using Boolean's own hash (1231 for true, 1237 for false). Any new field must be added here
	 * and in equals together to keep the equal-implies-same-hash rule.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Worked start with defaults: 1 becomes 31*1+1231 = 1262 for autoTag, then 31*1262+1231 =
		// 40353 for notification; int overflow on later steps wraps silently.
		result = prime * result + ((autoTag == null) ? 0 : autoTag.hashCode());
		result = prime * result + ((notification == null) ? 0 : notification.hashCode());
		result = prime * result + ((notifyOnComment == null) ? 0 : notifyOnComment.hashCode());
		result = prime * result + ((notifyOnContactMatch == null) ? 0 : notifyOnContactMatch.hashCode());
		result = prime * result + ((notifyOnFollow == null) ? 0 : notifyOnFollow.hashCode());
		result = prime * result + ((notifyOnFollowScope == null) ? 0 : notifyOnFollowScope.hashCode());
		result = prime * result + ((notifyOnFriend == null) ? 0 : notifyOnFriend.hashCode());
		result = prime * result + ((notifyOnLike == null) ? 0 : notifyOnLike.hashCode());
		result = prime * result + ((notifyOnMention == null) ? 0 : notifyOnMention.hashCode());
		result = prime * result + ((notifyOnRescope == null) ? 0 : notifyOnRescope.hashCode());
		result = prime * result + ((notifyOnScope == null) ? 0 : notifyOnScope.hashCode());
		result = prime * result + ((notifyOnShare == null) ? 0 : notifyOnShare.hashCode());
		result = prime * result + ((showTutorial == null) ? 0 : showTutorial.hashCode());
		return result;
	}

	/**
	 * Compares the same thirteen fields as hashCode, returning false at the first mismatch; a null
	 * field equals only a null field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain Settings,
		// even with identical flags.
		if (getClass() != obj.getClass())
			return false;
		Settings other = (Settings) obj;
		if (autoTag == null) {
			if (other.autoTag != null)
				return false;
		} else if (!autoTag.equals(other.autoTag))
			return false;
		if (notification == null) {
			if (other.notification != null)
				return false;
		} else if (!notification.equals(other.notification))
			return false;
		if (notifyOnComment == null) {
			if (other.notifyOnComment != null)
				return false;
		} else if (!notifyOnComment.equals(other.notifyOnComment))
			return false;
		if (notifyOnContactMatch == null) {
			if (other.notifyOnContactMatch != null)
				return false;
		} else if (!notifyOnContactMatch.equals(other.notifyOnContactMatch))
			return false;
		if (notifyOnFollow == null) {
			if (other.notifyOnFollow != null)
				return false;
		} else if (!notifyOnFollow.equals(other.notifyOnFollow))
			return false;
		if (notifyOnFollowScope == null) {
			if (other.notifyOnFollowScope != null)
				return false;
		} else if (!notifyOnFollowScope.equals(other.notifyOnFollowScope))
			return false;
		if (notifyOnFriend == null) {
			if (other.notifyOnFriend != null)
				return false;
		} else if (!notifyOnFriend.equals(other.notifyOnFriend))
			return false;
		if (notifyOnLike == null) {
			if (other.notifyOnLike != null)
				return false;
		} else if (!notifyOnLike.equals(other.notifyOnLike))
			return false;
		if (notifyOnMention == null) {
			if (other.notifyOnMention != null)
				return false;
		} else if (!notifyOnMention.equals(other.notifyOnMention))
			return false;
		if (notifyOnRescope == null) {
			if (other.notifyOnRescope != null)
				return false;
		} else if (!notifyOnRescope.equals(other.notifyOnRescope))
			return false;
		if (notifyOnScope == null) {
			if (other.notifyOnScope != null)
				return false;
		} else if (!notifyOnScope.equals(other.notifyOnScope))
			return false;
		if (notifyOnShare == null) {
			if (other.notifyOnShare != null)
				return false;
		} else if (!notifyOnShare.equals(other.notifyOnShare))
			return false;
		if (showTutorial == null) {
			if (other.showTutorial != null)
				return false;
		} else if (!showTutorial.equals(other.showTutorial))
			return false;
		return true;
	}
	
	
	
}
