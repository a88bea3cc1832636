/*
 * Mutable holder for encoded bytes and image sizes; the original width and height can be set but
 * have no getters, so only the bytes and the new size are read back through this class.
 */
package com.jalnotix.client.dto;

/**
 * Encoded image bytes ready for upload, with the size before and after scaling.
 */
public class ImageData
{
	private byte[] data;
	private int originalWidth;
	private int originalHeight;
	private int newWidth;
	private int newHeight;

	public byte[] getData() { return data; }

	public void setData(byte[] data) { this.data = data; }

	public void setOriginalWidth(int originalWidth) { this.originalWidth = originalWidth; }

	public void setOriginalHeight(int originalHeight) { this.originalHeight = originalHeight; }

	public int getNewWidth() { return newWidth; }

	public void setNewWidth(int newWidth) { this.newWidth = newWidth; }

	public int getNewHeight() { return newHeight; }

	public void setNewHeight(int newHeight) { this.newHeight = newHeight; }
}
