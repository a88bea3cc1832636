/*
 * Jackson-mapped scope upload with caption, cover image and ShareType, on top of BaseType's
 * members.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UploadScope extends BaseType {

    private static final long serialVersionUID = -7679557197942689071L;

    private String caption;

    private String coverImage;

    private ShareType shareType;

    public UploadScope() {

    }

    /**
     * The id goes through BaseType's setId and caption and cover image through this class's
     * setters, while shareType is assigned directly. No value is checked here, so nulls are stored
     * as given.
     */
    public UploadScope(Long id, String caption, String coverImage,
            ShareType shareType) {
        setId(id);
        setCaption(caption);
        setCoverImage(coverImage);
        this.shareType = shareType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }

}
