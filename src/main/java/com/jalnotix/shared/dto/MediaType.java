/*
 * Kinds of content a media item can be: image, video, GIF or placeholder.
 */
package com.jalnotix.shared.dto;

public enum MediaType {
	IMAGE,
	VIDEO,
	GIF,
	PLACEHOLD,
}
