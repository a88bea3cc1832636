package com.jalnotix.client.dto;

import java.io.Serializable;

/**
 * Shows (curated) or hides a media item submitted to a scope.
 */
public class CurateRequest implements Serializable
{
	private static final long serialVersionUID = -2016797766263620853L;

	private Long id;
	private boolean curated;

	public Long getId() { return id; }

	public void setId(Long id) { this.id = id; }

	public boolean isCurated() { return curated; }

	public void setCurated(boolean curated) { this.curated = curated; }
}
