/*
 * Holds the claims of a token as plain mutable fields, with no parsing, validation or logic of its
 * own. Each getter returns its field as stored and each setter overwrites it. The fields use
 * snake_case names while the accessors use camelCase, so code that binds by field name sees
 * different names than code that binds through getters and setters.
 */
package com.cynefen.sdk.onair.model;

import java.util.ArrayList;

public class CynefenJWTToken {

    private String account_object_id; 
    private String user_id;
    private ArrayList<String> scope;
    private String cred;
    private String ati;
    /**
     * The issue time is kept as text and is never parsed, while exp is a number.
     */
    private String issued;
    /**
     * Primitive long, so an exp that was never set reads as 0 rather than null.
     */
    private long exp;
    private String service_token;
    private String jti;
    private String user_name;
    private ArrayList<String> authorities;
    private String client_id;
    /**
     * Primitive boolean, so this reads false until setWhiteListed(true) is called.
     */
    private boolean white_listed;

    public String getCred() {
        return this.cred;
    }

    public void setCred(String cred) {
        this.cred = cred;
    }

    public String getUserName() {
        return this.user_name;
    }

    public void setUserName(String userName) {
        this.user_name = userName;
    }

    /**
     * Returns the list object held in the field, not a copy, so a caller that adds or removes
     * entries changes this token's authorities as well.
     */
    public ArrayList<String> getAuthorities() {
        return this.authorities;
    }

    public void setAuthorities(ArrayList<String> authorities) {
        this.authorities = authorities;
    }

    public String getClientId() {
        return this.client_id;
    }

    public void setClientId(String clientId) {
        this.client_id = clientId;
    }

    public String getAccountObjectId() {
        return this.account_object_id;
    }

    public void setAccountObjectId(String accountObjectId) {
        this.account_object_id = accountObjectId;
    }

    public String getUserId() {
        return this.user_id;
    }

    public void setUserId(String userId) {
        this.user_id = userId;
    }

    public ArrayList<String> getScope() {
        return this.scope;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * through getScope.
     */
    public void setScope(ArrayList<String> scope) {
        this.scope = scope;
    }

    public String getAti() {
        return this.ati;
    }

    public void setAti(String ati) {
        this.ati = ati;
    }

    public String getIssued() {
        return this.issued;
    }

    public void setIssued(String issued){
        this.issued = issued;
    }

    public long getExp() {
        return this.exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public String getServiceToken() {
        return this.service_token;
    }

    public void setServiceToken(String serviceToken) {
        this.service_token = serviceToken;
    }

    public String getJti() {
        return this.jti;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public boolean isWhiteListed() {
        return this.white_listed;
    }

    public void setWhiteListed(boolean whiteListed) {
        this.white_listed = whiteListed;
    }
}
