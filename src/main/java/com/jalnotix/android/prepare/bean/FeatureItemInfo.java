/*
 * Serializable record for one feature item, holding its text, time range, owner, location,
 * attached images and stats, so it can travel in a Bundle or Intent.
 */
package com.jalnotix.android.prepare.bean;

import com.jalnotix.shared.dto.ScopeStats;

import java.io.Serializable;
import java.util.ArrayList;

public class FeatureItemInfo implements Serializable{

    public String label;
    public String key;
    public String imagePath;
    public String showType;
    public long creationTime;
    public long startTime;
    public long endTime;
    public String description;
    public String featureItemType;
    public String owner;
    public String location;
    public String featureName;
    public String featureType;
    public long id;
    public int sequence;
    /**
     * Each attached image carries its own url, width and height.
     */
    public ArrayList<ImageInfo> attachImages;
    public ScopeStats stats;
}
