package com.cynefen.sdk.localauthentication.biometrics.crypto;

/**
 * Allows to create crypto objects of type T.
 */
interface Factory<T> {

    /**
     * Creates type T crypto object for encryption.
     *
     * @param alias     alias of stored key.
     * @return instance of crypto free crypter.
     */
    T createEncryptionCrypter(String alias);

    /**
     * Creates type T crypto object fo decryption.
     *
     * @param alias     alias of stored key.
     * @return instance of crypto free crypter.
     */
    T createDecryptionCrypter(String alias);
}
