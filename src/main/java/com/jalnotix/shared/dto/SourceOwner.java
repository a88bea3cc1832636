package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The owner of media taken from another site, named as that site names its users.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SourceOwner implements Serializable {

    private static final long serialVersionUID = 2208443125410846915L;

    private String username;
    private String profile_picture;

    public String getUsername() { return username; }

    public String getProfile_picture() { return profile_picture; }
}
