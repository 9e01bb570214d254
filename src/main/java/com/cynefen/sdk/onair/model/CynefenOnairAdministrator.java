package com.cynefen.sdk.onair.model;

/**
 * The administrator an access token belongs to.
 */
public class CynefenOnairAdministrator {
    private String id;
    private String firstName;
    private String lastName;
    private String email;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
