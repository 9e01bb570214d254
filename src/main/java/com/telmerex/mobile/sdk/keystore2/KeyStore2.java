package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;

import java.security.SecureRandom;

/**
 * A key store of the plugin seen as a secure channel; the table keys of the plugin database live
 * in its records by key id. Channel calls and the key store operations they run: selectFile -
 * init; readResponse, getSessionKey - generateRandom (a table IV, a table key); computeMac -
 * translateKey; writeEncrypted - importKey (4 arguments); readRecord - decryptKey; authenticate -
 * importKey (3 arguments); writeRecord - encrypt; updateRecord - decrypt; isSecure -
 * isHardwareBacked (the store holds the keys and hands out table secrets); isOpen - isSupported
 * (no table secret is needed to rebuild a key).
 */
public abstract class KeyStore2 implements SecureChannel {
    private final SecureRandom random = new SecureRandom();
    protected ProtectionLevel protectionLevel = ProtectionLevel.UNKNOWN;
    private String name;

    protected void setName(String name) {
        this.name = name;
    }

    protected void reset() {
        this.protectionLevel = ProtectionLevel.UNKNOWN;
    }

    protected byte[] generateRandom(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public abstract void encrypt(int id, ByteTransfer inout) throws ChannelException;

    public abstract void decrypt(int id, ByteTransfer inout) throws ChannelException;

    public abstract byte[] decryptKey(int id, byte[] encryptedKey) throws ChannelException;

    public abstract byte[] generateRandom() throws ChannelException;

    public abstract void init(ProtectionLevel protectionLevel, KeyUsage keyUsage) throws ChannelException;

    public abstract byte[] translateKey(int id, byte[] deliveredKey, byte[] encryptedKey) throws ChannelException;

    protected abstract byte[] readKey(int id) throws ChannelException;

    public abstract void importKey(int id, byte[] deliveredKey, byte[] encryptedKey, byte[] identifier) throws ChannelException;

    public abstract void importKey(int id, byte[] deliveredKey, byte[] encryptedKey) throws ChannelException;

    public abstract boolean isSupported();

    public abstract boolean isHardwareBacked();

    @Override
    public byte[] transceive(byte[] source) throws ChannelException {
        throw new ChannelException(name + " takes no commands");
    }

    @Override
    public void authenticate(int keyNumber, byte[] controlKey, byte[] targetModule) throws ChannelException {
        importKey(keyNumber, controlKey, targetModule);
    }

    @Override
    public byte[] getSessionKey() throws ChannelException {
        return generateRandom();
    }

    @Override
    public boolean isOpen() {
        return isSupported();
    }

    @Override
    public boolean isSecure() {
        return isHardwareBacked();
    }

    @Override
    public void selectFile(ProtectionLevel fileState, KeyUsage keyType) throws ChannelException {
        init(fileState, keyType);
    }

    @Override
    public byte[] readRecord(int record, byte[] sessionKey) throws ChannelException {
        return decryptKey(record, sessionKey);
    }

    @Override
    public void updateRecord(int record, ByteTransfer data) throws ChannelException {
        decrypt(record, data);
    }

    @Override
    public void writeRecord(int record, ByteTransfer data) throws ChannelException {
        encrypt(record, data);
    }

    @Override
    public byte[] computeMac(int type, byte[] data, byte[] sessionKey) throws ChannelException {
        return translateKey(type, data, sessionKey);
    }

    @Override
    public void writeEncrypted(int type, byte[] data, byte[] iv, byte[] key) throws ChannelException {
        importKey(type, data, iv, key);
    }

    @Override
    public byte[] readResponse() throws ChannelException {
        return generateRandom();
    }
}
