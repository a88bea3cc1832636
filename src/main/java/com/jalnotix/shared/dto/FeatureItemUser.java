/*
 * Extends FeatureItemBase with a single promotionLevel string and keeps all the base public
 * fields.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FeatureItemUser extends FeatureItemBase {

    private static final long serialVersionUID = 4948023807174225837L;
    
    public String promotionLevel;
        
}
