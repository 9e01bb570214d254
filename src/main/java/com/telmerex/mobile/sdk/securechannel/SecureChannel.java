package com.telmerex.mobile.sdk.securechannel;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;

/**
 * SecureChannel Interface
 */
public interface SecureChannel {

    /**
     * executes a raw data transfer
     *
     * @param source raw command input
     * @return response payload
     */
    byte[] transceive(byte[] source) throws ChannelException;

    /**
     * loads a key that the store holds itself
     *
     * @param keyId key id of the table
     * @param secret table secret handed out when the key was made
     * @param iv the table's IV
     */
    void importKey(int keyId, byte[] secret, byte[] iv) throws ChannelException;

    /**
     * makes random bytes: a table IV or a table key
     *
     * @return random bytes
     */
    byte[] generateRandom() throws ChannelException;

    /**
     * retrieves whether a key is rebuilt without a table secret
     *
     * @return true if no table secret is needed
     */
    boolean isPersistent();

    /**
     * retrieves whether the store holds the table keys itself
     *
     * @return true if the keys are not kept in the database
     */
    boolean isExportable();

    /**
     * sets the store up for a protection level
     *
     * @param level targetted protection level
     * @param usage the key usage of the store
     */
    void initialize(ProtectionLevel level, KeyUsage usage) throws ChannelException;

    /**
     * derives the table secret of a key the store holds itself
     *
     * @param keyId key id of the table
     * @param iv the table's IV
     * @return table secret
     */
    byte[] deriveKey(int keyId, byte[] iv) throws ChannelException;

    /**
     * decrypts data in place under the key of a table
     *
     * @param keyId key id of the table
     * @param data relevant payload
     */
    void decrypt(int keyId, ByteTransfer data) throws ChannelException;

    /**
     * encrypts data in place under the key of a table
     *
     * @param keyId key id of the table
     * @param data relevant payload
     */
    void encrypt(int keyId, ByteTransfer data) throws ChannelException;


    /**
     * wraps a table key into its table secret
     *
     * @param keyId key id of the table
     * @param iv the table's IV
     * @param key the table key
     * @return table secret
     */
    byte[] wrapKey(int keyId, byte[] iv, byte[] key) throws ChannelException;

    /**
     * stores a table key that is kept in the database
     *
     * @param keyId key id of the table
     * @param secret table secret
     * @param iv the table's IV
     * @param key the table key
     */
    void storeKey(int keyId, byte[] secret, byte[] iv, byte[] key) throws ChannelException;
}
