/*
 * Carries a public and a private token string as public fields; unknown JSON properties are
 * ignored.
 */
package com.jalnotix.shared.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QiNiuResponse implements Serializable{
	public String qiniuPublicToken;
	public String qiniuPrivateToken;
}
