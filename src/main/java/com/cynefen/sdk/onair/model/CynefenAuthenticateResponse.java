/*
 * Gson fills both fields from the snake_case JSON keys; a key missing from the answer leaves its
 * field, and so its getter, null.
 */
package com.cynefen.sdk.onair.model;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token endpoint's answer.
 */
public class CynefenAuthenticateResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
