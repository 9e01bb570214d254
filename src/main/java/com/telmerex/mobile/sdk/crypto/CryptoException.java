package com.telmerex.mobile.sdk.crypto;

/**
 * A cipher that cannot be set up, or data that does not decrypt (wrong key or altered data).
 */
public class CryptoException extends Exception {

    /**
     * The cause tells a cipher that cannot be set up apart from data that does not decrypt.
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
