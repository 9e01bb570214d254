/*
 * Specializes the alias-based factory to produce javax.crypto Mac objects.
 */
package com.cynefen.sdk.localauthentication.biometrics.crypto;

import javax.crypto.Mac;

public interface MacFactory extends Factory<Mac> {
}
