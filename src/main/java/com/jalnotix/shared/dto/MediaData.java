/*
 * Holds one stored rendition of a media item: file name, URL, resolution tier and pixel size, read
 * from JSON with unknown properties ignored. The constructors replace a zero width or height with
 * a default chosen by resolution, so objects built that way pass validate's positive-size checks
 * even when callers omit dimensions. The url starts as a copy of the file name and can be replaced
 * through setUrl. Equality and hashing combine the superclass result with the same five instance
 * fields.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * For storing media properties
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MediaData extends BaseType{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 8204506575475325624L;
	/**
	 * Defaults used when a constructor receives 0 for a dimension: TMB gets 100x75, RTN and VGA
	 * share 500x375, and ORN falls to the default branch for 1024x768. These statics are not
	 * final, so a change here affects every later construction.
	 */
	private static short defaultTMBWidth = 100;
	private static short defaultTMBHeight = 75;
	private static short defaultRTNWidth = 500;
	private static short defaultRTNHeight = 375;
	private static short defaultORGWidth = 1024;
	private static short defaultORGHeight = 768;
	private String fileName;
	private String url;
	private ResolutionType resolution;
	private short width;
	private short height;
	/**
	 * Runs the four-argument constructor first, so defaults are applied before the id is set
	 * through the superclass setter.
	 */
	public MediaData(Long mediaId, String fileName,  ResolutionType resolutionType, short width, short height) {
        this(fileName, resolutionType, width, height);
        this.setId(mediaId);
    }
	
	public MediaData(String fileName, ResolutionType resolutionType, short width, short height) {
		this.fileName = fileName;
		// url begins equal to fileName; callers that serve the file from elsewhere must call
		// setUrl afterwards.
		this.url = fileName;
		this.resolution = resolutionType;
        // Only exactly 0 triggers a default; a negative width is kept and later fails validate. If
        // resolutionType is null and width is 0, the switch throws NullPointerException. Example:
        // new MediaData("a.jpg", TMB, 0, 0) yields 100x75.
        if (width == 0) {
            switch (resolution) {
                case TMB: this.width = defaultTMBWidth;
                break;
                case RTN:
                case VGA: this.width = defaultRTNWidth;
                break;
                default:
                    this.width = defaultORGWidth;
                break;
            }
        } else {
            this.width = width;
        }
        // Height is defaulted independently of width, so one explicit dimension can mix with a
        // default: VGA with width 640 and height 0 gives 640x375.
        if (height == 0) {
            switch (resolution) {
                case TMB: this.height = defaultTMBHeight;
                break;
                case RTN:
                case VGA: this.height = defaultRTNHeight;
                break;
                default:
                    this.height = defaultORGHeight;
                break;
            }
        } else {
            this.height = height;
        }
	}
	/**
	 * Leaves fileName, url and resolution null and both sizes 0, so validate rejects the object
	 * until they are set.
	 */
	protected MediaData() {
	}
	@Override
	public void validate(Operation op) {
		super.validate(op);
		ValidationUtil.checkNotNull(fileName, "fileName");
		ValidationUtil.checkStringLength(fileName, "fileName", 128);
		ValidationUtil.checkNotNull(resolution, "resolution");
		if (width <= 0)
		    throw new IllegalArgumentException("width invalid");
        if (height <= 0)
            throw new IllegalArgumentException("height invalid");
	}
	public ResolutionType getResolution() {
		return resolution;
	}

	public void setResolution(ResolutionType resolution) {
		this.resolution = resolution;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public short getWidth() {
		return width;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public short getHeight() {
		return height;
	}

	public void setHeight(short height) {
		this.height = height;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * Uses multiplier 31 over super.hashCode, fileName, height, resolution, url and width, with
	 * null fields contributing 0. These are the fields equals compares, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + height;
		result = prime * result
				+ ((resolution == null) ? 0 : resolution.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + width;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaData other = (MediaData) obj;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (height != other.height)
			return false;
		if (resolution != other.resolution)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

}
