package com.cynefen.sdk.localauthentication.biometrics.crypto;

/**
 * Encrypts or Decrypts provided value.
 */
interface Crypter<T> {
    /**
     * Encrypt a string with default handle logic.
     *
     * @param handle instance of crypto free crypter.
     * @param value  value to encrypt.
     * @return encrypted value.
     */
    String encrypt(T handle, String value);

    /**
     * Decrypt a string using default handle logic.
     *
     * @param handle instance of crypto free crypter.
     * @param value  value to decrypt.
     * @return decrypted value.
     */
    String decrypt(T handle, String value);
}
