/*
 * Wraps one SdkController engine behind the public TelmerexMobileSdkManager API, created once per
 * process through getInstance from an application or Service context. Nearly every public method
 * follows one pattern: checkAvailable, then precondition helpers such as requireStarted,
 * requireRegistered or the RF interface checks, then conversion of public API types into engine
 * types, then one engine call, with releaseCall in a finally block. Precondition and conversion
 * failures travel as DetailedSdkException and are then either wrapped into an SdkException
 * carrying an SdkError category, or handed to an engine outcome callback. start must succeed
 * before most calls, and registration is needed before backend and reader messaging,
 * synchronization and RF interface changes. Two methods that change file or interface activation
 * share one per-instance lock.
 */
package com.telmerex.mobile.sdk.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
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
import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;
import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.core2.SdkControllerImpl;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.LcMessageDestination;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.AddFileParameter;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.model.NeonFileData;
import com.telmerex.mobile.sdk.model.ReaderReportConverter;
import com.telmerex.mobile.sdk.model.SdkStatusMapper;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Public entry point of the SDK. Each call checks the SDK state before it reaches the engine.
 * Failures reach the caller in one of two ways: methods that declare SdkException rethrow them
 * wrapped, and void methods without throws pass the error to the engine's outcome callback
 * (onSynchronizeDone, onRegisterFailed, ...) instead.
 */
public class SdkManagerImpl implements TelmerexMobileSdkManager {

    /**
     * Monitor for the creation in getInstance; because it is static, it guards the single instance
     * shared by the whole process.
     */
    private static final Object lock = new Object();

    /**
     * Created lazily by getInstance and assigned only after the constructor has returned, so a
     * constructor that throws leaves it null and the next getInstance call tries the creation
     * again.
     */
    private static TelmerexMobileSdkManager instance = null;
    /**
     * Per-instance monitor held by setNeonFileActive and setRfInterfaceActive, so on one manager
     * those two never run their engine changes at the same time as each other or as a second call
     * of themselves.
     */
    private final Object eventLock;

    /**
     * The single controller every public method delegates to; the started and registered flags,
     * the listeners, the files and the interface states are all read from it, not kept in this
     * class.
     */
    private final SdkController engine;
    /**
     * Context chosen in getInstance, the application context or, when that is null, the Service
     * passed in; it is the context attached to the engine.
     */
    private static Context appContext;

    /**
     * Attaches the context before starting the engine, so start runs with it already set; a start
     * failure aborts construction, leaving no instance behind.
     */
    private SdkManagerImpl(Context context) throws SdkException {
        this.engine = new SdkControllerImpl();
        this.engine.attachContext(context);
        this.eventLock = new Object();
        try {
            this.engine.start();
        } catch (DetailedSdkException e) {
            // The engine's detailed error is mapped to an SdkStatus under GENERAL_ERROR, and
            // getInstance lets this exception reach its caller.
            throw new SdkException(
                    SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        }
    }

    /**
     * Returns the process-wide manager, creating it on the first successful call. The context
     * matters only on the creating call: once an instance exists, later calls return it even when
     * they pass null or a different context.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws SdkException {

        if(instance == null){
            synchronized (lock) {
                if(instance == null) {
                    // A null context is refused with GENERAL_ERROR before anything is stored, so a
                    // later call with a valid context can still create the instance.
                    if (context == null){
                        throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.GENERAL_ERROR,ErrorFactory.create(ResultCode.GENERAL_ERROR, "Context is null, not valid")));
                    }

                    // The application context is stored instead of the caller's context, so the
                    // long-lived singleton keeps no reference to a short-lived component such as
                    // an Activity.
                    appContext = context.getApplicationContext();
                    if (appContext == null && context instanceof Service) {
                        // If the application context is not available, fall back to the Service context
                        appContext = context;
                    }
                    // Reached with null only when the application context was null and the context
                    // was not a Service; that case fails like a null argument.
                    if (appContext == null) {
                        throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.GENERAL_ERROR,ErrorFactory.create(ResultCode.GENERAL_ERROR, "Context is null, not valid")));
                    }
                    // The constructor may throw SdkException; instance then stays null and the
                    // exception passes out of getInstance.
                    instance = new SdkManagerImpl(appContext);
                }
            }
        }
        return instance;

    }



    /**
     * Connects to a reader reported by a scan, always in the BLE central role. The report is
     * converted first, then the SDK must be started and BLE central must be both hardware-enabled
     * and active; powerLevel reaches the engine unchanged.
     */
    @Override
    public void connectToReader(final ReaderFoundReport readerFoundReport, final int powerLevel) {
        try {
            ReaderAdvertisement reader = null;
            // All failures here, including an invalid report, are reported through
            // onReaderConnectFailed and are never thrown.
            try {
                checkAvailable();
                reader = parseReaderReport(readerFoundReport);
                requireStarted();
                requireHardwareEnabled(BleRole.BLE_CENTRAL);
                requireRfActive(BleRole.BLE_CENTRAL);
                engine.connectToFoundReader(reader, powerLevel);
            } catch (DetailedSdkException ex) {
                // reader is still null when the failure came from checkAvailable or
                // parseReaderReport; the callback then gets the fixed UUID parsed below instead of
                // a reader's UUID.
                UUID readerUUID ;
                if (reader != null) {
                     readerUUID = reader.getReaderUuid();
                } else {
                    readerUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
                }
                // The failure is reported with the role BLE_CENTRAL, the same role the checks
                // above tested.
                engine.onReaderConnectFailed(ex.getError(), readerUUID, BleRole.BLE_CENTRAL);
            }
        } finally {
           releaseCall();
        }
    }

    /**
     * Lists every file the engine holds, with no state filter; needs a started SDK but not
     * registration.
     */
    @Override
    public List<NeonFile> getAllNeonFiles() throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            return engine.listNeonFiles();
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Translates the public state into the engine's FileState before querying; a state that
     * toFileState does not name queries FileState.unknown.
     */
    @Override
    public List<NeonFile> getAllNeonFilesWithState(final NeonFileState neonFileState) throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            return engine.getNeonFilesByState(toFileState(neonFileState));
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Reads the level cached in the engine rather than measuring it again, and maps each of the
     * five ProtectionLevel values to the SecurityCategory of the same name.
     */
    @Override
    public SecurityCategory getCurrentSecurityCategory() throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            ProtectionLevel securityCategory = engine.getCachedSecurityCategory();
            switch (securityCategory) {
                case NO_PROTECTION:
                    return SecurityCategory.NO_PROTECTION;
                case SW_PROTECTION:
                    return SecurityCategory.SW_PROTECTION;
                case NONE:
                    return SecurityCategory.NONE;
                case OS_PROTECTION:
                    return SecurityCategory.OS_PROTECTION;
                case HW_PROTECTION:
                    return SecurityCategory.HW_PROTECTION;
            }
            // Reached only when the cached level is none of the five mapped values; the catch
            // below turns it into an SdkException with GENERAL_ERROR.
            throw new DetailedSdkException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error"), "Error getting security category");
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }



