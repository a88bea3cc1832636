/*
 * Jackson-mapped text block: content, a link URL with its description, an alignment string and a
 * FontInfo.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TextInfo implements Serializable {
    public String text;
    public String url;
    public String urlDescription;
    public String textAlignment;
    public FontInfo font;

}
