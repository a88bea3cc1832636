/*
 * Full media record: type, source, caption and description, times, location, tags, owner, linked
 * scopes, MediaData renditions and source-platform details, on top of the id from BaseType. The
 * constructor places the high-resolution rendition according to media type. validate checks
 * required fields and length limits. Collections start empty, and equality still depends only on
 * id.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Image extends BaseType {

    private static final long serialVersionUID = 1L;

    private MediaType mediaType;
    private MediaSourceType sourceType;
    private String caption;
    private String description;
    private String url;
    private Date shotTime;
    private Date uploadTime;
    private Location location;
    /**
     * tags and scopes start as empty lists, so validate skips their loops unless elements are
     * added. A setter can still replace either with null, and validate tolerates that too.
     */
    private List<Tag> tags = new ArrayList<Tag>();
    private UserItem owner;
    private List<ScopeBase> scopes = new ArrayList<>();
    private int videoLength;
    private MediaData thumbnail;
    private MediaData retina;
    private MediaData video;
    /**
     * Because this is a HashSet, MediaData's equals and hashCode decide what counts as a
     * duplicate.
     */
    private Set<MediaData> mediaData = new HashSet<MediaData>();
    private String originalOwnerName;
    private Long originalMediaId;

    private String sourceMediaId;
    private String sourceMediaLink;
    private SourceOwner sourceOwner;

    /**
     * Holds the caller's array reference. The getter and setter do not copy it, so changes made
     * through either are shared.
     */
    private float[] feature;
    
    /**
     * Public fields outside the getter/setter pattern; Jackson still binds them through default
     * visibility.
     */
    public int sequence;
    
    public TextInfo text;

    public Image() {
    }

    public Image(Long id, MediaType mediaType, String caption, String description, Date shotTime, int videoLen, Location location,
            MediaData thumbnail, MediaData retina, Long originalMediaId, UserItem owner) {
        super(id);
        this.mediaType = mediaType;
        this.caption = caption;
        this.description = description;
        this.shotTime = shotTime;
        this.location = location;
        this.videoLength = videoLen;
        this.owner = owner;

        // For VIDEO, the retina argument becomes the video field and retina stays null. For any
        // other type, including a null type, it becomes retina and video stays null. Example: a
        // VIDEO built with rendition R gives getVideo() R and getRetina() null.
        this.thumbnail = thumbnail;
        // for videos the high-resolution media is the video itself
        if (mediaType == MediaType.VIDEO) {
            this.video = retina;
        } else {
            this.retina = retina;
        }
        
        // Goes through the setter, so an override of setOriginalMediaId would run during
        // construction.
        setOriginalMediaId(originalMediaId);
    }
    
    /**
     * Overrides BaseType.validate without calling it, so op is not consulted and the id rule is
     * not applied here. owner is checked before owner.getId(), so the second check never
     * dereferences null. Optional strings are length-checked only when present: caption and url up
     * to 256, description up to 1024.
     */
    public void validate(Operation op) {
        ValidationUtil.checkNotNull(owner, "owner");
        ValidationUtil.checkNotNull(owner.getId(), "owner.id");
        ValidationUtil.checkNotNull(mediaType, "mediaType");
        ValidationUtil.checkNotNull(shotTime, "shotTime");
        if (caption != null)
            ValidationUtil.checkStringLength(caption, "caption", 256);
        if (description != null)
            ValidationUtil.checkStringLength(description, "description", 1024);
        if (url != null)
            ValidationUtil.checkStringLength(url, "url", 256);
        // Each nested object validates itself. A null element inside tags would throw
        // NullPointerException at t.validate().
        if (location != null)
            location.validate();
        if (tags != null && tags.size() >0 ) {
            for (Tag t : tags)
                t.validate();
        }
        // Linked scopes only need a non-null id here; their other contents are not checked.
        if (scopes != null && scopes.size() > 0) {
            for (ScopeBase s : scopes)
                ValidationUtil.checkNotNull(s.getId(), "scope.id");
        }
    }
    
    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public Date getShotTime() {
        return shotTime;
    }

    public void setShotTime(Date shotTime) {
        this.shotTime = shotTime;
    }

    public UserItem getOwner() {
        return owner;
    }

    public void setOwner(UserItem owner) {
        this.owner = owner;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public List<ScopeBase> getScopes() {
        return scopes;
    }

    public void setScopes(List<ScopeBase> scopes) {
        this.scopes = scopes;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public MediaSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(MediaSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public MediaData getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(MediaData thumbnail) {
        this.thumbnail = thumbnail;
    }

    public MediaData getRetina() {
        return retina;
    }

    public void setRetina(MediaData retina) {
        this.retina = retina;
    }

    public MediaData getVideo() {
        return video;
    }

    public void setVideo(MediaData video) {
        this.video = video;
    }

    public Set<MediaData> getMediaData() {
        return mediaData;
    }

    public void setMediaData(Set<MediaData> mediaData) {
        this.mediaData = mediaData;
    }

    public String getOriginalOwnerName() {
        return originalOwnerName;
    }

    public void setOriginalOwnerName(String originalOwner) {
        this.originalOwnerName = originalOwner;
    }

    /**
     * Jackson leaves originalMediaId out of serialized JSON. Because the ignore covers the whole
     * property, it is not read from JSON either, so only the constructor or setter in code sets
     * it.
     */
    @JsonIgnore
    public Long getOriginalMediaId() {
        return originalMediaId;
    }

    public void setOriginalMediaId(Long originalMediaId) {
        this.originalMediaId = originalMediaId;
    }

    public String getSourceMediaId() {
        return sourceMediaId;
    }

    public void setSourceMediaId(String sourceMediaId) {
        this.sourceMediaId = sourceMediaId;
    }

    public SourceOwner getSourceOwner() {
        return sourceOwner;
    }

    public void setSourceOwner(SourceOwner sourceOwner) {
        this.sourceOwner = sourceOwner;
    }

    public String getSourceMediaLink() {
        return sourceMediaLink;
    }

    public void setSourceMediaLink(String sourceMediaLink) {
        this.sourceMediaLink = sourceMediaLink;
    }

    public float[] getFeature() {
        return feature;
    }

    public void setFeature(float[] feature) {
        this.feature = feature;
    }
    
}
