package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Template for a user created scope, define layouts and others
 */

@JsonIgnoreProperties(ignoreUnknown=true)
public class ScopeTemplate implements Serializable {

    /**
     * Primitive fields default to 0 when a key is absent from JSON.
     */
    public long id;
    public int sequence;
    public String url;
    public String name;

}
