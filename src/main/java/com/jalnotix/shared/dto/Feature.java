/*
 * Jackson DTO for a feature section: id, label and type have no setters and come only from JSON,
 * while the item list can also be replaced through setItemList.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Feature implements Serializable {

    private static final long serialVersionUID = -1693357305945830412L;

    private Long id;
    private String label;
    private FeatureType featureType;
    /**
     * itemList stays null when the JSON has no list.
     */
    private List<FeatureItem> itemList;

    public Long getId() { return id; }

    public String getLabel() { return label; }

    public FeatureType getFeatureType() { return featureType; }

    public List<FeatureItem> getItemList() { return itemList; }

    public void setItemList(List<FeatureItem> itemList) { this.itemList = itemList; }
}
