package com.cynefen.sdk.onair;

import com.cynefen.sdk.model.CynefenError;

/**
 * Each factory returns a new CynefenError for an On-Air failure. The On-Air client's own codes run
 * from -3001 (transport failure) to -3010; the invalid-pass error is the server's own answer
 * (HTTP 404 with its JSON body), so a server response can be compared to it by equality.
 */
public class CynefenOnairErrors {

    public static CynefenError getOnAirAuthenticationMissingData() {
        return new CynefenError("Authentication data is missing", -3002);
    }

    public static CynefenError getOnAirRedeemPassMissingPass() {
        return new CynefenError("The server returned no pass", -3004);
    }

    public static CynefenError getOnAirSiteRetrievalMissingSites() {
        return new CynefenError("The server returned no sites", -3005);
    }

    public static CynefenError getOnAirSiteAccessPointsRetrievalMissingSite() {
        return new CynefenError("The server returned no site access points", -3007);
    }

    public static CynefenError getOnAirInvalidPass() {
        // The message is the server's JSON body verbatim, so equality holds only for exactly this
        // text with code 404.
        return new CynefenError("{\"message\":\"Invalid pass\"}", 404);
    }
}
