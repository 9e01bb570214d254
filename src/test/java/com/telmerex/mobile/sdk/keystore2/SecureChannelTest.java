/*
 * Runs the same key round trip on two SecureChannel implementations, one per protection level,
 * under Robolectric for the Android runtime. check follows the plugin database's calls: it creates
 * a random IV and key, stores the key material for table 11 and seals a record in place. A fresh
 * channel given the same material must then open the record, and one given a different key must
 * throw ChannelException.
 */
package com.telmerex.mobile.sdk.keystore2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.plugindb.SimpleRecord;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {

    @Test
    public void theKeyStoresWrapAndUnwrapATableKeyAndRefuseAWrongOne() throws Exception {
        check(NoneKeyStore::new, ProtectionLevel.NONE);
        check(SoftProtector::new, ProtectionLevel.SW_PROTECTION);
    }

    // The calls the plugin database makes: new table key material, then the key loaded from it on the next start.
    private static void check(Supplier<SecureChannel> channels, ProtectionLevel level) throws Exception {
        SecureChannel channel = open(channels, level);
        byte[] iv = channel.generateRandom();
        byte[] key = channel.generateRandom();
        // A persistent channel is given an empty secret; otherwise the key is wrapped first, and
        // the wrapped result is stored with it.
        byte[] secret = channel.isPersistent() ? new byte[0] : channel.wrapKey(11, iv, key.clone());
        // Each call gets its own copy of the key, so later calls start from the original bytes
        // whatever a channel does with the array it receives.
        channel.storeKey(11, secret, iv, key.clone());
        SimpleRecord record = new SimpleRecord("file", "door 12".getBytes());
        channel.encrypt(11, record);
        byte[] sealed = record.getData();

        // A new channel, as on the next start, loads the same material and must recover the plain
        // bytes from the record sealed above.
        SecureChannel next = open(channels, level);
        next.storeKey(11, secret, iv, key.clone());
        next.decrypt(11, record);
        assertArrayEquals("door 12".getBytes(), record.getData());

        SecureChannel wrong = open(channels, level);
        // The secret and IV are the same but the key is freshly generated, so the sealed bytes
        // must not open.
        wrong.storeKey(11, secret, iv, wrong.generateRandom());
        try {
            wrong.decrypt(11, new SimpleRecord("file", sealed));
            fail(level + ": unsealed with a wrong key");
        } catch (ChannelException expected) {
        }
    }

    private static SecureChannel open(Supplier<SecureChannel> channels, ProtectionLevel level) throws ChannelException {
        SecureChannel channel = channels.get();
        channel.initialize(level, KeyUsage.READER_PLUGIN);
        return channel;
    }
}
