/*
 * Holds one pending media upload: its file path, target scope and user, an id built from a base id
 * plus an index, a retry counter, the upload kind and optional metadata such as URL, description,
 * address, tags and content type. The retry methods and isReachMaxTry together decide whether
 * another attempt is allowed.
 */
package com.jalnotix.android.service;

import com.jalnotix.shared.dto.BaseType;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Tag;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips unknown JSON properties when reading this type, so extra fields don't make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageUploadItem extends BaseType {
	String file_path;
	long next_id;
	int index;

	long scope_id;
	String scope_name;
	long user_id;
	int try_count;

	String media_url;
	String Address;
	String media_description;

	ImageUploadType type;

	/**
	 * With a limit of zero, isReachMaxTry is true as soon as try_count is one, that is after the
	 * first incrementTryCount.
	 */
	final int UPLOAD_MAX_TRY = 0;

	ImageInfo mImageInfo;

	/**
	 * Changed only through setIsDownloading; starts false.
	 */
	boolean isDownloading = false;

	String mediaOriginalUrl;

	String mediaContentType;

	boolean isAnimated = false;

	public List<Tag> tags;

	public ImageUploadItem() {
		super();
		// New items default to UPLOAD until setType or setImageUploadType changes them.
		type = ImageUploadType.UPLOAD;
	}

	public ImageUploadItem(String path, long nextMediaId, int index, long scopeId, String scopeName,
			long userId, ImageUploadType uploadType) {
		super();

		type = ImageUploadType.UPLOAD;

		this.file_path = path;
		this.next_id = nextMediaId;
		this.index = index;
		this.scope_id = scopeId;
		this.scope_name = scopeName;
		this.user_id = userId;
		// Overrides the UPLOAD default with the caller's type, which may be null.
		this.type = uploadType;

		this.try_count = 0;
	}

	public void incrementTryCount() {
		try_count++;
	}

	public void resetTryCount() {
		try_count = 0;
	}

	/**
	 * True once try_count exceeds UPLOAD_MAX_TRY; resetTryCount makes it false again.
	 */
	public boolean isReachMaxTry() {
		return try_count > UPLOAD_MAX_TRY;
	}

	public String getFilePath() {
		return file_path;
	}

	/**
	 * Derived, not stored: next_id 1000 and index 3 give 1003, and the sum is boxed into a Long.
	 */
	public Long getMediaId() {
		return next_id + index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the same value as getNext_id.
	 */
	public long getNextId() {
		return next_id;
	}

	public long getUserId() {
		return user_id;
	}

	public long getScopeId() {
		return scope_id;
	}

	public ImageInfo getImageInfo() {
		return mImageInfo;
	}

	public void setImageInfo(ImageInfo imageInfo) {
		mImageInfo = imageInfo;
	}

	/**
	 * Reads the same field as getType and setType.
	 */
	public ImageUploadType getImageUploadType() {
		return type;
	}

	public void setImageUploadType(ImageUploadType type) {
		this.type = type;
	}

	/**
	 * Writes the same field as setMediaUrl.
	 */
	public void setUrl(String url) {
		media_url = url;
	}

	public void setFilePath(String file_path) {
		this.file_path = file_path;
	}

	public long getNext_id() {
		return next_id;
	}

	public void setNext_id(long next_id) {
		this.next_id = next_id;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setScopeId(long scope_id) {
		this.scope_id = scope_id;
	}

	public void setUserId(long user_id) {
		this.user_id = user_id;
	}

	public String getMediaUrl() {
		return media_url;
	}

	public void setMediaUrl(String media_url) {
		this.media_url = media_url;
	}

	public int getTryCount() {
		return try_count;
	}

	public void setTryCount(int try_count) {
		this.try_count = try_count;
	}

	public ImageUploadType getType() {
		return type;
	}

	public void setType(ImageUploadType type) {
		this.type = type;
	}

	public String getScopeName() {
		return scope_name;
	}

	public void setScopeName(String scope_name) {
		this.scope_name = scope_name;
	}

	public String getMediaDescription() {
		return media_description;
	}

	public void setMediaDescription(String media_description) {
		this.media_description = media_description;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setIsDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public String getMediaOriginalUrl() {
		return mediaOriginalUrl;
	}

	public void setMediaOriginalUrl(String mediaOriginalUrl) {
		this.mediaOriginalUrl = mediaOriginalUrl;
	}

	public String getMediaContentType() {
		return mediaContentType;
	}

	public void setMediaContentType(String mediaContentType) {
		this.mediaContentType = mediaContentType;
	}

	public boolean isAnimated() {
		return isAnimated;
	}

	public void setIsAnimated(boolean isAnimated) {
		this.isAnimated = isAnimated;
	}

	private static final long serialVersionUID = 8245744987534554396L;

}
