/*
 * Serializable request holding the account name with the new and old passwords. The class only
 * stores the values and does not check that they differ or are non-empty.
 */
package com.jalnotix.shared.request;

import java.io.Serializable;

/**
 * username is the e-mail address or "(country)number" of a phone user.
 */
public class ChagePasswordRequest implements Serializable {

	private static final long serialVersionUID = -3545436617046839457L;

	private String username;
	private String password;
	private String oldPassword;

	public String getUsername() { return username; }

	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }

	public String getOldPassword() { return oldPassword; }

	public void setOldPassword(String oldPassword) { this.oldPassword = oldPassword; }
}
