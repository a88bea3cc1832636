package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Sent as an empty JSON object; the annotation lets Jackson write a bean without properties.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserListRequest implements Serializable {

    private static final long serialVersionUID = -1586290457937611215L;
}
