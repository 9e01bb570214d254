/*
 * Callbacks for neon file changes: results of add and remove requests to the backend arrive as an
 * SdkStatus, a change made by the backend as the changed file, and a reader's reads and writes
 * together with the radio interface used.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * Changes of neon files, from the backend or from a reader.
 */
public interface NeonFileEventListener extends BaseEventListener {

    void backendRequestAddNeonFileDoneEvent(SdkStatus status);

    void backendRequestRemoveNeonFileDoneEvent(SdkStatus status);

    void backendNeonFileChangedEvent(NeonFile neonFile);

    void readerWriteNeonFileEvent(NeonFile neonFile, RfInterface rfInterface);

    void readerReadNeonFileEvent(NeonFile neonFile, RfInterface rfInterface);

    /**
     * Sub-file events pass the sub-file together with its neon file.
     */
    void readerWriteNeonSubFileEvent(NeonSubFile neonSubFile, NeonFile neonFile, RfInterface rfInterface);

    void readerReadNeonSubFileEvent(NeonSubFile neonSubFile, NeonFile neonFile, RfInterface rfInterface);
}
