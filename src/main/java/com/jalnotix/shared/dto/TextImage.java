/*
 * Jackson-mapped pairing of an image and a text block with an int sequence, inheriting BaseType's
 * members.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TextImage extends BaseType {
    
    private static final long serialVersionUID = 1L;
    public ImageSimpleInfo image;
    public TextInfo text;
    public int sequence;

}