    /**
     * Counts LC messages the engine holds for the backend. Unlike most getters this also requires
     * registration, so an unregistered SDK yields an SdkException rather than zero.
     */
    @Override
    public int getNumberOfLcMessagesToBackend() throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            requireRegistered();

            return engine.getLcMessageCount();
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        }  finally {
            releaseCall();
        }
    }

    /**
     * Runs no availability or state check, so the version can be read before start, and it
     * declares no checked exception.
     */
    @Override
    public String getVersion() {
        return engine.getSdkVersion();
    }

    /**
     * Accepts either an Android Intent or a Firebase RemoteMessage and triggers a backend
     * synchronization only when its collapse key equals synchDevice. A null message, another key,
     * a missing key or an object whose key cannot be read all return without effect; only a
     * not-started SDK raises SdkException.
     */
    @Override
    public void handlePushMessage(Object o) throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            if (o != null) {
                String action;
                if (o instanceof Intent) {
                    // Use pull model mechanism.
                    Intent extras =  (Intent)o;
                    // An Intent without a collapse_key extra is not a sync request and is ignored.
                    if (!extras.hasExtra("collapse_key")) {
                        //No synchronization necessary
                        return;
                    }
                    action = extras.getStringExtra("collapse_key");
                } else {
                    // Use push model mechanism.
                    // The Firebase RemoteMessage is read via reflection
                    try {
                        // The class is looked up by name at run time, so this code compiles
                        // without Firebase on the classpath; if the class is absent, the object is
                        // not a RemoteMessage or the call fails, the exception is swallowed and
                        // the message ignored.
                        Class clazz = Class.forName("com.google.firebase.messaging.RemoteMessage");
                        Method method = clazz.getDeclaredMethod("getCollapseKey");
                        action = (String) method.invoke(o);
                    } catch (Exception e ) {
                        //No synchronization necessary
                        return;
                    }
                }
                // A null collapse key, possible from either source, is treated like any other
                // non-matching key.
                if (action != null) {
                    // We use the collapse_key to determine which function should be executed
                    if (action.equals("synchDevice")) {
                        // synchronizeWithBackend reports its own failures, such as a missing
                        // registration, through onSynchronizeDone, so this call adds no exception
                        // to handlePushMessage.
                        synchronizeWithBackend();
                    }
                }
            }
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
             releaseCall();
        }
    }

        @Override
    public void initiateRegistrationWithBackend(final String emailOrPhoneNumber, final LcConfirmationMethod confirmationMethod) {
        // Forwards with no push token and no push type. toPushTokenType maps the null type to
        // PushTokenType.UNKNOWN.
        initiateRegistrationWithBackend(emailOrPhoneNumber, confirmationMethod, null, null);
    }

    /**
     * Reports the engine's certificate pinning flag, the one switched by
     * setCertificatePinningActive.
     */
    @Override
    public boolean isCertificatePinningActive() throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            return engine.isCertificatePinningEnabled();
        } catch (Exception e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Reports the engine's project addressing flag, the one set by
     * setLcProjectAddressingModeActive.
     */
    @Override
    public boolean isLcProjectAddressingModeActive() throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            return engine.isLcProjectAddressingMode();
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Resolves the public file to the engine's SdkFile with toFileEntry and the mode with
     * toDefaultScope, then asks whether that file is the default in that scope.
     */
    @Override
    public boolean isNeonFileDefaultActive(final NeonFile neonFile, final NeonFileDefaultMode neonFileDefaultMode) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            DefaultMode defaultMode = toDefaultScope(neonFileDefaultMode);
            return engine.isFileDefault(toFileEntry(neonFile), defaultMode);
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Requires a started SDK, so before start this throws SdkException instead of returning false.
     */
    @Override
    public boolean isRegisteredToBackend() throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            return engine.isSdkRegistered();
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Asks whether the interface is activated, the same condition requireRfActive checks before
     * connectToReader and before a deactivation in setRfInterfaceActive.
     */
    @Override
    public boolean isRfInterfaceActive(final RfInterface rfInterface) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            return engine.isInterfaceActivated(toRfInterfaceType(rfInterface));
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    @Override
    public boolean isRfInterfaceHardwareEnabled(final RfInterface rfInterface) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            // The interface is converted first, so an RfInterface without a BleRole mapping fails
            // with WRONG_PARAMETER before the engine is asked anything.
            BleRole bleRole = toRfInterfaceType(rfInterface);
            // The returned RfInterfaces value is not used here. Only isInterfaceHwEnabled decides the result.
            engine.getSupportedRfInterfaces();
            return engine.isInterfaceHwEnabled(bleRole);
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Reports whether the device supports an interface, taken from the RfInterfaces flags the
     * engine returns.
     */
    @Override
    public boolean isRfInterfaceHardwareSupported(final RfInterface rfInterface) throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            // This check runs before the support lookup, so for an interface whose hardware is not
            // enabled the method throws SdkException with INTERFACE_NOT_HW_ENABLED instead of
            // returning an answer.
            requireHardwareEnabled(toRfInterfaceType(rfInterface));

            RfInterfaces connection = engine.getSupportedRfInterfaces();
            switch (rfInterface) {
                case BLE_PERIPHERAL: return connection.isBlePeripheralSupported();
                case BLE_CENTRAL:    return connection.isBleCentralSupported();
                case NFC_HCE:        return connection.isHceSupported();
            }
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
        return false;
    }

    /**
     * Needs only availability, not a started SDK, and like isCertificatePinningActive it wraps any
     * Exception, not just DetailedSdkException.
     */
    @Override
    public boolean isStarted() throws SdkException {
        try {
            checkAvailable();
            return engine.isInitialized();
        } catch (Exception e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Adds a backend listener. A null listener is refused with WRONG_PARAMETER before the engine
     * is reached; the SDK does not have to be started, so listeners can be added before start.
     */
    @Override
    public void registerForBackendEvents(final BackendEventListener backendEventListener) throws SdkException {
        try {
            checkAvailable();
            requireListener(backendEventListener);
            engine.addBackendListener(backendEventListener);
        } catch (DetailedSdkException e) {
              throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Same null check and wrapping as registerForBackendEvents, for LC message listeners.
     */
    @Override
    public void registerForLcMessageEvents(final LcMessageEventListener lcMessageEventListener) throws SdkException {
        try {
            checkAvailable();
            requireListener(lcMessageEventListener);
            engine.addLcMessageListener(lcMessageEventListener);
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Same null check and wrapping as the other registerFor methods, for file listeners.
     */
    @Override
    public void registerForNeonFileEvents(final NeonFileEventListener neonFileEventListener) throws SdkException {
        try {
            checkAvailable();
            requireListener(neonFileEventListener);
            engine.addNeonFileListener(neonFileEventListener);
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
             releaseCall();
        }

    }

    /**
     * Same null check and wrapping, for reader listeners.
     */
    @Override
    public void registerForReaderEvents(final ReaderEventListener readerEventListener) throws SdkException {
        try {
            checkAvailable();
            requireListener(readerEventListener);
            engine.addReaderListener(readerEventListener);
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Same null check and wrapping, for SDK listeners.
     */
    @Override
    public void registerForSdkEvents(final SdkEventListener sdkEventListener) throws SdkException {
        try {
            checkAvailable();
            requireListener(sdkEventListener);
            engine.addSdkListener(sdkEventListener);
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
             releaseCall();
        }

    }

    /**
     * Completes a registration with the given token. Only a started SDK is required, and the token
     * is passed to the engine without any check here.
     */
    @Override
    public void registerWithBackend(final String token) {
        try {
            checkAvailable();
            requireStarted();
            // Errors are not thrown. They are handed to engine.onRegisterFailed.
            engine.registerWithToken(token);
        } catch (DetailedSdkException e) {
            engine.onRegisterFailed(e.getError());
        } finally {
             releaseCall();
        }
    }

    /**
     * Asks the backend to add a file. The file is resolved first.
     */
    @Override
    public void requestAddNeonFile(final NeonFile neonFile) {
        try {
            checkAvailable();
            requireStarted();
            SdkFile fileEntry;
            try {
                // A resolution failure reaches onAddFileRequestDone as a plain GENERAL_ERROR and
                // the detail inside the SdkException is dropped, while precondition failures in
                // the outer catch pass their own error.
                fileEntry = toFileEntry(neonFile);
            } catch (SdkException e) {
                engine.onAddFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR));
                return;
            }
            engine.sendAddFileRequest(fileEntry);
        } catch (DetailedSdkException e) {
            engine.onAddFileRequestDone(e.getError());
        } finally {
            releaseCall();
        }
    }

    /**
     * Same flow as the one-argument overload, plus key and value parameters sent with the request.
     */
    @Override
    public void requestAddNeonFile(final NeonFile neonFile, List<NeonFileParameter> params) {
        try {
            checkAvailable();
            requireStarted();
            SdkFile fileEntry;
            try {
                fileEntry = toFileEntry(neonFile);
            } catch (SdkException e) {
                engine.onAddFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR));
                return;
            }
            // null params stays null for the engine while an empty list becomes an empty
            // ArrayList, so the two cases reach the engine differently. Each NeonFileParameter
            // becomes an AddFileParameter with the same key and value, in list order; for example
            // params (a=1, b=2) give a two-element list [a=1, b=2].
            ArrayList<AddFileParameter> addFileParameters = null;
            if (params != null) {
                addFileParameters = new ArrayList<>(params.size());
                for (NeonFileParameter param : params) {
                    addFileParameters.add(new AddFileParameter(param.getKey(), param.getValue()));
                }
            }

            engine.sendAddFileRequest(fileEntry, addFileParameters);
        } catch (DetailedSdkException e) {
            engine.onAddFileRequestDone(e.getError());
        } finally {
            releaseCall();
        }

    }

    /**
     * Asks the backend to remove a file, using the add flow: resolution failures go to
     * onRemoveFileRequestDone as GENERAL_ERROR, precondition failures with their own error.
     */
    @Override
    public void requestRemoveNeonFile(final NeonFile neonFile) {
        try {
            checkAvailable();
            requireStarted();
            SdkFile fileEntry;
            try {
                fileEntry = toFileEntry(neonFile);
            } catch (SdkException e) {
                engine.onRemoveFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR));
                return;
            }
            engine.sendRemoveFileRequest(fileEntry);
        } catch (DetailedSdkException e) {
            engine.onRemoveFileRequestDone(e.getError());
        } finally {
            releaseCall();
        }
    }

    /**
     * Queues a message for the backend addressed to the mobile app, with no file identifier; needs
     * a started and registered SDK.
     */
    @Override
    public void sendLcMessageToBackendMobileApp(final byte[] bytes) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            requireRegistered();

            if (bytes == null) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message must not be null")));
            }
            // The copy is made before validation and storage, so later changes the caller makes to
            // its array affect neither the checked length nor the stored message.
            final byte[] data = bytes.clone();

            // At most 32768 bytes are accepted: 32768 passes, 32769 fails, and an empty array
            // passes.
            if(!isValidLcMessageLength(data)) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes")));
            }
            engine.storeLcMessageFromMobile(data, LcMessageDestination.LCMOB, null);
        } catch (DetailedSdkException e) {
             throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
             releaseCall();
        }

    }

    /**
     * Like sendLcMessageToBackendMobileApp, but addresses the message to the LC project of the
     * given file, with the same null, copy and 32768-byte rules.
     */
    @Override
    public void sendLcMessageToBackendProject(final byte[] bytes, final NeonFile neonFile) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            requireRegistered();

            if (bytes == null) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message must not be null")));
            }
            final byte[] data = bytes.clone();

            if(!isValidLcMessageLength(data)) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message must not be greater than 32768 bytes")));
            }

            // toFileEntry can find a file by definition name alone, and such a file may have no
            // file identifier yet; it is refused because the project message is stored against
            // that identifier.
            SdkFile fileEntry = toFileEntry(neonFile);
            if (!fileEntry.hasFileIdentifier()) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorFactory.create(ResultCode.GENERAL_ERROR, "File in wrong state")));
            }

           engine.storeLcMessageFromMobile(data, LcMessageDestination.LCPROJ, fileEntry.getFileIdentifier());

        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.LC_MESSAGE_TO_BACKEND_FAILED, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Sends a short message directly to a reader over the given interface; needs a started and
     * registered SDK.
     */
    @Override
    public void sendLcMessageToReader(final byte[] bytes, final LcMessageMode lcMessageMode, final RfInterface rfInterface) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            requireRegistered();

            FileEncoding fileEncoding;

            // The mode is checked before the bytes, so a null message with an unsupported mode
            // reports the mode error. PLAIN and ENCRYPTED_MACED_FILE_KEYS each map to the
            // FileEncoding of the same name, and any other mode fails with WRONG_PARAMETER.
            switch (lcMessageMode) {
                case PLAIN:
                    fileEncoding = FileEncoding.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    fileEncoding = FileEncoding.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default:
                    throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_SEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message mode is not supported")));
            }

            if (bytes == null) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_SEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message must not be null")));
            }
            final byte[] data = bytes.clone();

            // Reader messages have a 200-byte limit, far below the 32768 allowed for backend
            // messages: 200 passes and 201 fails with LC_MESSAGE_SEND_FAILED.
            if(!isShortMessageLength(data)) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.LC_MESSAGE_SEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes")));
            }

            // The interface is mapped only after all payload checks, so a payload error is
            // reported in preference to an unsupported interface.
            BleRole bleRole = toRfInterfaceType(rfInterface);
            engine.sendLcMessage(data, fileEncoding, bleRole);
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.LC_MESSAGE_SEND_FAILED, e));
        } finally {
           releaseCall();
        }
    }

    /**
     * Unlike sendLcMessageToReader, no registration is needed; the same copy and 200-byte limit
     * apply, with PASSWORD_SEND_FAILED as the category.
     */
    @Override
    public void sendPasswordToReader(final byte[] bytes, final RfInterface rfInterface) throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            if (bytes == null) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.PASSWORD_SEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "password must not be null")));
            }
            final byte[] data = bytes.clone();

            if(!isShortMessageLength(data)) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.PASSWORD_SEND_FAILED, ErrorFactory.create(ResultCode.WRONG_PARAMETER, "password can not be longer than 200 bytes")));
            }

            BleRole bleRole = toRfInterfaceType(rfInterface);
            engine.sendPassword(data, bleRole);
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.PASSWORD_SEND_FAILED, e));
        } finally {
            releaseCall();
        }
    }

    @Override
    public void setCertificatePinningActive(final boolean active) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            // The flag selects one of two separate engine calls rather than being passed through.
            if (active) engine.enableCertificatePinning();
            else engine.disableCertificatePinning();
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Stores the flag that isLcProjectAddressingModeActive reads back; needs only a started SDK.
     */
    @Override
    public void setLcProjectAddressingModeActive(final boolean active) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            engine.setLcProjectAddressingMode(active);
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }

    }

    /**
     * Activates or deactivates a file. The whole body runs under eventLock, so it cannot overlap
     * with another setNeonFileActive or with setRfInterfaceActive on this manager.
     */
    @Override
    public void setNeonFileActive(NeonFile neonFile, boolean active) throws SdkException {
        synchronized (eventLock) {
            try {
                checkAvailable();

                requireStarted();

                SdkFile fileEntry = toFileEntry(neonFile);
                // Activation and deactivation use different engine calls: activateNeonFile for
                // true, setFileActiveState with false for false.
                if (active) {
                    engine.activateNeonFile(fileEntry);

                } else {
                    engine.setFileActiveState(fileEntry, false);
                }
                // The activated flag of the SDK's own file object follows the request; a caller's
                // own NeonFile is left as it is
                if (neonFile instanceof NeonFileData) {
                    ((NeonFileData)neonFile).setActivated(active);
                }
            } catch (DetailedSdkException e) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.SET_NEON_FILE_ACTIVE_FAILED, e));
            } finally {
                releaseCall();
            }
        }
    }

    /**
     * Sets or clears a file's default status in the scope given by the mode, using the same
     * conversions as isNeonFileDefaultActive.
     */
    @Override
    public void setNeonFileDefaultActive(final NeonFile neonFile, final NeonFileDefaultMode neonFileDefaultMode, final boolean active) throws SdkException {
        try {
            checkAvailable();
            requireStarted();
            DefaultMode defaultMode = toDefaultScope(neonFileDefaultMode);
            engine.setFileDefault(toFileEntry(neonFile), defaultMode, active);

        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Queues the push token in the engine without requiring registration. A null pushType is sent
     * as PushTokenType.UNKNOWN and an unmapped type fails with SdkException GENERAL_ERROR.
     */
    @Override
    public void setPushToken(final String pushToken, final PushType pushType) throws SdkException {
        try {
            checkAvailable();
            requireStarted();

            engine.queuePushToken(pushToken, toPushTokenType(pushType));
        } catch (DetailedSdkException e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
             releaseCall();
        }
    }

    /**
     * Turns an RF interface on or off under eventLock, after start and registration.
     */
    @Override
    public void setRfInterfaceActive(final RfInterface rfInterface, final boolean active) throws SdkException {
        synchronized (eventLock) {
            try {
                checkAvailable();
                requireStarted();
                requireRegistered();

                BleRole bleRole = toRfInterfaceType(rfInterface);
                // Hardware must be enabled in both directions; only deactivation also requires the
                // interface to be active, so activating an interface that is already active is not
                // refused here.
                requireHardwareEnabled(bleRole);
                if (active) {
                    engine.registerInterface(bleRole);
                } else {
                    requireRfActive(bleRole);
                    engine.unregisterInterface(bleRole);
                }
            } catch (DetailedSdkException e) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.SET_RF_INTERFACE_ACTIVE_FAILED, e));
            } finally {
                releaseCall();
            }
        }
    }

    /**
     * The one call that starts the SDK, so it checks only availability; requireStarted would
     * refuse it. A NullPointerException from the engine call is caught along with engine errors
     * and wrapped the same way with GENERAL_ERROR.
     */
    @Override
    public void start(long configId, String clientId, String secret, String backendUrl) throws SdkException {
        try {
            checkAvailable();

            engine.startSdk(configId, clientId, secret, backendUrl);

        } catch (NullPointerException | DetailedSdkException e) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        } finally {
            releaseCall();
        }
    }

    /**
     * Asks the engine to synchronize with the backend; needs a started and registered SDK.
     */
    @Override
    public void synchronizeWithBackend() {
        try {
            checkAvailable();

            requireStarted();
            requireRegistered();

            engine.synchronizeWithBackend();
        } catch (DetailedSdkException e) {
            // Failures are reported through onSynchronizeDone. The method never throws.
            engine.onSynchronizeDone(e.getError());
        } finally {
            releaseCall();
        }
    }

    /**
     * Removes a listener of any kind through removeBaseListener. null is ignored and a
     * DetailedSdkException is swallowed, so the caller never learns of a failure.
     */
    @Override
    public void unregisterAnyEvents(final BaseEventListener baseEventListener) {
        try {
            checkAvailable();
            if (baseEventListener != null ) engine.removeBaseListener(baseEventListener);
        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    /**
     * Same silent behaviour as unregisterAnyEvents, limited to backend listeners; the matching
     * methods below do the same for their own listener kinds.
     */
    @Override
    public void unregisterForBackendEvents(final BackendEventListener backendEventListener) {
        try {
            checkAvailable();

            if (backendEventListener != null ) engine.removeBackendListener(backendEventListener);

        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    @Override
    public void unregisterForLcMessageEvents(final LcMessageEventListener lcMessageEventListener) {
        try {
            checkAvailable();
            if (lcMessageEventListener != null ) engine.removeLcMessageListener(lcMessageEventListener);
        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    @Override
    public void unregisterForNeonFileEvents(final NeonFileEventListener neonFileEventListener) {
        try {
            checkAvailable();
            if (neonFileEventListener != null ) engine.removeNeonFileListener(neonFileEventListener);
        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    @Override
    public void unregisterForReaderEvents(final ReaderEventListener readerEventListener) {
        try {
            checkAvailable();
            if (readerEventListener != null ) engine.removeReaderListener(readerEventListener);
        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    @Override
    public void unregisterForSdkEvents(final SdkEventListener sdkEventListener) {
        try {
            checkAvailable();
            if (sdkEventListener != null ) engine.removeSdkListener(sdkEventListener);
        } catch (DetailedSdkException e) {
        } finally {
            releaseCall();
        }

    }

    /**
     * Needs only a started SDK, not a registration; failures go to onUnregisterDone rather than
     * being thrown.
     */
    @Override
    public void unregisterWithBackend() {
        try {
            checkAvailable();

            requireStarted();
            engine.unregisterFromBackend();
        } catch (DetailedSdkException e) {
            engine.onUnregisterDone(e.getError());
        } finally {
            releaseCall();
        }

    }

    /**
     * Starts a registration with an email address or phone number and an optional push token.
     * Errors are never thrown; they go to onRegistrationInitFailed.
     */
    @Override
    public void initiateRegistrationWithBackend(final String emailOrPhoneNumber,
                                                final LcConfirmationMethod confirmationMethod,
                                                final String pushToken,
                                                final PushType pushType) {
        try {

            checkAvailable();
            requireStarted();

            ConfirmationMethod cm;
            // EMAIL and SMS map one-to-one, and any other value becomes ConfirmationMethod.NONE
            // instead of an error.
            switch (confirmationMethod) {
                case EMAIL:
                    cm = ConfirmationMethod.EMAIL;
                    break;
                case SMS:
                    cm = ConfirmationMethod.SMS;
                    break;
                default:
                    cm= ConfirmationMethod.NONE;
                    break;
            }
            PushTokenType pushTokenType ;

            // A push type that toPushTokenType does not recognize is reported through onRegistrationInitFailed
            // with "Unknown Push Token type", and nothing is sent.
            try {
                pushTokenType = toPushTokenType(pushType);
            } catch (DetailedSdkException e) {
                engine.onRegistrationInitFailed(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Unknown Push Token type"));
                return;
            }

            // The contact string and push token reach the engine unchecked, together with the
            // converted token type and confirmation method.
            engine.startRegistration(emailOrPhoneNumber, pushToken, pushTokenType , cm);

        } catch (DetailedSdkException e) {
            engine.onRegistrationInitFailed(e.getError());
        } finally {
            releaseCall();
        }

    }

    /**
     *
     * Helper method that makes sure that the SDK is currently started.
     *
     * @throws DetailedSdkException if the SDK is currently not started.
     */
    private void requireStarted() throws DetailedSdkException {
        // isInitialized is the same flag that isStarted returns.
        if (!engine.isInitialized()) {

            // NOT_STARTED is the code every method using this check reports until start has
            // succeeded.
            throw new DetailedSdkException(ErrorFactory.create(ResultCode.NOT_STARTED, "SDK is not started. Call start(...) at least once."), "SDK is not started. Call start(...) at least once.");
        }
    }

    /**
     * The error object is built on every call, even when the check passes; it carries
     * INTERFACE_NOT_HW_ENABLED, and the exception text names the role.
     */
    private void requireHardwareEnabled(BleRole bleRole) throws DetailedSdkException {
        OperationResult error = ErrorFactory.create(ResultCode.INTERFACE_NOT_HW_ENABLED, "RF Interface not hardware enabled");
        if (!engine.isInterfaceHwEnabled(bleRole)) {
            throw new DetailedSdkException(error, "Rf Interface "+bleRole+"not active");
        }
    }

    /**
     * Used by connectToReader for BLE_CENTRAL and by setRfInterfaceActive before a deactivation;
     * failures carry INTERFACE_NOT_ACTIVE.
     */
    private void requireRfActive(BleRole bleRole) throws DetailedSdkException {
        OperationResult error = ErrorFactory.create(ResultCode.INTERFACE_NOT_ACTIVE, "RF Interface not active");
        if (!engine.isInterfaceActivated(bleRole)){
            throw new DetailedSdkException(error, "Rf Interface "+bleRole+"not active");
        }
    }

    /**
     * Required by backend and reader messaging, the LC message count, synchronization and RF
     * interface changes; failures carry SDK_NOT_REGISTERED.
     */
    private void requireRegistered() throws DetailedSdkException {
        OperationResult error = ErrorFactory.create(ResultCode.SDK_NOT_REGISTERED, "SDK is not registered.");
        if (!engine.isSdkRegistered()) {
            throw new DetailedSdkException(error, "SDK is not registered.");
        }
    }

    /**
     * Shared by every registerFor method; only null is refused, so a listener added twice reaches
     * the engine both times.
     */
    private void requireListener(final BaseEventListener eventListener) throws DetailedSdkException {
        if (eventListener == null) {
            throw new DetailedSdkException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Listener is not valid"), "Listener is not valid");
        }
    }

    /**
     * Helper method to checks if short messages (used with sendLcMessageToReader() and sendPasswordToReader()) are accepted with regards to their length.
     *
     * @param message
     * @return true if message length is ok, false if message length is not valid
     */
    private boolean isShortMessageLength(byte[] message) throws SdkException {
        if (message == null) {
            return false;
        }

        // The bound is inclusive: lengths 0 through 200 are valid, while null counts as invalid
        // instead of throwing.
        if (message.length <= 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Helper method to checks if messages (used with sendLcMessageToBackend...()) are accepted with regards to their length.
     *
     * @param message
     * @return true if message length is ok, false if message length is not valid
     */
    private boolean isValidLcMessageLength(byte[] message) throws SdkException {
        if (message == null) {
            return false;
        }

        // Also inclusive: lengths 0 through 32768 are valid and 32769 is not.
        if (message.length <= 32768) {
            return true;
        } else {
            return false;
        }
    }

    private void checkAvailable() throws DetailedSdkException {
    }

    private void releaseCall() {
    }

    /**
     * Two distinct failures share READER_FOUND_REPORT_INVALID: a null report, and a report the
     * converter rejects by returning null.
     */
    private ReaderAdvertisement parseReaderReport(final ReaderFoundReport readerFoundReport) throws DetailedSdkException {
        if (readerFoundReport == null) {
            throw new DetailedSdkException(ErrorFactory.create(ResultCode.READER_FOUND_REPORT_INVALID, "Reader found report is null"), "Reader found report is null");
        }
        ReaderAdvertisement reader = ReaderReportConverter.toReaderAdvertisement(readerFoundReport);

        if (reader == null){
            throw new DetailedSdkException(ErrorFactory.create(ResultCode.READER_FOUND_REPORT_INVALID, "Reader found report is not valid"), "Reader found report is not valid");
        }
        return reader;

    }

    /**
     * Looks up the engine's SdkFile for a public NeonFile. Every failure, including the null and
     * missing-identifier cases thrown inside the try, is caught below and rewrapped as
     * SdkException with GENERAL_ERROR.
     */
    private SdkFile toFileEntry(final NeonFile neonFile) throws SdkException {
        try {
            if (neonFile == null) {
                throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.GENERAL_ERROR, ErrorFactory.create(ResultCode.FILE_INVALID, "File not valid")));
            }
            // A file id takes precedence: when a file has both a file id and a definition name,
            // only the id is used. Both lookups pair it with the file's LC project id.
            if (neonFile.hasFileId()) {
                final FileIdentifier id = new FileIdentifier(neonFile.getLcProjectId(), neonFile.getFileId());
                return engine.findFileByIdentifier(id);
            } else if (neonFile.hasFileDefinitionName()) {
                final FileDefinitionIdentifier id = new FileDefinitionIdentifier(neonFile.getLcProjectId(), neonFile.getFileDefinitionName());
                return engine.findFileByDefinition(id);
            }
            // Reached when the file has neither a file id nor a definition name.
            throw new SdkException(SdkStatusMapper.toSdkStatusFromResult(SdkError.GENERAL_ERROR, ErrorFactory.create(ResultCode.FILE_INVALID, "File not valid")));

        } catch (Exception e) {
            throw new SdkException(SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, e));
        }

    }

    /**
     * Each named NeonFileState maps to the engine state of the same meaning. The default branch
     * sends any other value to FileState.unknown instead of failing; a null state throws
     * NullPointerException from the switch.
     */
    private FileState toFileState(final NeonFileState fileState) {
        switch (fileState) {
            case AVAILABLE:
                return FileState.available;
            case DEPLOY_IN_PROGRESS:
                return FileState.deploy_in_progress;
            case DEPLOYED:
                return FileState.deployed;
            case REMOVE_IN_PROGRESS:
                return FileState.remove_in_progress;
            case REMOVED:
                return FileState.removed;
            case REQUEST_ADD:
                return FileState.request_add;
            case REQUEST_REMOVE:
                return FileState.request_remove;
            case REJECTED:
                return FileState.rejected;
            default:
                return FileState.unknown;
        }
    }


    /**
     * NFC_HCE maps to BleRole.HCE, so BleRole covers the NFC interface as well as both BLE roles;
     * any other value fails with WRONG_PARAMETER, and null throws NullPointerException from the
     * switch.
     */
    private BleRole toRfInterfaceType(final RfInterface rfInterface) throws DetailedSdkException {
        switch (rfInterface) {
            case BLE_PERIPHERAL:
                return BleRole.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return BleRole.BLE_CENTRAL;
            case NFC_HCE:
                return BleRole.HCE;
        }
        throw new DetailedSdkException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, "RF interface not supported"), "RF interface not supported");
    }

    /**
     * MOBILE_APP_DEFAULT is the engine's GLOBAL_DEFAULT and LC_PROJECT_DEFAULT its
     * PROJECT_DEFAULT; any other value fails with WRONG_PARAMETER.
     */
    private DefaultMode toDefaultScope(final NeonFileDefaultMode defaultFileScope) throws DetailedSdkException {
        switch (defaultFileScope) {
            case MOBILE_APP_DEFAULT:
                return DefaultMode.GLOBAL_DEFAULT;
            case LC_PROJECT_DEFAULT:
                return DefaultMode.PROJECT_DEFAULT;
        }
        throw new DetailedSdkException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Unknown File Default mode"), "Unknown File Default mode");
    }

    private PushTokenType toPushTokenType(final PushType pushType) throws DetailedSdkException {
        // null is accepted and becomes UNKNOWN, which is how the two-argument
        // initiateRegistrationWithBackend sends no push type; FCM and GCM map by name, and other
        // values fail with WRONG_PARAMETER.
        if (pushType == null) return PushTokenType.UNKNOWN;

        switch (pushType) {
            case FCM:
                return PushTokenType.FCM;
            case GCM:
                return PushTokenType.GCM;
        }
        throw new DetailedSdkException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Unknown Push Type"), "Unknown Push Type");
    }
}
