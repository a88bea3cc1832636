/*
 * Pairs an image's info with a rectangle that places it, kept Serializable so both can be stored
 * or passed together.
 */
package com.jalnotix.android.object;

import com.jalnotix.shared.dto.ImageInfo;

import java.io.Serializable;

public class ScopeCoverImage implements Serializable {

    private static final long serialVersionUID = -1130972367659243419L;
    
    private ImageInfo imageInfo;
    
    private ScopeRect rect;
    
    public ScopeCoverImage (ImageInfo imageInfo, ScopeRect rect) {
        this.imageInfo = imageInfo;
        this.rect = rect;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public ScopeRect getRect() {
        return rect;
    }

    public void setRect(ScopeRect rect) {
        this.rect = rect;
    }

    public int getX() {
        // Each coordinate getter returns 0 when no rectangle is set, so callers get a zero-sized
        // box at the origin instead of a null dereference.
        return rect == null ? 0 : rect.getX();
    }

    public int getHeight() {
        return rect == null ? 0 : rect.getHeight();
    }

    public int getWidth() {
        return rect == null ? 0 : rect.getWidth();
    }

    public int getY() {
        return rect == null ? 0 : rect.getY();
    }
    
}
