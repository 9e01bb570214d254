/*
 * The facade an app uses to run the SDK: start it, register the device and synchronise with the
 * backend, manage Neon files and RF interfaces, exchange LC messages with readers and the backend,
 * and subscribe event listeners. Registration, synchronisation and Neon file add and remove
 * requests return void and declare no exception. Each listener kind has a register method that
 * declares SdkException and an unregister method that declares none.
 */
package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileParameter;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;

import java.util.List;

/**
 * The SDK's public calls. Calls that declare SdkException fail with it; the others report their
 * outcome to the registered event listeners.
 */
public interface TelmerexMobileSdkManager {

    /**
     * Starts the SDK for a configuration; the backend URL must start with https://.
     */
    void start(long configId, String clientId, String secret, String backendUrl) throws SdkException;

    /**
     * getVersion is the only value-returning method here that declares no SdkException; this state
     * query can fail.
     */
    boolean isStarted() throws SdkException;

    String getVersion();

    /**
     * Neither overload declares an exception. The second also passes a push token and PushType,
     * the same pair setPushToken takes on its own.
     */
    void initiateRegistrationWithBackend(String emailOrPhoneNumber, LcConfirmationMethod confirmationMethod);

    void initiateRegistrationWithBackend(String emailOrPhoneNumber, LcConfirmationMethod confirmationMethod,
                                         String pushToken, PushType pushType);

    void registerWithBackend(String token);

    boolean isRegisteredToBackend() throws SdkException;

    void unregisterWithBackend();

    void synchronizeWithBackend();

    /**
     * The payload is typed Object, so the compiler does not check what is passed.
     */
    void handlePushMessage(Object message) throws SdkException;

    void setPushToken(String pushToken, PushType pushType) throws SdkException;

    List<NeonFile> getAllNeonFiles() throws SdkException;

    /**
     * Narrows the result to one NeonFileState; getAllNeonFiles takes no filter.
     */
    List<NeonFile> getAllNeonFilesWithState(NeonFileState neonFileState) throws SdkException;

    void requestAddNeonFile(NeonFile neonFile);

    /**
     * Unlike the one-argument overload, this one sends a list of NeonFileParameter with the
     * request.
     */
    void requestAddNeonFile(NeonFile neonFile, List<NeonFileParameter> params);

    void requestRemoveNeonFile(NeonFile neonFile);

    void setNeonFileActive(NeonFile neonFile, boolean active) throws SdkException;

    /**
     * Both this setter and isNeonFileDefaultActive take a NeonFileDefaultMode, so each call names
     * the mode it concerns.
     */
    void setNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode neonFileDefaultMode, boolean active)
            throws SdkException;

    boolean isNeonFileDefaultActive(NeonFile neonFile, NeonFileDefaultMode neonFileDefaultMode) throws SdkException;

    SecurityCategory getCurrentSecurityCategory() throws SdkException;

    /**
     * There are three separate queries per RfInterface: hardware support, hardware enablement and
     * active state. Only the active state has a setter here.
     */
    boolean isRfInterfaceHardwareSupported(RfInterface rfInterface) throws SdkException;

    boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws SdkException;

    boolean isRfInterfaceActive(RfInterface rfInterface) throws SdkException;

    void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws SdkException;

    /**
     * Needs a ReaderFoundReport and a power level, and declares no exception, so a failure can
     * only show up as an event.
     */
    void connectToReader(ReaderFoundReport readerFoundReport, int powerLevel);

    /**
     * Messages and passwords are raw byte arrays sent over the chosen RfInterface.
     */
    void sendLcMessageToReader(byte[] message, LcMessageMode lcMessageMode, RfInterface rfInterface)
            throws SdkException;

    void sendPasswordToReader(byte[] password, RfInterface rfInterface) throws SdkException;

    void sendLcMessageToBackendMobileApp(byte[] message) throws SdkException;

    /**
     * The project variant addresses the message through a NeonFile; the mobile-app variant takes
     * only the bytes.
     */
    void sendLcMessageToBackendProject(byte[] message, NeonFile neonFile) throws SdkException;

    int getNumberOfLcMessagesToBackend() throws SdkException;

    /**
     * Certificate pinning and LC project addressing mode each have a matching getter and setter.
     */
    boolean isCertificatePinningActive() throws SdkException;

    void setCertificatePinningActive(boolean active) throws SdkException;

    boolean isLcProjectAddressingModeActive() throws SdkException;

    void setLcProjectAddressingModeActive(boolean active) throws SdkException;

    /**
     * All five register methods declare SdkException, while their unregister counterparts declare
     * none.
     */
    void registerForBackendEvents(BackendEventListener listener) throws SdkException;

    void registerForNeonFileEvents(NeonFileEventListener listener) throws SdkException;

    void registerForReaderEvents(ReaderEventListener listener) throws SdkException;

    void registerForLcMessageEvents(LcMessageEventListener listener) throws SdkException;

    void registerForSdkEvents(SdkEventListener listener) throws SdkException;

    void unregisterForBackendEvents(BackendEventListener listener);

    void unregisterForNeonFileEvents(NeonFileEventListener listener);

    void unregisterForReaderEvents(ReaderEventListener listener);

    void unregisterForLcMessageEvents(LcMessageEventListener listener);

    void unregisterForSdkEvents(SdkEventListener listener);

    /**
     * Takes any listener typed as BaseEventListener rather than one specific listener kind.
     */
    void unregisterAnyEvents(BaseEventListener listener);
}
