package com.telmerex.mobile.sdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * The Android side of host card emulation: hands the APDUs of a reader to the started
 * HceInterface.
 */
public class HceService extends HostApduService {
    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        HceInterface target = HceInterface.current();
        // With no started interface, the answer is 6A 82.
        return target == null ? HceInterface.ANSWER_NOT_READY : target.receive(apdu);
    }

    @Override
    public void onDeactivated(int reason) {
        HceInterface target = HceInterface.current();
        // Deactivation ends the current reader session.
        if (target != null) target.lost();
    }
}
