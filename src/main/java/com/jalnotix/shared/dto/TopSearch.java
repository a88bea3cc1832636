/*
 * Jackson-mapped result holder with one string list per category; each JSON property must use the
 * same uppercase name, and any category absent from the input stays null.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TopSearch implements Serializable {

    public ArrayList<String> USER;
    public ArrayList<String> PEOPLE;
    public ArrayList<String> GROUP;
    public ArrayList<String> TOPIC;
    public ArrayList<String> SCOPE;
    public ArrayList<String> IMAGE;
    
    
}
