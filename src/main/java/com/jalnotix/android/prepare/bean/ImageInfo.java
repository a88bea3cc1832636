/*
 * Serializable image reference holding a url with its width and height, all set once through the
 * constructor.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    public String tImgUrl;
    public int tWidth;
    public int tHeight;

    public ImageInfo(String imageUrl, int tWidth, int tHeight) {
        this.tImgUrl = imageUrl;
        this.tWidth = tWidth;
        this.tHeight = tHeight;
    }
}
