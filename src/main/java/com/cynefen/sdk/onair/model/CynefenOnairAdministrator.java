package com.cynefen.sdk.onair.model;

/**
 * The administrator an access token belongs to.
 */
public class CynefenOnairAdministrator {
    /**
     * Either field is null if the server omits it.
     */
    private String firstName;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }
}
