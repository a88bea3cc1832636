/*
 * Serializable Jackson DTO for a point and its address. validate must be called explicitly,
 * because neither the setters nor deserialization check the range.
 */
package com.jalnotix.shared.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Location implements Serializable {

    private static final long serialVersionUID = -5468702297457012818L;

    private double latitude;
    private double longitude;
    private String address;

    /**
     * Throws IllegalArgumentException when latitude is outside -90..90 or longitude outside
     * -180..180.
     */
    public void validate() {
        // The bounds are inclusive: 90, 180 passes, while 90.5, 0 throws with the message "invalid
        // location 90.5,0.0".
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
            throw new IllegalArgumentException(String.format("invalid location %s,%s", latitude, longitude));
    }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }
}
