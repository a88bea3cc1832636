/*
 * Found-item record for a feature: a public long id plus name and icon strings.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FoundItemFeature implements Serializable {
    
    public long id;     // feature id
    public String name;
    public String icon;

}
