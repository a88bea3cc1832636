/*
 * Serializable request pairing a scope id with the list of TextImage entries for it.
 */
package com.jalnotix.shared.request;

import com.jalnotix.shared.dto.TextImage;

import java.io.Serializable;
import java.util.List;

public class UpdateScopeImageRequest implements Serializable {
	public long id;
	public List<TextImage> imageList;
}
