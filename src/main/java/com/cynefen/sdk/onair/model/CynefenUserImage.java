/*
 * Holds three strings that describe a user image: an id, a URI and a content type. Each has a
 * plain getter and setter, none is checked, and all three start null.
 */
package com.cynefen.sdk.onair.model;

public class CynefenUserImage {
    private String id;
    private String userImageUri;
    private String contentType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserImageUri() {
        return userImageUri;
    }

    public void setUserImageUri(String userImageUri) {
        this.userImageUri = userImageUri;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
