/*
 * Serializable song entry with an id, a name and two links.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;

public class MusicBean implements Serializable {
    public long id;
    public String page; // 歌曲的网页链接
    public String audio;// 歌曲的播放链接
    public String name;
}
