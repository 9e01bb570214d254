package com.telmerex.mobile.sdk.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.card.CardChannel;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.plugindb.SimpleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    /**
     * Both store classes run the same round trip at each level they serve, and KeyStoreSc23 is
     * checked at two levels.
     */
    @Test
    public void eachKeyStoreEncryptsAndDecryptsRoundTripAndRefusesAWrongKey() throws Exception {
        check(KeyStoreNone::new, ProtectionLevel.NONE);
        check(KeyStoreSc23::new, ProtectionLevel.NO_PROTECTION);
        check(KeyStoreSc23::new, ProtectionLevel.SW_PROTECTION);
    }

    // The calls SdkStorage makes: new table key material, then the key loaded from it on the next start.
    private static void check(Supplier<CardChannel> stores, ProtectionLevel level) throws Exception {
        CardChannel store = open(stores, level);
        byte[] iv = store.generateRandom();
        byte[] key = store.generateRandom();
        // A persistent store keeps the key material itself, so its secret is empty; otherwise the
        // wrapped key is the secret handed back on the next start.
        byte[] secret = store.isPersistent() ? new byte[0] : store.wrapKey(3, iv, key.clone());
        // Each call gets its own copy of key, so a store that keeps or clears the array it is
        // handed cannot change the key later opens use.
        store.storeKey(3, secret, iv, key.clone());
        SimpleRecord data = new SimpleRecord("record", "door 12".getBytes());
        store.encrypt(3, data);
        assertFalse(Arrays.equals("door 12".getBytes(), data.getData()));
        byte[] sealed = data.getData();

        // A fresh instance stands for the next start: only the secret, iv and key carry over.
        CardChannel next = open(stores, level);
        next.storeKey(3, secret, iv, key.clone());
        next.decrypt(3, data);
        assertArrayEquals("door 12".getBytes(), data.getData());

        CardChannel wrong = open(stores, level);
        // Only the key differs, so decryption must throw CardException; returning any bytes fails
        // the test.
        wrong.storeKey(3, secret, iv, wrong.generateRandom());
        try {
            wrong.decrypt(3, new SimpleRecord("record", sealed));
            fail(level + ": decrypted with a wrong key");
        } catch (CardException expected) {
        }
    }

    private static CardChannel open(Supplier<CardChannel> stores, ProtectionLevel level) throws CardException {
        CardChannel store = stores.get();
        store.initialize(level, KeyUsage.CORE);
        return store;
    }
}
