package com.jalnotix.shared.dto;

/**
 * The following logic is strictly followed for translate type from and to JalnoTix:
 * 1. Store ID as Long type
 * 2. Use type + ID to combine SourceId, eg: fb100012345
 * 3. LowerCase is used in storage
 *
 */
public enum MediaSourceType{
	/**
	 * Lower-cased constant names prefix the stored ID, e.g. fb100012345; renaming a constant
	 * changes that prefix.
	 */
	SM, // SCOPE_MEDIA
	FS, // FOURSQUARE
	FB, // FACE_BOOK
	VK, // VK
	YP, // YELP
	TW, // Twitter
    FL, //Flicker
    IN, //Instagram
    WB, //Weibo
    PN, //Pinterest
    PX,
    TU, //Tumblr
    IM, //Images from backup site
	;
}
