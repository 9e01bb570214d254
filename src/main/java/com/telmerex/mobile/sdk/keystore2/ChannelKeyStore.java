package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;

import java.security.SecureRandom;

/**
 * A key store of the plugin seen as a secure channel; the table keys of the plugin database live
 * in its records by key id. A store either keeps them in the database (isExportable false) or
 * holds them itself and hands out a table secret for each (isExportable true); a store that needs
 * no table secret to rebuild a key is persistent (isPersistent true).
 */
public abstract class ChannelKeyStore implements SecureChannel {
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

    public abstract byte[] deriveKey(int id, byte[] encryptedKey) throws ChannelException;

    public abstract byte[] generateRandom() throws ChannelException;

    public abstract void initialize(ProtectionLevel protectionLevel, KeyUsage keyUsage) throws ChannelException;

    public abstract byte[] wrapKey(int id, byte[] deliveredKey, byte[] encryptedKey) throws ChannelException;

    protected abstract byte[] readKey(int id) throws ChannelException;

    public abstract void storeKey(int id, byte[] deliveredKey, byte[] encryptedKey, byte[] identifier) throws ChannelException;

    public abstract void importKey(int id, byte[] deliveredKey, byte[] encryptedKey) throws ChannelException;

    public abstract boolean isPersistent();

    public abstract boolean isExportable();

    @Override
    public byte[] transceive(byte[] source) throws ChannelException {
        throw new ChannelException(name + " takes no commands");
    }
}
