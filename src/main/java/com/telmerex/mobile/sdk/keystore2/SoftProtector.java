/*
 * Adapts a CardChannel key store to the SecureChannel interface. Each method passes its arguments
 * unchanged to the method of the same name on the held store and returns that store's result. Any
 * CardException from the store is rethrown as a ChannelException built from it. The store is
 * chosen once, in a constructor, and is never replaced. The public constructor uses KeyStoreSc23,
 * and the package constructor lets a subclass such as SecureProtector supply another store.
 */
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
 * of the same name.
 */
public class SoftProtector implements SecureChannel {
    /**
     * Every forwarded call goes to this store, so the protector behaves exactly as the store
     * chosen at construction does.
     */
    private final CardChannel keys;

    public SoftProtector() {
        this(new KeyStoreSc23());
    }

    /**
     * Package-private so that subclasses in this package choose the backing store; SecureProtector
     * passes a HardwareKeyStore here.
     */
    SoftProtector(CardChannel keys) {
        this.keys = keys;
    }

    /**
     * Raw commands also go straight to the store's transmit. ChannelKeyStore, by contrast, refuses
     * every command.
     */
    @Override
    public byte[] transceive(byte[] source) throws ChannelException {
        try {
            return keys.transmit(source);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void importKey(int keyId, byte[] secret, byte[] iv) throws ChannelException {
        try {
            keys.importKey(keyId, secret, iv);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] generateRandom() throws ChannelException {
        try {
            return keys.generateRandom();
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    /**
     * There is no try block here or in isExportable, because the store's isPersistent and
     * isExportable declare no checked CardException.
     */
    @Override
    public boolean isPersistent() {
        return keys.isPersistent();
    }

    @Override
    public boolean isExportable() {
        return keys.isExportable();
    }

    @Override
    public void initialize(ProtectionLevel level, KeyUsage usage) throws ChannelException {
        try {
            keys.initialize(level, usage);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] deriveKey(int keyId, byte[] iv) throws ChannelException {
        try {
            return keys.deriveKey(keyId, iv);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void decrypt(int keyId, ByteTransfer data) throws ChannelException {
        try {
            keys.decrypt(keyId, data);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void encrypt(int keyId, ByteTransfer data) throws ChannelException {
        try {
            keys.encrypt(keyId, data);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public byte[] wrapKey(int keyId, byte[] iv, byte[] key) throws ChannelException {
        try {
            return keys.wrapKey(keyId, iv, key);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }

    @Override
    public void storeKey(int keyId, byte[] secret, byte[] iv, byte[] key) throws ChannelException {
        try {
            keys.storeKey(keyId, secret, iv, key);
        } catch (CardException e) {
            throw new ChannelException(e);
        }
    }
}
