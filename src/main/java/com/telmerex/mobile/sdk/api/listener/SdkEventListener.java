/*
 * Callbacks for the radio interfaces: activation and deactivation give the system id and
 * addressing mode, while rfInterfaceChangeEvent reports the new RfInterfaceState.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;

/**
 * Changes of the radio interfaces.
 */
public interface SdkEventListener extends BaseEventListener {

    void rfInterfaceActivatedEvent(long systemId, AddressingMode addressingMode, RfInterface rfInterface);

    void rfInterfaceDeactivatedEvent(long systemId, AddressingMode addressingMode, RfInterface rfInterface);

    void rfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState);
}
