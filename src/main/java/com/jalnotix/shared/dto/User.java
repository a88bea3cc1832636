/*
 * Jackson DTO for a full user account, extending UserItem with a login name, contact data,
 * settings and counters. It also exposes the inherited public signature and followed fields
 * through accessors.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class User extends UserItem {

    private static final long serialVersionUID = -2811585713651742216L;

    private String username;
    private String email;
    /**
     * phone and stats have getters only, so they are set only when Jackson reads them; settings
     * can also be replaced through its setter.
     */
    private Phone phone;
    private Settings settings;
    private Counts stats;

    /**
     * Score of today's sign-in; above 0 once the user has signed in today.
     */
    public int todaySignScore;

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getEmail() { return email; }

    public Phone getPhone() { return phone; }

    public String getSignature() { return signature; }

    public void setSignature(String signature) { this.signature = signature; }

    public Settings getSettings() { return settings; }

    public void setSettings(Settings settings) { this.settings = settings; }

    public Counts getStats() { return stats; }

    public boolean isFollowed() { return followed; }

    public void setFollowed(boolean followed) { this.followed = followed; }
}
