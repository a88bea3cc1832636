package com.jalnotix.android.object;

import java.io.Serializable;

public class LocalMediaItem implements Serializable {

    private static final long serialVersionUID = -1135372955659247818L;
    
    /**
     * Thumbnail path can be absoluate path (like /mnt/sdcard/DICM/Thumnail_example.png)
     * Or URI, which can be start with "file://" or "content://"
     */
    private String thumbnailPath;
    
    /**
     * Full image path can be absoluate path (like /mnt/sdcard/DICM/example.png)
     * Or URI, which can be start with "file://" or "content://"
     */
    private String fullImagePath;
    
    /**
     * Full image type, e.g. 'png'
     */
    private String imageType;
    
    public LocalMediaItem(String thumbnailPath, String fullImagePath) {
        this.thumbnailPath = thumbnailPath;
        this.fullImagePath = fullImagePath;
    }
    
    /**
     * @param contentType e.g. 'png'
     */
    public LocalMediaItem(String thumbnailPath, String fullImagePath, String contentType) {
        this.thumbnailPath = thumbnailPath;
        this.fullImagePath = fullImagePath;
        this.imageType = contentType;
    }
    
    public String getFullImagePath() {
        return fullImagePath;
    }
    
    public String getThumbnailPath() {
        return thumbnailPath;
    }
    
    public String getPath() {
        if(fullImagePath == null) {
            return null;
        } else if (fullImagePath.startsWith("file://")) {
            return fullImagePath.substring(7);
        } else {
            return fullImagePath;
        }
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }
    
    
}
