/*
 * Specializes the string encrypt/decrypt contract to java.security Signature handles.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import java.security.Signature;

public interface SignatureCrypter extends Crypter<Signature> {
}
