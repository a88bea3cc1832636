/*
 * Serializable request body carrying one guest identifier string through a plain getter and
 * setter; the field is null until set.
 */
package com.jalnotix.shared.request;

import java.io.Serializable;

public class GuestSignupRequest implements Serializable{

	private static final long serialVersionUID = -4465312099105891850L;

	private String guestid;

	public String getGuestid() {
		return guestid;
	}

	public void setGuestid(String guestid) {
		this.guestid = guestid;
	}
	
	
}
