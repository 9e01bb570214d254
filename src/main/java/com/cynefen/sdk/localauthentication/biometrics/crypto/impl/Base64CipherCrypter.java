/*
 * Runs a string through a caller-supplied Cipher in one doFinal call and carries the ciphertext as
 * single-line Base64 text. Any failure returns null instead of throwing.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto.impl;

import android.util.Base64;

import com.cynefen.sdk.localauthentication.biometrics.crypto.CipherCrypter;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

public class Base64CipherCrypter implements CipherCrypter {
    @Override
    public String encrypt(Cipher cipher, String value) {
        try {
            // The cipher must already be initialized for encryption, or doFinal throws and null
            // comes back.
            return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String decrypt(Cipher cipher, String value) {
        try {
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            return new String(cipher.doFinal(decoded));
        } catch (Exception e) {
            return null;
        }
    }
}
