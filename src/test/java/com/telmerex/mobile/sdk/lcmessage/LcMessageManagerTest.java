/*
 * Exercises LcMessageManager's sync queue. Stored messages are counted, and takeWaitingMessages
 * hands out those not yet taken as a JSON array. clear puts taken messages back for the next sync,
 * and markSent drops them. Storing beyond CAPACITY fails with LC_MESSAGE_TO_BACKEND_QUEUE_FULL.
 */
package com.telmerex.mobile.sdk.lcmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.LcMessageDirection;
import com.telmerex.mobile.sdk.file2.LcMessageDestination;
import com.telmerex.mobile.sdk.types.BleRole;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LcMessageManagerTest {

    /**
     * Stores a one-byte mobile-to-mobile message with no file identifier, so only the data byte
     * differs between calls.
     */
    private static void store(LcMessageManager messages, int data) throws LcMessageException {
        messages.store(LcMessageDirection.MOB, LcMessageDestination.LCMOB, null, 5, "instance-1", BleRole.UNKNOWN, new byte[]{(byte) data});
    }

    @Test
    public void messagesAreCountedHandedToASyncAndDroppedOnceSent() throws Exception {
        LcMessageManager messages = new LcMessageManager(null);
        store(messages, 1);
        messages.store(LcMessageDirection.HOST, LcMessageDestination.LCPROJ, new FileIdentifier(42, new byte[]{7}), 5,
                "instance-1", BleRole.BLE_CENTRAL, new byte[]{2});
        assertEquals(2, messages.getCurrentCount());

        JSONArray sent = messages.takeWaitingMessages();
        assertEquals(2, sent.length());
        // The mobile message carries source, source id, destination and the Base64 data, where
        // byte 1 gives AQ==; the 5, the role and the null file do not appear.
        assertEquals(new JSONObject("{\"source\":\"MOB\",\"sourceId\":\"instance-1\",\"destination\":\"LCMOB\",\"data\":\"AQ==\"}").toString(),
                sent.getJSONObject(0).toString());
        assertEquals("HOST", sent.getJSONObject(1).getString("source"));
        // A message with a file identifier adds fileInfo, with the namespace as a number.
        assertEquals(42, sent.getJSONObject(1).getJSONObject("fileInfo").getJSONObject("fileName").getLong("namespace"));

        // a message stored during the sync goes with the next one
        store(messages, 3);
        assertEquals(1, messages.takeWaitingMessages().length());
        // no answer came: the next sync sends all again
        messages.clear();
        // All three come back: the two from the first sync and the one taken in the second.
        assertEquals(3, messages.takeWaitingMessages().length());
        messages.markSent();
        assertEquals(0, messages.getCurrentCount());
        messages.clear();
        assertEquals(0, messages.takeWaitingMessages().length());

        // markSent left the count at zero, so exactly CAPACITY stores fit before the next one is
        // refused.
        for (int i = 0; i < LcMessageManager.CAPACITY; i++) {
            store(messages, 4);
        }
        try {
            store(messages, 5);
            fail();
        } catch (LcMessageException full) {
            assertEquals(ResultCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL.getCode(), full.getError().getDetail().getCode());
        }
    }
}
