/*
 * Serializable labelled, ordered group of feature items, split into two lists: live and oldLive.
 */
package com.jalnotix.android.prepare.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveListBean implements Serializable {

    public int id;
    public int sequence;
    public String key;
    public String label;
    public String featureType;
    public boolean enabled;
    public ArrayList<FeatureItemInfo> live;
    public ArrayList<FeatureItemInfo> oldLive;

}
