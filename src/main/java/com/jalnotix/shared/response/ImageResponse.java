/*
 * A SimpleResponse that also carries one media item; image is read-only and null when the JSON
 * omits it.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.ImageInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageResponse extends SimpleResponse {

	private static final long serialVersionUID = 2417375519218113357L;

	private ImageInfo image;

	public ImageInfo getImage() { return image; }
}
