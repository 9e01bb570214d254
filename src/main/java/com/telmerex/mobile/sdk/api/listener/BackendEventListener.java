/*
 * Callbacks for backend operations; every event except backendSynchronizeStartEvent carries an
 * SdkStatus, and registration reports twice, first when initialized and again when finished.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * Outcomes of the calls to the backend.
 */
public interface BackendEventListener extends BaseEventListener {

    void backendRegistrationInitializedEvent(SdkStatus status);

    void backendRegistrationFinishedEvent(SdkStatus status);

    void backendSynchronizeStartEvent();

    void backendSynchronizeDoneEvent(SdkStatus status);

    void backendUnregisteredEvent(SdkStatus status);
}
