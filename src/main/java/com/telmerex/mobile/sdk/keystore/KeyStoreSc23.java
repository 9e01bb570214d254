/*
 * Holds keys for the NO_PROTECTION and SW_PROTECTION levels as byte blocks in an in-memory map
 * keyed by id. initialize fixes the level and usage and creates a CryptoHelper. After that,
 * storeKey and wrapKey both pass 32-byte input through deriveKeyForProtection, which picks one of
 * four XOR scramblers and a mask from KeyMasksSc23 by level, usage and id, then hand the result to
 * the helper's block encrypt or decrypt. storeKey caches the encrypted block, wrapKey caches a
 * fresh random block, and getStoredKey returns whichever was cached last for an id. Importing and
 * direct derivation are refused.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;

public class KeyStoreSc23 extends CardKeyStore {
    /**
     * Created once in the constructor, and initialize in this class never touches it, so entries
     * outlive re-initialisation. put replaces any earlier value for the same id.
     */
    private SparseArray<byte[]> cachedKeys;
    /**
     * Null until initialize succeeds; storeKey and wrapKey reach it through the cipher helpers, so
     * they need initialize first.
     */
    private CryptoHelper cipher;
    private KeyUsage usage;

    public KeyStoreSc23() {
        this.cachedKeys = new SparseArray<>();
        this.setName("KeyStoreSc23");
    }

    @Override
    public void initialize(ProtectionLevel protectionLevel,
                           KeyUsage usage) throws CardException {
        // Base state is reset before validation, so a call rejected for its level or usage still
        // clears it while leaving this object's usage and cipher from any earlier call in place.
        super.reset();
        if (protectionLevel != ProtectionLevel.NO_PROTECTION &&
                protectionLevel != ProtectionLevel.SW_PROTECTION) {
            throw new CardException(
                    "Only SC No_Protection and Sw_Protection are allowed");
        }
        if (usage != KeyUsage.CORE && usage != KeyUsage.READER_PLUGIN) {
            throw new CardException("Error");
        }
        this.protectionLevel = protectionLevel;
        this.usage = usage;
        try {
            this.cipher = new CryptoHelper();
        } catch (CryptoException e) {
            // The CryptoException is not attached as the cause, so only the generic message
            // reaches the caller.
            throw new CardException("Error");
        }
    }

    private byte[] scrambleBlockC(byte[] data, byte[] key) {
        // Used for CORE keys under SW_PROTECTION. Each of the 32 data bytes is XORed in place with
        // a different mask byte; the 32 indices form a permutation of 0 to 31, so every mask byte
        // is used exactly once. There is no length check, so arrays shorter than 32 throw
        // ArrayIndexOutOfBoundsException and extra bytes are left alone. Calling it twice with the
        // same mask restores the data, since x ^ k ^ k = x.
        data[0] = (byte) (data[0] ^key [8]);
        data[1] = (byte) (data[1] ^key [9]);
        data[2] = (byte) (data[2] ^key [4]);
        data[3] = (byte) (data[3] ^key [10]);
        data[4] = (byte) (data[4] ^key [19]);
        data[5] = (byte) (data[5] ^key [25]);
        data[6] = (byte) (data[6] ^key [20]);
        data[7] = (byte) (data[7] ^key [31]);
        data[8] = (byte) (data[8] ^key [30]);
        data[9] = (byte) (data[9] ^key [18]);
        data[10] = (byte) (data[10] ^key [2]);
        data[11] = (byte) (data[11] ^key [3]);
        data[12] = (byte) (data[12] ^key [28]);
        data[13] = (byte) (data[13] ^key [15]);
        data[14] = (byte) (data[14] ^key [14]);
        data[15] = (byte) (data[15] ^key [16]);
        data[16] = (byte) (data[16] ^ key[13]);
        data[17] = (byte) (data[17] ^key [5]);
        data[18] = (byte) (data[18] ^key [1]);
        data[19] = (byte) (data[19] ^key [17]);
        data[20] = (byte) (data[20] ^key [27]);
        data[21] = (byte) (data[21] ^key [12]);
        data[22] = (byte) (data[22] ^key [6]);
        data[23] = (byte) (data[23] ^key [24]);
        data[24] = (byte) (data[24] ^key [7]);
        data[25] = (byte) (data[25] ^ key[26]);
        data[26] = (byte) (data[26] ^key [21]);
        data[27] = (byte) (data[27] ^key [23]);
        data[28] = (byte) (data[28] ^key [11]);
        data[29] = (byte) (data[29] ^key [29]);
        data[30] = (byte) (data[30] ^key [22]);
        data[31] = (byte) (data[31] ^key [0]);
        return data;
    }

    private byte[] scrambleBlockD(byte[] data, byte[] key) {
        // Same in-place permuted XOR as scrambleBlockC with its own index map, used for
        // READER_PLUGIN keys under SW_PROTECTION. For instance, data[0] takes key[16] and data[31]
        // takes key[15].
        data[0] = (byte) (data[0] ^key [16]);
        data[1] = (byte) (data[1] ^key [17]);
        data[2] = (byte) (data[2] ^key [29]);
        data[3] = (byte) (data[3] ^key [26]);
        data[4] = (byte) (data[4] ^key [28]);
        data[5] = (byte) (data[5] ^key [24]);
        data[6] = (byte) (data[6] ^key [22]);
        data[7] = (byte) (data[7] ^key [18]);
        data[8] = (byte) (data[8] ^key [23]);
        data[9] = (byte) (data[9] ^key [27]);
        data[10] = (byte) (data[10] ^key [10]);
        data[11] = (byte) (data[11] ^key [12]);
        data[12] = (byte) (data[12] ^key [9]);
        data[13] = (byte) (data[13] ^key [8]);
        data[14] = (byte) (data[14] ^key [2]);
        data[15] = (byte) (data[15] ^key [13]);
        data[16] = (byte) (data[16] ^key [5]);
        data[17] = (byte) (data[17] ^key [6]);
        data[18] = (byte) (data[18] ^key [11]);
        data[19] = (byte) (data[19] ^key [19]);
        data[20] = (byte) (data[20] ^key [1]);
        data[21] = (byte) (data[21] ^key [21]);
        data[22] = (byte) (data[22] ^ key[3]);
        data[23] = (byte) (data[23] ^key [14]);
        data[24] = (byte) (data[24] ^key [30]);
        data[25] = (byte) (data[25] ^key [20]);
        data[26] = (byte) (data[26] ^key [0]);
        data[27] = (byte) (data[27] ^key [7]);
        data[28] = (byte) (data[28] ^key [4]);
        data[29] = (byte) (data[29] ^key [31]);
        data[30] = (byte) (data[30] ^key [25]);
        data[31] = (byte) (data[31] ^key [15]);
        return data;
    }

    private byte[] scrambleBlockB(byte[] data, byte[] key) {
        // Same permuted XOR with its own index map, used for READER_PLUGIN keys under
        // NO_PROTECTION. For instance, data[0] takes key[30] and data[31] takes key[20].
        data[0] = (byte) (data[0] ^key [30]);
        data[1] = (byte) (data[1] ^ key[25]);
        data[2] = (byte) (data[2] ^key [23]);
        data[3] = (byte) (data[3] ^key [1]);
        data[4] = (byte) (data[4] ^key [3]);
        data[5] = (byte) (data[5] ^key [5]);
        data[6] = (byte) (data[6] ^ key[31]);
        data[7] = (byte) (data[7] ^key [21]);
        data[8] = (byte) (data[8] ^key [13]);
        data[9] = (byte) (data[9] ^key [15]);
        data[10] = (byte) (data[10] ^key [16]);
        data[11] = (byte) (data[11] ^key [26]);
        data[12] = (byte) (data[12] ^key [9]);
        data[13] = (byte) (data[13] ^key [28]);
        data[14] = (byte) (data[14] ^key [6]);
        data[15] = (byte) (data[15] ^key [22]);
        data[16] = (byte) (data[16] ^key [17]);
        data[17] = (byte) (data[17] ^key [8]);
        data[18] = (byte) (data[18] ^key [24]);
        data[19] = (byte) (data[19] ^key [4]);
        data[20] = (byte) (data[20] ^key [11]);
        data[21] = (byte) (data[21] ^key [12]);
        data[22] = (byte) (data[22] ^ key[14]);
        data[23] = (byte) (data[23] ^key [2]);
        data[24] = (byte) (data[24] ^key [10]);
        data[25] = (byte) (data[25] ^key [27]);
        data[26] = (byte) (data[26] ^ key[7]);
        data[27] = (byte) (data[27] ^key [0]);
        data[28] = (byte) (data[28] ^key [19]);
        data[29] = (byte) (data[29] ^key [18]);
        data[30] = (byte) (data[30] ^key [29]);
        data[31] = (byte) (data[31] ^key [20]);
        return data;
    }

    private byte[] scrambleBlockA(byte[] data, byte[] key) {
        // Same permuted XOR, used for CORE keys under NO_PROTECTION. For instance, data[0] takes
        // key[19] and data[16] takes key[0].
        data[0] = (byte) (data[0] ^key [19]);
        data[1] = (byte) (data[1] ^key [29]);
        data[2] = (byte) (data[2] ^key [14]);
        data[3] = (byte) (data[3] ^key [13]);
        data[4] = (byte) (data[4] ^key [10]);
        data[5] = (byte) (data[5] ^key [18]);
        data[6] = (byte) (data[6] ^key [21]);
        data[7] = (byte) (data[7] ^key [9]);
        data[8] = (byte) (data[8] ^key [12]);
        data[9] = (byte) (data[9] ^key [8]);
        data[10] = (byte) (data[10] ^key [17]);
        data[11] = (byte) (data[11] ^key [25]);
        data[12] = (byte) (data[12] ^key [24]);
        data[13] = (byte) (data[13] ^key [22]);
        data[14] = (byte) (data[14] ^key [6]);
        data[15] = (byte) (data[15] ^key [15]);
        data[16] = (byte) (data[16] ^key [0]);
        data[17] = (byte) (data[17] ^key [5]);
        data[18] = (byte) (data[18] ^key [3]);
        data[19] = (byte) (data[19] ^ key[4]);
        data[20] = (byte) (data[20] ^key [7]);
        data[21] = (byte) (data[21] ^key [1]);
        data[22] = (byte) (data[22] ^key [23]);
        data[23] = (byte) (data[23] ^key [31]);
        data[24] = (byte) (data[24] ^key [2]);
        data[25] = (byte) (data[25] ^ key[11]);
        data[26] = (byte) (data[26] ^key [27]);
        data[27] = (byte) (data[27] ^key [30]);
        data[28] = (byte) (data[28] ^key [16]);
        data[29] = (byte) (data[29] ^key [20]);
        data[30] = (byte) (data[30] ^key [28]);
        data[31] = (byte) (data[31] ^key [26]);
        return data;
    }

    @Override
    public byte[] wrapKey(int keyId, byte[] publicKey,
                          byte[] key) throws CardException {
        // The random block is cached before derivation, so if deriveKeyForProtection rejects the
        // id, the block still stays stored under keyId.
        byte[] input = this.randomBytes(32);
        this.cachedKeys.put(keyId, input);
        // key is scrambled in place, so the caller's array holds the masked bytes afterwards.
        byte[] enc = this.deriveKeyForProtection(keyId, key);
        // The random block, the masked key and publicKey go to cipher.decryptBlocks in that order,
        // filling decryptWithCipher's publicKey, enc and data parameters. The returned bytes are
        // the wrapped result.
        return this.decryptWithCipher(input, enc, publicKey);
    }

    // Chooses the mask set that matches the configured protection level.
    private byte[] deriveKeyForProtection(int keyId,
                                          byte[] data)
            throws CardException {
        // protectionLevel is the base-class field set by initialize. NO_PROTECTION maps to
        // deriveUnprotectedKey and SW_PROTECTION to deriveSwProtectedKey.
        if (this.protectionLevel == ProtectionLevel.NO_PROTECTION) {
            return this.deriveUnprotectedKey(keyId, data);
        }
        if (this.protectionLevel == ProtectionLevel.SW_PROTECTION) {
            return this.deriveSwProtectedKey(keyId, data);
        }
        // Reached only when neither level is set, for example before initialize has run.
        throw new CardException("Error");
    }

    private byte[] decryptWithCipher(byte[] publicKey,
                                     byte[] enc, byte[] data)
            throws CardException {
        try {
            // A CryptoException is chained into a CardException, so callers handle a single
            // exception type; encryptWithCipher does the same.
            return this.cipher.decryptBlocks(publicKey, enc, data);
        } catch (CryptoException e) {
            throw new CardException(e);
        }
    }

    private byte[] encryptWithCipher(byte[] keyVer,
                                     byte[] enc, byte[] mac)
            throws CardException {
        try {
            return this.cipher.encryptBlocks(keyVer, enc, mac);
        } catch (CryptoException e) {
            throw new CardException(e);
        }
    }

    @Override
    public void importKey(int id, byte[] data,
                          byte[] keyVer) throws CardException {
        throw new CardException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public byte[] generateRandom() throws CardException {
        // Returns 32 bytes, the block length all four scramblers index into.
        return this.randomBytes(32);
    }

    @Override
    public void storeKey(int keyId, byte[] keyEnc, byte[] keyMac, byte[] data)
            throws CardException {
        // data is scrambled in place by the derivation, then encrypted together with keyEnc and
        // keyMac. The encrypted block, not the masked input, is what getStoredKey later returns. A
        // later storeKey or wrapKey for the same id overwrites it.
        byte[] key = this.deriveKeyForProtection(keyId, data);
        byte[] in = this.encryptWithCipher(keyEnc, key, keyMac);
        this.cachedKeys.put(keyId, in);
    }

    @Override
    protected byte[] getStoredKey(int keyId) throws CardException {
        // An id never stored or wrapped yields null from the map and is turned into a
        // CardException.
        byte[] value = this.cachedKeys.get(keyId);
        if (value == null) {
            throw new CardException("Error");
        }
        return value;
    }

    @Override
    public byte[] deriveKey(int keyId, byte[] enc)
            throws CardException {
        throw new CardException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public boolean isExportable() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        // Values live only in this instance's cachedKeys map.
        return false;
    }

    private byte[] deriveUnprotectedKey(int keyId,
                                        byte[] data)
            throws CardException {
        byte[] entry;
        // CORE accepts ids 1 to 7 and scrambles with scrambleBlockA, and READER_PLUGIN accepts 10
        // and 11 with scrambleBlockB; anything else throws. For example, CORE with keyId 5 uses
        // NO_PROTECTION_CORE_5, and keyId 8 throws.
        if (this.usage == KeyUsage.CORE) {
            byte[] addNoProtection;
            switch (keyId) {
                case 1:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_1;
                    break;
                case 2:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_2;
                    break;
                case 3:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_3;
                    break;
                case 4:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_4;
                    break;
                case 5:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_5;
                    break;
                case 6:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_6;
                    break;
                case 7:
                    addNoProtection = KeyMasksSc23.NO_PROTECTION_CORE_7;
                    break;
                default:
                    throw new CardException("Error");
            }
            entry = this.scrambleBlockA(data, addNoProtection);
        } else {
            // A null usage, left when initialize has not run, lands in this branch and throws.
            if (this.usage != KeyUsage.READER_PLUGIN) {
                throw new CardException("Error");
            }
            switch (keyId) {
                case 10:
                    entry = this.scrambleBlockB(data, KeyMasksSc23.NO_PROTECTION_READER_10);
                    break;
                case 11:
                    entry = this.scrambleBlockB(data, KeyMasksSc23.NO_PROTECTION_READER_11);
                    break;
                default:
                    throw new CardException("Error");
            }
        }
        return entry;
    }

    private byte[] deriveSwProtectedKey(int keyId,
                                         byte[] data)
            throws CardException {
        byte[] entry;
        // Same id rules as deriveUnprotectedKey, but with the SW_ masks: scrambleBlockC for CORE
        // and scrambleBlockD for READER_PLUGIN. For example, READER_PLUGIN with keyId 11 uses
        // SW_READER_11 through scrambleBlockD.
        if (this.usage == KeyUsage.CORE) {
            byte[] addSw;
            switch (keyId) {
                case 1:
                    addSw = KeyMasksSc23.SW_CORE_1;
                    break;
                case 2:
                    addSw = KeyMasksSc23.SW_CORE_2;
                    break;
                case 3:
                    addSw = KeyMasksSc23.SW_CORE_3;
                    break;
                case 4:
                    addSw = KeyMasksSc23.SW_CORE_4;
                    break;
                case 5:
                    addSw = KeyMasksSc23.SW_CORE_5;
                    break;
                case 6:
                    addSw = KeyMasksSc23.SW_CORE_6;
                    break;
                case 7:
                    addSw = KeyMasksSc23.SW_CORE_7;
                    break;
                default:
                    throw new CardException("Error");
            }
            entry = this.scrambleBlockC(data, addSw);
        } else {
            if (this.usage != KeyUsage.READER_PLUGIN) {
                throw new CardException("Error");
            }
            switch (keyId) {
                case 10:
                    entry = this.scrambleBlockD(data, KeyMasksSc23.SW_READER_10);
                    break;
                case 11:
                    entry = this.scrambleBlockD(data, KeyMasksSc23.SW_READER_11);
                    break;
                default:
                    throw new CardException("Error");
            }
        }
        return entry;
    }
}
