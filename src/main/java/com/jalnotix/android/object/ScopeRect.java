/*
 * The crop box is fixed at construction. The source image size starts at 0 and is set afterwards
 * through its two setters, so a reader can tell whether it was recorded.
 */
package com.jalnotix.android.object;

import java.io.Serializable;

/**
 * A crop rectangle in image pixels, with the size of the image it was taken from.
 */
public class ScopeRect implements Serializable {

    private static final long serialVersionUID = 4718502283711054631L;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * A value of 0 means the matching setter has not been called.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * Stores the box as given; the source size has to be set separately.
     */
    public ScopeRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }
}
