package com.cynefen.sdk.onair.model;

/**
 * The On-Air access and refresh tokens of a pass. Either may be null.
 */
public class CynefenTokens {
    private final String accessToken;
    private final String refreshToken;

    /**
     * Stores both values as given, null included; nothing is validated here.
     */
    public CynefenTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
