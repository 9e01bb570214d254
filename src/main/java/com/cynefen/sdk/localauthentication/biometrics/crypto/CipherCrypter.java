/*
 * Specializes the string encrypt/decrypt contract to javax.crypto Cipher handles.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import javax.crypto.Cipher;

public interface CipherCrypter extends Crypter<Cipher> {
}
