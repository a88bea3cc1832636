/*
 * Song search result: the matched songs plus a separately stored song count.
 */
package com.jalnotix.android.prepare.bean;

import java.util.ArrayList;

public class MusicSearchResponse {
    public ArrayList<MusicBean> songs;
    public int songCount;
}
