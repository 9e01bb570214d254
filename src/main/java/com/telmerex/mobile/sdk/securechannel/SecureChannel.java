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
     * authenticates against a target module
     *
     * @param keyNumber key number of the controlling key
     * @param controlKey real key information
     * @param targetModule targetModule
     */
    void authenticate(int keyNumber, byte[] controlKey, byte[] targetModule) throws ChannelException;

    /**
     * reads the session key of the channel
     *
     * @return session key
     */
    byte[] getSessionKey() throws ChannelException;

    /**
     * retrieves the state information of the channel
     *
     * @return true if the channel is open
     */
    boolean isOpen();

    /**
     * retrieves the state of the channel
     *
     * @return true if the channel is secure
     */
    boolean isSecure();

    /**
     * selects a file
     *
     * @param fileState targetted file state
     * @param keyType the key type of the selection
     */
    void selectFile(ProtectionLevel fileState, KeyUsage keyType) throws ChannelException;

    /**
     * reads data from a file record
     *
     * @param record record to read
     * @param sessionKey session key
     * @return data comming from the record
     */
    byte[] readRecord(int record, byte[] sessionKey) throws ChannelException;

    /**
     * updates data on the file record
     *
     * @param record record to update
     * @param data relevant payload
     */
    void updateRecord(int record, ByteTransfer data) throws ChannelException;

    /**
     * writes data to a file record
     *
     * @param record record to write to
     * @param data relevant payload
     */
    void writeRecord(int record, ByteTransfer data) throws ChannelException;


    /**
     * computes a mac over the payload
     *
     * @param type operation type
     * @param data relevant payload
     * @param sessionKey key for the operation
     * @return computed data
     */
    byte[] computeMac(int type, byte[] data, byte[] sessionKey) throws ChannelException;

    /**
     * writes encrypted data
     *
     * @param type operation type
     * @param data relevant payload
     * @param iv input iv
     * @param key key for the cipher operation
     */
    void writeEncrypted(int type, byte[] data, byte[] iv, byte[] key) throws ChannelException;


    /**
     * reads the response data from the receiver
     *
     * @return response data
     */
    byte[] readResponse() throws ChannelException;
}
