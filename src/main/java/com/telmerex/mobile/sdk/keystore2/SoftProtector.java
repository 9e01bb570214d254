package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.card.CardChannel;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.keystore.KeyStoreSc23;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;

/**
 * The plugin's channel for the no-protection and software-protection levels: the core's key store
 * for those levels (KeyStoreSc23) with the plugin's keys. Each channel call is the key store call
 * of the same role (see keystore.KeyStore2 and keystore2.KeyStore2).
 */
public class SoftProtector implements SecureChannel {
    private final CardChannel keys;

    public SoftProtector() {
        this(new KeyStoreSc23());
    }

    SoftProtector(CardChannel keys) {
        this.keys = keys;
    }

    @Override
    public byte[] transceive(byte[] source) throws ChannelException {
        try {
            return keys.transmit(source);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void authenticate(int keyNumber, byte[] controlKey, byte[] targetModule) throws ChannelException {
        try {
            keys.importKey(keyNumber, controlKey, targetModule);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] getSessionKey() throws ChannelException {
        try {
            return keys.generateRandom();
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public boolean isOpen() {
        return keys.isPersistent();
    }

    @Override
    public boolean isSecure() {
        return keys.isExportable();
    }

    @Override
    public void selectFile(ProtectionLevel fileState, KeyUsage keyType) throws ChannelException {
        try {
            keys.initialize(fileState, keyType);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] readRecord(int record, byte[] sessionKey) throws ChannelException {
        try {
            return keys.deriveKey(record, sessionKey);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void updateRecord(int record, ByteTransfer data) throws ChannelException {
        try {
            keys.decrypt(record, data);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void writeRecord(int record, ByteTransfer data) throws ChannelException {
        try {
            keys.encrypt(record, data);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] computeMac(int type, byte[] data, byte[] sessionKey) throws ChannelException {
        try {
            return keys.wrapKey(type, data, sessionKey);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void writeEncrypted(int type, byte[] data, byte[] iv, byte[] key) throws ChannelException {
        try {
            keys.storeKey(type, data, iv, key);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] readResponse() throws ChannelException {
        try {
            return keys.generateRandom();
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }
}
