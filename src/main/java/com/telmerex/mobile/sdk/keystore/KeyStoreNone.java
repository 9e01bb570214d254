/*
 * Keeps software-only symmetric keys for the NONE protection level, one CryptoHelper per key id.
 * initialize must run first: it fixes the usage and creates the key map. storeKey then XORs the
 * supplied 16-byte block with a per-id mask, builds a CryptoHelper from keyMac and that block, and
 * files it under the id. encrypt and decrypt look the helper up by id and replace the
 * ByteTransfer's data with the result. Wrapping, importing, reading back and deriving keys are
 * refused with a CardException.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;
import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;

public class KeyStoreNone extends CardKeyStore {
    private KeyUsage usage;
    /**
     * Null until initialize creates it with room for 10 entries, so encrypt or decrypt before that
     * fail with a CardException wrapping the NullPointerException.
     */
    private SparseArray<CryptoHelper> keys;

    public KeyStoreNone() {
        this.setName("KeyStoreSc1");
    }

    @Override
    public void initialize(ProtectionLevel protectionLevel,
                           KeyUsage usage) throws CardException {
        // Base state is reset before the level is checked, so a rejected call still clears it. A
        // successful call also replaces the key map, dropping every key stored earlier.
        super.reset();
        if (protectionLevel != ProtectionLevel.NONE) {
            throw new CardException("Only SC None is supported");
        }
        this.protectionLevel = protectionLevel;
        try {
            this.usage = usage;
            this.keys = new SparseArray<>(10);
        } catch (Exception e) {
            throw new CardException(e);
        }
    }

    @Override
    public void decrypt(int keyId,
                        ByteTransfer input)
            throws CardException {
        try {
            // An id with no stored helper gives null here; the resulting NullPointerException is
            // caught below and rethrown as a CardException.
            CryptoHelper crypto = this.keys.get(keyId);
            input.setData(crypto.decrypt(input.getData()));
        } catch (Exception e) {
            throw new CardException(e);
        }
    }

    @Override
    public void encrypt(int keyId, ByteTransfer input)
            throws CardException {
        try {
            CryptoHelper crypto = this.keys.get(keyId);
            input.setData(crypto.encrypt(input.getData()));
        } catch (Exception e) {
            throw new CardException(e);
        }
    }

    @Override
    public byte[] wrapKey(int keyId, byte[] publicKey,
                          byte[] key) throws CardException {
        throw new CardException("Not Implemented in SC None");
    }

    @Override
    public void importKey(int keyId, byte[] data,
                          byte[] keyVer) throws CardException {
        throw new CardException("Not Implemented in SC None");
    }

    @Override
    public byte[] generateRandom() throws CardException {
        // Returns 16 random bytes from the base class, the same length the mask step in storeKey
        // requires of data.
        return this.randomBytes(16);
    }

    @Override
    public void storeKey(int keyId, byte[] keyEnc,
                         byte[] keyMac, byte[] data)
            throws CardException {
        try {
            byte[] keySpecific;
            CryptoHelper cipher;
            // CORE accepts ids 1 to 7 and masks with mixBlockA, and READER_PLUGIN accepts ids 10
            // and 11 and masks with mixBlockB; any other id or usage throws. For example, usage
            // CORE with keyId 4 selects KeyMasksNone.CORE_4. Every CardException thrown here is
            // caught below and wrapped in a new one.
            if (this.usage == KeyUsage.CORE) {
                switch (keyId) {
                    case 1:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_1);
                        break;
                    case 2:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_2);
                        break;
                    case 3:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_3);
                        break;
                    case 4:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_4);
                        break;
                    case 5:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_5);
                        break;
                    case 6:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_6);
                        break;
                    case 7:
                        keySpecific = this.mixBlockA(data, KeyMasksNone.CORE_7);
                        break;
                    default:
                        throw new CardException("Unknown ID");
                }
            } else {
                if (this.usage != KeyUsage.READER_PLUGIN) {
                    throw new CardException("Unknown Keystore Usage");
                }
                switch (keyId) {
                    case 10:
                        keySpecific = this.mixBlockB(data, KeyMasksNone.READER_PLUGIN_10);
                        break;
                    case 11:
                        keySpecific = this.mixBlockB(data, KeyMasksNone.READER_PLUGIN_11);
                        break;
                    default:
                        throw new CardException("Unknown ID");
                }
            }
            // keyMac and the masked block become the helper's keys. SparseArray.append falls back
            // to replacing when the id is already present, so storing an id twice keeps only the
            // newer helper.
            cipher = new CryptoHelper();
            cipher.setKeys(keyMac, keySpecific);
            this.keys.append(keyId, cipher);
        } catch (Exception e) {
            throw new CardException(e);
        }
    }

    @Override
    protected byte[] getStoredKey(int keyId)
            throws CardException {
        throw new CardException("Not Implemented in SC None");
    }

    @Override
    public byte[] deriveKey(int keyId, byte[] enc)
            throws CardException {
        throw new CardException("Not Implemented in SC None");
    }

    @Override
    public boolean isExportable() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    // XORs the 16-byte data block in place with selected mask bytes.
    private byte[] mixBlockA(byte[] data, byte[] key) {
        // Returns an empty array unless data and the mask are both exactly 16 bytes. Otherwise
        // data itself is modified and returned, so the caller's array holds the masked block
        // afterwards. Bytes 5, 6, 7 and 12 pass through unchanged, while bytes 0, 2, 3 and 8 are
        // XORed with two mask bytes. Example: data[1] = 0x0F with key[1] = 0x03 becomes 0x0C.
        if (data.length != key.length) {
            return new byte[0];
        }
        if (data.length != 16) {
            return new byte[0];
        }
        data[0] = (byte) (data[0] ^ key[7] ^ key[0]);
        data[1] = (byte) (data[1] ^ key[1]);
        data[2] = (byte) (data[2] ^ key[6] ^ key[15]);
        data[3] = (byte) (data[3] ^ key[3] ^ key[14]);
        data[4] = (byte) (data[4] ^ key[5]);
        data[8] = (byte) (data[8] ^ key[12] ^ key[8]);
        data[9] = (byte) (data[9] ^ key[9]);
        data[10] = (byte) (data[10] ^ key[10]);
        data[11] = (byte) (data[11] ^ key[11]);
        data[13] = (byte) (data[13] ^ key[13]);
        data[14] = (byte) (data[14] ^ key[4]);
        data[15] = (byte) (data[15] ^ key[2]);
        return data;
    }

    // XORs the 16-byte data block in place with selected mask bytes.
    private byte[] mixBlockB(byte[] data, byte[] key) {
        // Same length rules and in-place update as mixBlockA, but with a different position map.
        // Bytes 0, 1, 3, 5, 8 and 12 are left as they are, and bytes 4, 9, 10 and 14 each take two
        // mask bytes.
        if (data.length != key.length) {
            return new byte[0];
        }
        if (data.length != 16) {
            return new byte[0];
        }
        data[2] = (byte) (data[2] ^ key[15]);
        data[4] = (byte) (data[4] ^ key[9] ^ key[2]);
        data[6] = (byte) (data[6] ^ key[7]);
        data[7] = (byte) (data[7] ^ key[11]);
        data[9] = (byte) (data[9] ^ key[0] ^ key[4]);
        data[10] = (byte) (data[10] ^ key[9] ^ key[5]);
        data[11] = (byte) (data[11] ^ key[14]);
        data[13] = (byte) (data[13] ^ key[6]);
        data[14] = (byte) (data[14] ^ key[11] ^ key[1]);
        data[15] = (byte) (data[15] ^ key[10]);
        return data;
    }
}
