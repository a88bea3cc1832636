/*
 * Serializable request value naming a scope, the image that becomes its cover and the crop
 * rectangle; the class only stores and returns these values, with no check that the rectangle fits
 * the image or has a positive size.
 */
package com.jalnotix.client.dto;

import java.io.Serializable;

/**
 * Makes an image the scope's cover, cropped to the rectangle x, y, w, h.
 */
public class ChangeCoverRequest implements Serializable
{
	private static final long serialVersionUID = 7480386233925718301L;

	/**
	 * scopeId and coverImageId are boxed, so they stay null until set, while the int crop values
	 * default to 0.
	 */
	private Long scopeId;
	private Long coverImageId;
	private int x;
	private int y;
	private int w;
	private int h;

	public Long getScopeId() { return scopeId; }

	public void setScopeId(Long scopeId) { this.scopeId = scopeId; }

	public Long getCoverImageId() { return coverImageId; }

	public void setCoverImageId(Long coverImageId) { this.coverImageId = coverImageId; }

	public int getX() { return x; }

	public void setX(int x) { this.x = x; }

	public int getY() { return y; }

	public void setY(int y) { this.y = y; }

	public int getW() { return w; }

	public void setW(int w) { this.w = w; }

	public int getH() { return h; }

	public void setH(int h) { this.h = h; }
}
