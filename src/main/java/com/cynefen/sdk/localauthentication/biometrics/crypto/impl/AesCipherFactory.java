package com.cynefen.sdk.localauthentication.biometrics.crypto.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.cynefen.sdk.localauthentication.biometrics.crypto.CipherFactory;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES ciphers with a key kept in the Android key store under the alias; the key is made on first
 * use. The IV of the last encryption cipher of an alias is kept for its decryption cipher. Either
 * call gives null when the key store refuses.
 */
public class AesCipherFactory implements CipherFactory {
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * CBC needs the encryption IV again at decryption, hence the stored IVs; the key spec must
     * allow this mode and padding.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private final SharedPreferences ivs;

    public AesCipherFactory(Context context) {
        // A private file holding one Base64 IV per alias.
        ivs = context.getSharedPreferences("cynefen_cipher_ivs", Context.MODE_PRIVATE);
    }

    /**
     * Whether the key serves only right after the user authenticated.
     */
    protected boolean isUserAuthRequired() {
        // Subclasses may return false; the value takes effect only when a key is first generated.
        return true;
    }

    @Override
    public Cipher createEncryptionCrypter(String alias) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider picks a fresh one for each encryption cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key(alias));
            // Each encryption cipher overwrites the alias's IV, so only data from the latest one
            // decrypts. apply() writes asynchronously.
            ivs.edit().putString(alias, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).apply();
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Cipher createDecryptionCrypter(String alias) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(alias), new IvParameterSpec(Base64.decode(ivs.getString(alias, ""), Base64.NO_WRAP)));
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }

    private SecretKey key(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded before use and takes no password.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            // An existing key keeps the settings it was made with, including the authentication
            // requirement.
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        // Block mode and padding must match TRANSFORMATION, or Cipher.init rejects the key.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(isUserAuthRequired())
                .build());
        return generator.generateKey();
    }
}
