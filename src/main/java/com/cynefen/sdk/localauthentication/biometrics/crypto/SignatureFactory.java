/*
 * Specializes the alias-based factory to produce java.security Signature objects.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import java.security.Signature;

public interface SignatureFactory extends Factory<Signature> {
}
