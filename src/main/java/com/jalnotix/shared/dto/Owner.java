/*
 * Identifies a content owner by string id, with name and avatar used in responses.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Owner implements Serializable {

  private static final long serialVersionUID = 1410063602904250646L;

  public String id;
  // [BEGIN] response
  public String name;
  public String avatar;
  // [END]

}
