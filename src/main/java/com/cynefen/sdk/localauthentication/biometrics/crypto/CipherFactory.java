/*
 * Specializes the alias-based factory to produce javax.crypto Cipher objects.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import javax.crypto.Cipher;

public interface CipherFactory extends Factory<Cipher> {
}
