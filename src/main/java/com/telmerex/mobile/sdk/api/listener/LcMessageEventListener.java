/*
 * Callbacks for LC message traffic with readers; every event names the radio interface used, and
 * the message and polling events also give the LcMessageMode.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * LC messages and password requests exchanged with readers.
 */
public interface LcMessageEventListener extends BaseEventListener {

    void readerLcMessageEvent(byte[] payload, LcMessageMode lcMessageMode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode lcMessageMode, RfInterface rfInterface);

    /**
     * Reports only the length of the added message, not its bytes.
     */
    void readerAddedLcMessageEvent(int length, RfInterface rfInterface);

    void readerPasswordRequestEvent(byte[] passwordRequestMessage, RfInterface rfInterface);
}
