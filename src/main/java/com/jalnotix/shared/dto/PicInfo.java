/*
 * Thumbnail reference: an image URL with integer width and height, as public fields.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PicInfo implements Serializable {

  public String tImgUrl;
  public int tWidth;
  public int tHeight;

}
