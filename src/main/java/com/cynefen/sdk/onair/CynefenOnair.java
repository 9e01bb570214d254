package com.cynefen.sdk.onair;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * On-Air helpers.
 */
public class CynefenOnair {

    /**
     * Returns the JSON payload (the second, base64url-encoded part) of a JWT. The signature is not
     * checked. A token without a payload part throws.
     */
    public static String decodeJWTToken(String jwtToken) {
        String payload = jwtToken.split("\\.")[1];
        // URL_SAFE with NO_PADDING matches base64url as JWTs use it, without '=' padding.
        byte[] decoded = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new String(decoded, StandardCharsets.UTF_8);
    }
}
