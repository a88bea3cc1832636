/*
 * Describes one media entry: its media id, type, thumbnail, video length and a curated flag. It
 * adds these to the id and id-based equality inherited from BaseType.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CurateMediaItem extends BaseType {

    private static final long serialVersionUID = 7070854570005475176L;

    private Long mediaId;
    private MediaType mediaType;
    private MediaData thumbnail;
    private int videoLength;
    private boolean curated;

    public CurateMediaItem() {
    }

    /**
     * The row id goes through BaseType.setId and is separate from mediaId; videoLen is stored as
     * videoLength. Since validate is inherited, only the id is checked against the operation.
     */
    public CurateMediaItem(Long id, Long mediaId, MediaType mediaType, int videoLen, MediaData thumbnail, boolean curated) {
        super();
        setId(id);
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.videoLength = videoLen;
        this.thumbnail = thumbnail;
        this.curated = curated;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaData getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(MediaData thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        this.videoLength = videoLength;
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isCurated() {
        return curated;
    }

    public void setCurated(boolean curated) {
        this.curated = curated;
    }
    
}
