/*
 * Drives EventDispatcher with recording listeners. Each notify call must reach only the listeners
 * registered for its kind of event, arrive as the matching callback with public-type arguments,
 * and stop once the listener is removed. Delivery must also still reach the other listeners when
 * one listener removes itself during its own callback. Recorder supplies the listener proxies and
 * returns their calls as strings of interface, method and arguments, and await is given the number
 * of calls the test expects.
 */
package com.telmerex.mobile.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.IdMode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class EventDispatcherTest {

    @Test
    public void eventsReachTheListenersOfTheirKindUntilRemoved() throws Exception {
        Recorder recorder = new Recorder();
        BackendEventListener backend = recorder.of(BackendEventListener.class);
        NeonFileEventListener neonFile = recorder.of(NeonFileEventListener.class);
        SdkEventListener sdk = recorder.of(SdkEventListener.class);
        EventDispatcher events = new EventDispatcher(null);
        events.addBackendListener(backend);
        // The backend listener is registered twice: only three calls arrive from the first three
        // notifications and none arrive later, so the duplicate add delivers once.
        events.addBackendListener(backend);
        events.addNeonFileListener(neonFile);
        events.addSdkListener(sdk);

        // Each notification goes only to its own kind: registration to the backend listener, the
        // add-file result to the file listener and the interface activation to the SDK listener.
        events.notifyRegistrationFinished(new OperationResult());
        events.notifyRequestAddNeonFileDone(ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "gone"));
        events.notifyRfInterfaceActivated(7, IdMode.ProjectIdMode, BleRole.BLE_CENTRAL);
        List<String> calls = recorder.await(3);
        assertEquals(3, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("BackendEventListener.backendRegistrationFinishedEvent[Acme Mobile SDK status, status: OK"));
        assertTrue(calls.get(1), calls.get(1).startsWith("NeonFileEventListener.backendRequestAddNeonFileDoneEvent[Acme Mobile SDK status, status: REQUEST_ADD_NEON_FILE_FAILED"));
        // IdMode.ProjectIdMode is reported as LC_PROJECT_ID, and the BLE role passes through
        // unchanged.
        assertEquals("SdkEventListener.rfInterfaceActivatedEvent[7, LC_PROJECT_ID, BLE_CENTRAL]", calls.get(2));

        events.removeBackendListener(backend);
        // The SDK listener is removed through the general removeListener instead of a
        // kind-specific method.
        events.removeListener(sdk);
        events.notifyRegistrationFinished(new OperationResult());
        events.notifyRfInterfaceActivated(7, IdMode.MobileAppIdMode, BleRole.HCE);
        events.notifyUnregisteredDone(new OperationResult());
        // Nothing arrives: the backend and SDK listeners are gone, and the file listener does not
        // receive these three notifications.
        assertEquals(Collections.emptyList(), recorder.await(1));

        // The file listener is still registered, so it gets this file event, and its status text
        // shows a success result.
        events.notifyRequestRemoveNeonFileDone(new OperationResult());
        assertEquals(Arrays.asList("NeonFileEventListener.backendRequestRemoveNeonFileDoneEvent[Acme Mobile SDK status, status: OK Type: OK Error: 0 Description: OK]"),
                recorder.await(1));
    }

    @Test
    public void aReaderListenerThatRemovesItselfOnConnectLeavesTheEventToTheOthers() throws Exception {
        Recorder recorder = new Recorder();
        EventDispatcher events = new EventDispatcher(null);
        // This listener unregisters itself inside readerConnectEvent, while the dispatcher is
        // still delivering that same event.
        events.addReaderListener(new ReaderEventListener() {
            public void readerReceivedReaderFoundReportEvent(ReaderFoundReport readerFoundReport) {}
            public void readerConnectEvent(long readerNr, AddressingMode addressingMode, int systemId, UUID readerId, RfInterface rfInterface) {
                events.removeReaderListener(this);
            }
            public void readerConnectFailedEvent(SdkStatus status, UUID readerId, RfInterface rfInterface) {}
            public void readerDisconnectEvent(UUID readerId, RfInterface rfInterface) {}
        });
        events.addReaderListener(recorder.of(ReaderEventListener.class));

        UUID reader = new UUID(0, 1);
        // The arguments reach the public callback as reader number 12, mobile-app addressing,
        // system id 0x1234 (4660), the reader's UUID and the BLE role, and the recorder registered
        // second must still get them.
        events.notifyReaderConnectedByMobileAppId(reader, 12, 0x1234, BleRole.BLE_CENTRAL);
        assertEquals(Arrays.asList("ReaderEventListener.readerConnectEvent[12, LC_MOBILE_APP_ID, 4660, " + reader + ", BLE_CENTRAL]"),
                recorder.await(1));
    }
}
