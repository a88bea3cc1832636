/*
 * Plain mutable holder whose fields start as 0 or null and are set one at a time. Getters exist
 * only for the country code and the formatted address.
 */
package com.jalnotix.android.object;

/**
 * An address resolved by LocationUtil from coordinates or text.
 */
public class ScopeAddress {

    /**
     * Both coordinates stay 0 until their setters run.
     */
    private double lat;
    private double lng;
    private String countryCode;
    private String countryName;
    /**
     * Each address level is kept in a long form and a short form, as separate fields. Setting one
     * does not fill in the other.
     */
    private String administrativeAreaLongName;
    private String administrativeAreaShortName;
    private String localityLongName;
    private String localityShortName;
    private String sublocalityLongName;
    private String sublocalityShortName;
    /**
     * formattedAddress is independent of the parts. Setting a part does not rebuild it, and
     * setting it does not fill in the parts.
     */
    private String formattedAddress;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setAdministrativeAreaLongName(String administrativeAreaLongName) {
        this.administrativeAreaLongName = administrativeAreaLongName;
    }

    public void setAdministrativeAreaShortName(String administrativeAreaShortName) {
        this.administrativeAreaShortName = administrativeAreaShortName;
    }

    public void setLocalityLongName(String localityLongName) {
        this.localityLongName = localityLongName;
    }

    public void setLocalityShortName(String localityShortName) {
        this.localityShortName = localityShortName;
    }

    public void setSublocalityLongName(String sublocalityLongName) {
        this.sublocalityLongName = sublocalityLongName;
    }

    public void setSublocalityShortName(String sublocalityShortName) {
        this.sublocalityShortName = sublocalityShortName;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
