package com.telmerex.mobile.sdk.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key and an IV. Data is sealed with AES-GCM under a fresh nonce, with the IV as
 * associated data, so data that was altered or sealed under another key or IV does not decrypt.
 * Key blocks are transformed with AES-CBC without padding.
 */
public class CryptoHelper {
    /**
     * A 96-bit GCM nonce. decrypt reads the first 12 bytes of its input as this nonce.
     */
    private static final int NONCE_LENGTH = 12;
    private final SecureRandom random = new SecureRandom();
    private byte[] iv;
    private byte[] key;

    public CryptoHelper() throws CryptoException {
        try {
            // Fails here, at construction, when the platform has no AES-GCM, rather than at the
            // first use.
            Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    public void init(byte[] iv, byte[] key) {
        // Arrays are copied, so a later change to the caller's arrays does not change the key or
        // the associated data.
        this.iv = iv.clone();
        this.key = key.clone();
    }

    public void setKeys(byte[] iv, byte[] key) {
        init(iv, key);
    }

    /**
     * The nonce, then the ciphertext with its tag.
     */
    public byte[] encrypt(byte[] data) throws CryptoException {
        byte[] nonce = new byte[NONCE_LENGTH];
        // A fresh random nonce for every call; GCM must never reuse a nonce under the same key.
        random.nextBytes(nonce);
        byte[] sealed = sealCipher(Cipher.ENCRYPT_MODE, nonce, data, 0, data.length);
        // Example: 20 bytes of data give 12 nonce bytes, 20 ciphertext bytes and a 16-byte tag, 48
        // bytes in all.
        return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        // Input of 12 to 27 bytes passes this check but then fails the tag check in doFinal.
        if (data == null || data.length < NONCE_LENGTH) {
            throw new CryptoException(new IllegalArgumentException("No encrypted data"));
        }
        return sealCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE_LENGTH), data, NONCE_LENGTH,
                data.length - NONCE_LENGTH);
    }

    public byte[] encryptBlocks(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        return blockCipher(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public byte[] decryptBlocks(byte[] data, byte[] key, byte[] iv) throws CryptoException {
        return blockCipher(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private byte[] sealCipher(int mode, byte[] nonce, byte[] data, int offset, int length) throws CryptoException {
        // Runtime failures are caught too, so a call made before init (a null key) also ends in
        // CryptoException.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // Must come before doFinal. Data sealed under a different IV fails the tag check here.
            cipher.updateAAD(iv);
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException(e);
        }
    }

    // The first 16 bytes of iv are the CBC IV.
    private static byte[] blockCipher(int mode, byte[] data, byte[] key, byte[] iv) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // CBC takes exactly 16 bytes: a longer iv is cut, and a shorter one is padded with
            // zero bytes.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
            // Without padding, data must be a multiple of 16 bytes, or the call fails with
            // CryptoException.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException(e);
        }
    }
}
