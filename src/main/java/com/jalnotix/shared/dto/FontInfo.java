/*
 * Font attributes kept as plain strings in public fields: color, style, family, weight and size.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class FontInfo implements Serializable {

    public String color;       
    public String style;
    public String family;
    public String weight;
    public String size;
    
}
