package com.jalnotix.android.prepare.bean;

/**
 * One photo album (folder) of the device: its path, how many images it holds, and the one shown
 * as its cover.
 */
public class PhotoAlbumLVItem {

    public String pathName;
    public int fileCount;
    public String firstImagePath;

    public PhotoAlbumLVItem(String pathName, int fileCount, String firstImagePath) {
        this.pathName = pathName;
        this.fileCount = fileCount;
        this.firstImagePath = firstImagePath;
    }
}
