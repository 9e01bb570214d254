/*
 * Pairs a user id, fixed at construction, with a tokens object that setTokens can replace later;
 * neither value is checked for null.
 */
package com.cynefen.sdk.onair.model;

public class CynefenOnairPassCredentials {
    private final String userId;
    private CynefenTokens tokens;

    public CynefenOnairPassCredentials(String userId, CynefenTokens tokens) {
        this.userId = userId;
        this.tokens = tokens;
    }

    public String getUserId() {
        return userId;
    }

    public CynefenTokens getTokens() {
        return tokens;
    }

    public void setTokens(CynefenTokens tokens) {
        this.tokens = tokens;
    }
}
