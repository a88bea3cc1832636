/*
 * Holds a list of ScopeTemplate entries in a public field; unknown JSON properties are ignored
 * during deserialization.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnotix.shared.dto.ScopeTemplate;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateResponse implements Serializable {
	public ArrayList<ScopeTemplate> data;

}
