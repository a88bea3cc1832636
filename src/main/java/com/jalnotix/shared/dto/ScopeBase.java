/*
 * Holds the fields shared by all scopes: caption, source type, cover image, share type and a free
 * contentType. validate runs the superclass checks for the operation first. It then requires a
 * non-empty caption of at most 256 characters, limits a non-empty cover image to 256 characters,
 * and requires both shareType and sourceType.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.utils.StringUtil;

/**
 * A set of media's related by one subject.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScopeBase extends BaseType{

    private static final long serialVersionUID = 1L;

    private String caption; // [M] scope short description
    private ScopeSourceType sourceType; // [M] [V]
    private String coverImage;
    private ShareType shareType;
    /**
     * contentType is public and not checked by validate.
     */
    public String contentType;

    public ScopeBase() {
    }

    /**
     * Both id-taking constructors set the id through the inherited setter and leave shareType and
     * sourceType null, so validate fails until both are set.
     */
    public ScopeBase(Long id, String caption) {
        setId(id);
        this.caption = caption;
    }

    public ScopeBase(Long id, String caption, String coverImage) {
        setId(id);
        this.caption = caption;
        this.coverImage = coverImage;
    }

    @Override
    public void validate(Operation op) {
        super.validate(op);
        ValidationUtil.checkNotEmpty(caption, "caption");
        ValidationUtil.checkStringLength(caption, "caption", 256);
        // A null or empty cover image is allowed and skips the length check.
        if (!StringUtil.isEmpty(coverImage)) {
            ValidationUtil.checkStringLength(coverImage, "coverImage", 256);
        }
        ValidationUtil.checkNotNull(shareType, "shareType");
        ValidationUtil.checkNotNull(sourceType, "sourceType");
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public ScopeSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(ScopeSourceType sourceType) {
        this.sourceType = sourceType;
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
