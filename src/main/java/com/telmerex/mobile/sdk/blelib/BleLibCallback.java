/*
 * Library events reported per source rather than per role: each is keyed by a BleLibSource, and
 * most also by a source id and IdMode, while the data events also carry the session UUID.
 */
package com.telmerex.mobile.sdk.blelib;

import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;

/**
 * Receives the events that a transport reports per source.
 */
public interface BleLibCallback {

    void onDataReceived(BleLibSource source, long sourceID, IdMode mode, byte[] data, UUID session);

    void onServiceStopped(BleLibSource source, long sourceID, IdMode mode);

    void onServiceReady(BleLibSource source, long sourceID, IdMode mode);

    void onInterfaceStateChanged(BleLibSource source, BleLibStateCode code);

    /**
     * Returns whether the given session is open for that source, id and mode.
     */
    boolean isSessionOpen(BleLibSource source, long sourceID, IdMode mode, UUID session);

    void onDataSent(BleLibSource source, long sourceID, IdMode mode, byte[] data, UUID session);

    void onReaderLost(BleLibSource source, UUID session);
}
