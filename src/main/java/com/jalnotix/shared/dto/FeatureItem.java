/*
 * Jackson DTO for one entry of a feature, extending FeatureItemBase; it reads and writes the
 * inherited id, featureItemType, key, label and imagePath through accessors declared here. Start
 * time, end time and location are read-only, and owner, stats, attachImages, description and h5Url
 * are public fields that Jackson fills directly.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FeatureItem extends FeatureItemBase {

    private static final long serialVersionUID = -8239400417719926347L;

    private Date startTime;
    private Date endTime;
    private String location;

    public Owner owner;
    public ScopeStats stats;
    public List<PicInfo> attachImages;
    public String description;
    public String h5Url;

    public Long getId() { return id; }

    /**
     * setId takes a primitive long, so the id cannot be set back to null through this method,
     * although getId returns a Long.
     */
    public void setId(long id) { this.id = id; }

    public FeatureItemType getFeatureItemType() { return featureItemType; }

    public void setFeatureItemType(FeatureItemType featureItemType) { this.featureItemType = featureItemType; }

    public String getKey() { return key; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getImagePath() { return imagePath; }

    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public Date getStartTime() { return startTime; }

    public Date getEndTime() { return endTime; }

    public String getLocation() { return location; }
}
