package com.telmerex.mobile.sdk.keystore;

import com.telmerex.mobile.sdk.card.CardChannel;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;

import java.security.KeyStore;
import java.security.SecureRandom;

/**
 * A key store seen as a card channel. The table keys of the SDK's storage live in slots by key id:
 * a store either keeps them in the database, where they are mixed with the store's masks
 * (isExportable false), or holds them itself and hands out a table secret for each (isExportable
 * true). A store that needs no table secret to rebuild a key is persistent (isPersistent true).
 */
public abstract class CardKeyStore implements CardChannel {
    private final SecureRandom random = new SecureRandom();
    protected ProtectionLevel protectionLevel = ProtectionLevel.UNKNOWN;
    private String name;

    protected void setName(String name) {
        this.name = name;
    }

    protected void reset() {
        this.protectionLevel = ProtectionLevel.UNKNOWN;
    }

    protected byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * HW_PROTECTION where the platform's Android key store is present, SW_PROTECTION elsewhere.
     */
    public ProtectionLevel getSupportedProtectionLevel() {
        try {
            KeyStore.getInstance(HardwareKeyStore.PROVIDER);
            return ProtectionLevel.HW_PROTECTION;
        } catch (Exception e) {
            return ProtectionLevel.SW_PROTECTION;
        }
    }

    public abstract void initialize(ProtectionLevel protectionLevel, KeyUsage usage) throws CardException;

    /**
     * Encrypts the transfer's data in place under the key stored for keyId.
     */
    public void encrypt(int keyId, ByteTransfer input) throws CardException {
        try {
            input.setData(cipherFor(keyId).encrypt(input.getData()));
        } catch (CryptoException e) {
            throw new CardException(e);
        }
    }

    /**
     * Decrypts in place; data that was not encrypted under the key for keyId is refused.
     */
    public void decrypt(int keyId, ByteTransfer input) throws CardException {
        try {
            input.setData(cipherFor(keyId).decrypt(input.getData()));
        } catch (CryptoException e) {
            throw new CardException(e);
        }
    }

    private CryptoHelper cipherFor(int keyId) throws CardException, CryptoException {
        CryptoHelper cipher = new CryptoHelper();
        cipher.init(new byte[0], getStoredKey(keyId));
        return cipher;
    }

    public abstract byte[] wrapKey(int keyId, byte[] publicKey, byte[] key) throws CardException;

    public abstract void importKey(int keyId, byte[] data, byte[] keyVer) throws CardException;

    public abstract byte[] generateRandom() throws CardException;

    public abstract void storeKey(int keyId, byte[] keyEnc, byte[] keyMac, byte[] data) throws CardException;

    protected abstract byte[] getStoredKey(int keyId) throws CardException;

    public abstract byte[] deriveKey(int keyId, byte[] enc) throws CardException;

    public abstract boolean isExportable();

    public abstract boolean isPersistent();

    @Override
    public byte[] transmit(byte[] apdu) throws CardException {
        throw new CardException(name + " takes no APDUs");
    }

    @Override
    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }
}
