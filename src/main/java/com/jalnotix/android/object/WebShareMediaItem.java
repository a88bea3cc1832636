/*
 * Holds one web item to share: its url, share text, MIME type and an animated flag, plus a local
 * cache file path that is filled in later through its setter. The url is fixed at construction,
 * while the other fields can change afterwards, and the class can be written with Java
 * serialization.
 */
package com.jalnotix.android.object;

import java.io.Serializable;

public class WebShareMediaItem implements Serializable {

    private static final long serialVersionUID = -1124372978659247927L;

    private String url;

    private String shareText;

    private String mimeType;

    private boolean animated;

    /**
     * Not set by the constructor, so it stays null until setCacheFilePath is called.
     */
    private String cacheFilePath;

    public WebShareMediaItem(String url, String shareText, String mimeType, boolean animated) {
        this.url = url;
        this.shareText = shareText;
        this.mimeType = mimeType;
        this.animated = animated;
    }

    public String getUrl() {
        return url;
    }

    public String getShareText() {
        return shareText;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String type) {
        this.mimeType = type;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public String getCacheFilePath() {
        return cacheFilePath;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }
}
