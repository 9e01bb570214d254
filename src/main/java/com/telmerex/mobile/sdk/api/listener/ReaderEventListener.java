/*
 * Callbacks that follow a reader: a found report from a scan, then a connect event with the
 * reader's number, addressing mode and system id, or a connect failure, and a disconnect.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

import java.util.UUID;

/**
 * Readers found, connected and disconnected.
 */
public interface ReaderEventListener extends BaseEventListener {

    void readerReceivedReaderFoundReportEvent(ReaderFoundReport readerFoundReport);

    /**
     * systemId is an int here, while SdkEventListener passes it as a long.
     */
    void readerConnectEvent(long readerNr, AddressingMode addressingMode, int systemId, UUID readerId,
                            RfInterface rfInterface);

    void readerConnectFailedEvent(SdkStatus status, UUID readerId, RfInterface rfInterface);

    void readerDisconnectEvent(UUID readerId, RfInterface rfInterface);
}
