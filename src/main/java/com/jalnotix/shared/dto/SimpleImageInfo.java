/*
 * Jackson-mapped image reference: a URL string plus int height and width, which stay 0 when
 * absent.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SimpleImageInfo implements Serializable {
    public String tImgUrl;
    public int tHeight;
    public int tWidth;
}
