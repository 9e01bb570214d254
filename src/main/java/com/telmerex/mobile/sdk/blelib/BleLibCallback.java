package com.telmerex.mobile.sdk.blelib;

import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;

/**
 * Receives the events that a transport reports per source.
 */
public interface BleLibCallback {

    void onDataReceived(BleLibSource source, long sourceID, IdMode mode, byte[] data, UUID session);

    void onSourceDisconnected(BleLibSource source, long sourceID, IdMode mode);

    void onPeerClosed(BleLibSource source, long sourceID, IdMode mode);

    void onInterfaceStateChanged(BleLibSource source, BleLibStateCode code);

    boolean checkData(BleLibSource source, long sourceID, IdMode mode, UUID session);

    void onSourceData(BleLibSource source, long sourceID, IdMode mode, byte[] data, UUID session);

    void onAdvertisement(BleLibSource source, UUID session);
}
