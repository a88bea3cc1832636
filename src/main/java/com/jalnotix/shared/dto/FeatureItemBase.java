/*
 * Plain public-field container for one featured entry: id, FeatureItemType, key, label, image path
 * and sequence. Jackson binds the public fields directly, and unknown properties are ignored.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FeatureItemBase implements Serializable {

    private static final long serialVersionUID = 4948023807174225837L;
    
    public Long id;
    public FeatureItemType featureItemType;
    public String key;
    public String label;
    public String imagePath;
    public int sequence;
    
}
