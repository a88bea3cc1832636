/*
 * Serializable sign-up request with an e-mail, a name and a password; the values are stored as
 * given, with no format or emptiness check here.
 */
package com.jalnotix.shared.request;

import java.io.Serializable;

public class SignupRequest implements Serializable {

	private static final long serialVersionUID = -6867410315623960283L;

	private String email;
	private String name;
	private String password;

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }
}
