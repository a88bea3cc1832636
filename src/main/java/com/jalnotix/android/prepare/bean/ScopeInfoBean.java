/*
 * Serializable description of one scope, holding its caption, owner, cover, type fields, stats,
 * attached images and a web link, so it can be passed between screens.
 */
package com.jalnotix.android.prepare.bean;

import com.jalnotix.shared.dto.Owner;
import com.jalnotix.shared.dto.ScopeStats;

import java.io.Serializable;
import java.util.ArrayList;

public class ScopeInfoBean implements Serializable {

    public long id;
    public String caption;
    public long creationTime;
    public String description;
    public Owner owner;
    public String coverImage;
    public String sourceType;
    public String contentType;
    public String showType;
    public ScopeStats stats;
    public String shareType;
    public ArrayList<ImageInfo> attachImages;
    public String h5Url;
}
