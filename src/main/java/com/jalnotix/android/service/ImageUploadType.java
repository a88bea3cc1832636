/*
 * Lists the kinds of upload an ImageUploadItem can carry.
 */
package com.jalnotix.android.service;

public enum ImageUploadType {
	UPLOAD, AVATAR, RESCOPE, SCOPE_COVER_IMAGE, WEB,Video
};
