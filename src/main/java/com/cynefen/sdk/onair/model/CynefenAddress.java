package com.cynefen.sdk.onair.model;

/**
 * The postal address of a site.
 */
public class CynefenAddress {
    private String streetAddress;
    private String city;
    private String postalCode;
    private String country;

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }
}
