/*
 * Specializes the string encrypt/decrypt contract to javax.crypto Mac handles.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import javax.crypto.Mac;

public interface MacCrypter extends Crypter<Mac> {
}
