package com.telmerex.mobile.sdk.core2;

import android.content.Context;

import com.telmerex.mobile.sdk.activation.ActivationError;
import com.telmerex.mobile.sdk.activation.ActivationManager;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.backend.BackendException;
import com.telmerex.mobile.sdk.backend.BackendService;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.AddFileParameter;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoCache;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoException;
import com.telmerex.mobile.sdk.event.EventDispatcher;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.SubFileHandle;
import com.telmerex.mobile.sdk.file2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.LcMessageDirection;
import com.telmerex.mobile.sdk.file2.LcMessageDestination;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.filemanager.FileManager;
import com.telmerex.mobile.sdk.filemanager.FileManagerException;
import com.telmerex.mobile.sdk.lcmessage.LcMessageException;
import com.telmerex.mobile.sdk.lcmessage.LcMessageManager;
import com.telmerex.mobile.sdk.plugin.PluginManagerImpl;
import com.telmerex.mobile.sdk.serialization.SdkStorage;
import com.telmerex.mobile.sdk.storage.StorageException;
import com.telmerex.mobile.sdk.model2.FileDefinitionId;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.session2.BackendSession;
import com.telmerex.mobile.sdk.api.Transport;
import com.telmerex.mobile.sdk.api.TransportException;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Central controller behind the SDK facade. It owns the storage, backend session, transport plugin
 * and the file, activation, device-info and LC message managers, and routes their callbacks to the
 * event dispatcher. start() must run before anything that touches events, files, interfaces,
 * deviceInfo, lcMessages or backend. startSdk() must run before anything that touches plugin or
 * storage.
 */
public class SdkControllerImpl implements SdkController {

    /**
     * Built once in startSdk() and handed this controller through setController(), so the plugin
     * can call back into the on...() methods of this class.
     */
    private Transport plugin;
    /**
     * Created in start() and initialised with getSdkVersion(). configureBackend() then sets its
     * URL, trust, user name and password again on every startSdk() call.
     */
    private BackendService backend;
    /**
     * Opened on the first startSdk() run with this controller passed to its constructor. It holds
     * the registration flag, ids, device-info fields, files and LC message data that the getters
     * below read.
     */
    private SdkStorage storage;

    /**
     * All five managers are created together in start(), and each one receives this controller.
     */
    private FileManager files;
    private EventDispatcher events;
    private ActivationManager interfaces;
    private DeviceInfoCache deviceInfo;
    private LcMessageManager lcMessages;

    /**
     * Registration handle from onRegistrationInitialized(), which completeSetup() stores as the
     * mobile app instance id. It is set to null after a successful onRegisterDone() or after
     * onRegistrationInitFailed(), and getPendingRegistration() throws in that state.
     */
    private String pendingRegistration = "";
    /**
     * Interfaces, push token and push type captured by startRegistration(), so that
     * onRegisterDone() persists the values that were sent with the registration request.
     */
    private RfInterfaces pendingInterfaces = null;
    private String pendingPushToken = null;
    private PushTokenType pendingPushType = null;

    /**
     * forceSync is passed to startSync() and is set from metaDataChanged. certificatePinning
     * starts enabled and decides which trust mode configureBackend() applies.
     */
    private boolean forceSync = false,
            certificatePinning = true;

    private FileManagerException pendingFileError = null;

    /**
     * Stays null until attachContext() runs. The first startSdk() passes whatever is stored here
     * to the plugin manager and storage constructors.
     */
    private Context context = null;

    /**
     * In-memory copy of the stored instance id. loadRegistrationState() and
     * setMobileAppInstanceId() fill it and cleanUp() resets it. getMobileAppInstanceId() returns
     * this field without reading storage.
     */
    private String registeredInstanceId = "";

    /**
     * mobileAppId is used for interface registration and LC message records. It is read from
     * storage when the SDK is registered, or written from the configId argument when it is not.
     * configId holds the argument of the last startSdk() call and is used by startRegistration()
     * and onRegisterDone(), so both values stay 0 until startSdk() runs.
     */
    private long mobileAppId = 0L,
            configId = 0L;

    /**
     * syncing blocks overlapping syncs, and sendingDeviceInfo makes queueDeviceInfo() only queue.
     * registrationPending gates registerWithToken(), and registered mirrors the stored flag.
     * metaDataChanged turns the next sync into a forced one, and initialized marks the one-time
     * part of startSdk() as done.
     */
    private boolean syncing = false,
            sendingDeviceInfo = false,
            registrationPending = false,
            registered = false,
            metaDataChanged = false,
            initialized = false;

    /**
     * Single permit, so at most one plugin operation holds the lock at a time. It is taken by
     * acquireOperationLock() and given back by releaseOperationLock(). Every successful acquire needs exactly one
     * matching releaseOperationLock(), otherwise later callers block until the 5 s timeout.
     */
    private Semaphore operationLock = new Semaphore(1);

    @Override
    public String getSavedManufacturer() throws DetailedSdkException {

        try {
            return this.storage.readManufacturer();

        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getSdkVersion() {

        // Fixed string that start() uses to initialise the backend session and that
        // getSdkVersionBytes() converts for the plugin.
        return "3.0.5.0";
    }

    @Override
    public boolean isCertificatePinningEnabled() {

        return this.certificatePinning;
    }

    @Override
    public JSONArray getPendingLcMessages() throws DetailedSdkException {

        try {

            return this.lcMessages.takeWaitingMessages();

        } catch (LcMessageException e) {

            throw new DetailedSdkException(e.getError(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public PushTokenType getSavedPushType() throws DetailedSdkException {

        try {
            return this.storage.readPushType();

        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public int getSize() throws DetailedSdkException {

        try {

            return this.storage.getDatabaseVersion();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while remove pending lc messages");
        }
    }

    @Override
    public DeviceInfo getSavedDeviceInfo() throws DetailedSdkException {

        try {

            // Built from the values saved in storage. getCurrentDeviceInfo(), by contrast, builds
            // from the running device, and onDeviceInfoSent() merges that result with a queued
            // entry.
            return this.deviceInfo.createFromStorage();

        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public ArrayList<SdkFile> loadStoredFiles() throws DetailedSdkException {

        try {
            // Reads straight from storage and bypasses the file manager that listNeonFiles() and
            // getFileInfos() go through.
            return storage.readSdkFiles();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public List<NeonFile> listNeonFiles() throws DetailedSdkException {

        try {

            return this.files.getNeonFiles();

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting files", exception);
        }
    }

    @Override
    public List<SdkFile> getAllFiles() throws DetailedSdkException {

        try {

            return this.files.getPendingFiles();

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting files", exception);
        }
    }

    @Override
    public List<FileInfo> getFileInfos() throws DetailedSdkException {

        try {

            return this.files.getFileInfos();

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting file info");
        }
    }

    @Override
    public synchronized void attachContext(Context context) {
        // Uses the same monitor as startSdk() and isInitialized(), so the context cannot change
        // while startSdk() is building the plugin and storage from it.
        this.context = context;
    }

    @Override
    public void acquireOperationLock() throws DetailedSdkException {

        try {

            // Waits at most 5000 ms for the single permit. The timeout throw is itself caught by
            // the catch below and wrapped again, as an interruption would be, so in every failure
            // case the caller receives a DetailedSdkException carrying GENERAL_ERROR.
            if (!this.operationLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {

                OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error");
                throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ");
            }

        } catch (Exception e) {

            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ", e);
        }
    }

    /**
     * When registered, it resets the backend session, and the outcome arrives later through
     * onUnregisterDone(OperationResult). When not registered, it reports SDK_NOT_REGISTERED at once. Failures are
     * routed the same way and never thrown.
     */
    @Override
    public void unregisterFromBackend() {
        try {
            if (this.isSdkRegistered()) {
                this.backend.unregisterInstance();

            } else {

                this.onUnregisterDone(ErrorFactory.create(ResultCode.SDK_NOT_REGISTERED, "not registered"));
            }

        } catch (DetailedSdkException | BackendException e) {
            // isSdkRegistered() declares DetailedSdkException, so it is caught here together with
            // backend errors and turned into the same unregister event.
            this.onUnregisterDone(e.getError());
        }
    }

    @Override
    public void onRemoveFileRequestDone(OperationResult error) {

        this.events.notifyRequestRemoveNeonFileDone(error);
    }

    @Override
    public String getSavedModel() throws DetailedSdkException {
        try {
            return this.storage.readModel();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void onAddFileRequestDone(OperationResult error) {

        this.events.notifyRequestAddNeonFileDone(error);
    }

    @Override
    public SdkFile findFileByName(FileName filename) throws DetailedSdkException {

        try {

            return this.files.findByFileName(filename);

        } catch (FileManagerException e) {

            throw new DetailedSdkException(e.getError(), "Error getting file with filename " + filename, e);
        }
    }

    @Override
    public boolean isFileDefault(SdkFile file, DefaultMode mode) throws DetailedSdkException {

        try {
            return this.files.isDefault(file, mode);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting default mode for file " + file, exception);
        }
    }

    @Override
    public List<NeonFile> getNeonFilesByState(FileState state) throws DetailedSdkException {

        try {

            return this.files.getFilesByState(state);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting files", exception);
        }
    }

    @Override
    public void synchronizeWithBackend() {

        try {

            try {

                // Queued device information is flushed before the sync starts. A flush failure is
                // dropped so that it never blocks the sync.
                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            // A sync that is already running absorbs this call: there is no second startSync() and
            // no started event. The running sync's onSynchronizeDone() clears the flag.
            if (this.syncing) {
                return;
            }

            // A metadata change noted by checkMetaData() or by an earlier forced sync is consumed
            // here as one forced sync. Example: metaDataChanged true gives forceSync true,
            // metaDataChanged false and then startSync(true).
            if (this.metaDataChanged) {

                this.forceSync = true;
                this.metaDataChanged = false;
            }

            // Set before startSync(), so that if startSync() throws, the onSynchronizeDone() call
            // in the catch resets it together with forceSync. Otherwise the backend's later
            // onSynchronizeDone() resets it.
            this.syncing = true;
            this.backend.startSync(this.forceSync);

            // Listeners hear about the start only after startSync() has returned without throwing.
            this.notifySynchronizeStarted();

        } catch (BackendException e) {
            this.onSynchronizeDone(e.getError());
        }
    }

    /**
     * Only available or rejected files can be activated, and other states are reported as
     * WRONG_FILE_STATE. A null parameter list requests a plain status update, while a non-null list,
     * even an empty one, sends those items. Every failure is reported through the event and never
     * thrown.
     */
    @Override
    public void sendAddFileRequest(SdkFile file, List<AddFileParameter> addFileParameters) {

        try {

            try {

                // As in synchronizeWithBackend(), queued device information is flushed before the
                // request and flush errors are ignored.
                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            FileState state = file.getFileStatus();

            if (state != FileState.available &&
                    state != FileState.rejected) {

                this.onAddFileRequestDone(ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "File has wrong state " + file.getFileStatus()));
                return;
            }

            // The backend request names the file by the project id and definition name from its
            // definition identifier, not by a deployed file id.
            FileDefinitionId fileDefinitionId = new FileDefinitionId(file.getFileDefinitionIdentifier().getProjectId(), file.getFileDefinitionIdentifier().getFileDefinitionName());

            if (addFileParameters == null) {
                this.backend.requestAddFile(fileDefinitionId);

            } else {
                this.backend.requestAddFileWithParameters(fileDefinitionId, addFileParameters);
            }

        } catch (BackendException e) {
            this.onAddFileRequestDone(e.getError());

        } catch (Exception e) {
            // Any other exception becomes a bare GENERAL_ERROR with no cause attached, still
            // delivered through the add-file event.
            this.onAddFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR));
        }
    }

    @Override
    public void sendAddFileRequest(SdkFile file) {

        // Passes null, so the request goes to requestAddFile() without parameters.
        this.sendAddFileRequest(file, null);
    }

    /**
     * Once started, a fatal error or a backend remote error wipes local registration data, and
     * errors from that wipe are ignored. Listeners are notified in every case.
     */
    @Override
    public void onUnregisterDone(OperationResult result) {

        // Example: a non-fatal result of any other kind leaves local registration data in place,
        // and the listeners are told all the same.
        if (this.isInitialized() && (result.isFatal() || result.getKind() == OperationResult.ErrorKind.BACKEND_REMOTE_ERROR)) {

            try {
                this.cleanUp();

            } catch (DetailedSdkException ignored) {
            }

        }

        this.events.notifyUnregisteredDone(result);
    }

    /**
     * Only deployed files are accepted. The outcome goes to the remove-file event and is never
     * thrown.
     */
    @Override
    public void sendRemoveFileRequest(SdkFile file) {

        try {

            try {

                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            if (file.getFileStatus() != FileState.deployed) {

                this.onRemoveFileRequestDone(ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "File has wrong state " + file.getFileStatus()));
                return;
            }

            // Removal addresses the deployed file by project id and file id. The FileName
            // constructor can reject these with FileNameException, which is handled below.
            FileName filename = new FileName(file.getFileIdentifier().getProjectId(), file.getFileIdentifier().getFileId());

            this.backend.removeFile(filename);

        } catch (FileNameException exception) {

            this.onRemoveFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", exception));

        } catch (BackendException e) {

            this.onRemoveFileRequestDone(e.getError());

        } catch (Exception e) {

            this.onRemoveFileRequestDone(ErrorFactory.create(ResultCode.GENERAL_ERROR));
        }
    }

    @Override
    public void storeLcMessageFromMobile(byte[] data, LcMessageDestination lcMessageSource, FileIdentifier filename) throws DetailedSdkException {

        try {

            // A null filename is accepted for every destination except LCPROJ.
            if (lcMessageSource == LcMessageDestination.LCPROJ && filename == null) {

                OperationResult detail = ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Filename must be valid");
                throw new DetailedSdkException(detail, "Error while store LC message from mobile");
            }

            // Recorded as a mobile-originated message with the current mobileAppId and instance
            // id, and BleRole.UNKNOWN as its role.
            this.lcMessages.store(LcMessageDirection.MOB, lcMessageSource, filename, this.mobileAppId, this.getMobileAppInstanceId(), BleRole.UNKNOWN, data);

        } catch (LcMessageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while store LC message from mobile");
        }
    }

    @Override
    public void removeNeonFileListener(NeonFileEventListener listener) {

        this.events.removeNeonFileListener(listener);
    }

    @Override
    public void registerWithToken(String token) {

        try {

            // registrationPending is set only by onRegistrationInitialized(). It is cleared by a
            // successful onRegisterDone() or by onRegistrationInitFailed(), so a token is
            // forwarded only between those points.
            if (this.registrationPending) {

                this.backend.completeRegistration(token);

            } else {

                // Without a pending registration the token is not sent, and listeners receive a
                // registration-finished event carrying GENERAL_ERROR.
                this.onRegisterFailed(ErrorFactory.create(ResultCode.GENERAL_ERROR, "no pending registration"));
            }

        } catch (BackendException e) {

            this.onRegisterFailed(e.getError());
        }
    }

    public byte[] getSdkVersionBytes() throws DetailedSdkException {

        try {

            // Converted by ErrorFactory.toBase64. setPluginSdkVersion() passes the result to the
            // plugin during the first startSdk() run.
            return ErrorFactory.toBase64(this.getSdkVersion());

        } catch (ServiceException e) {

            throw new DetailedSdkException(e.getError(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public JSONArray getStoredFilesJson() throws DetailedSdkException {

        try {

            return this.storage.getFilesJson();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while fetch pending LC Message");
        }
    }

    @Override
    public void enableCertificatePinning() throws DetailedSdkException {

        // Does nothing when pinning is already on. The flag flips before setTrust() so that later
        // configureBackend() calls use the new mode, and a BackendException puts it back so the
        // flag keeps matching the trust setting last applied to the backend.
        if (!this.certificatePinning) {

            this.certificatePinning = true;

            try {

                this.backend.setTrust(true, getCertificates());

            } catch (BackendException e) {

                this.certificatePinning = false;

                throw new DetailedSdkException(e.getError(), "Error while enable certificate pinning");
            }
        }

    }

    @Override
    public void releaseOperationLock() {
        // Call this only after a successful acquireOperationLock(). Semaphore.release() does not
        // check ownership, so an extra release raises the permit count above one.
        this.operationLock.release();
    }

    @Override
    public synchronized void startSdk(long configId, String clientId, String secret, String backendUrl) throws DetailedSdkException {

        try {

            // On the first run the plugin is created and given its security category and SDK
            // version before any registration state is loaded from storage.
            if (!this.initialized) {

                this.plugin = new PluginManagerImpl(this.context);
                this.plugin.setController(this);
                this.plugin.createPlugin();

                this.storage = new SdkStorage(this.context, this);
                this.storage.open();

                // The protection level cached by storage is applied to the plugin before
                // registration data, files or device ids reach it.
                ProtectionLevel level = this.storage.getCachedProtectionLevel();

                this.plugin.applySecurityCategory(level);
                setPluginSdkVersion();

                // Needs both plugin and storage, which is why it comes after them. When storage
                // reports registered, it loads ids, files and the LC counter and runs the plugin
                // metadata and file checks.
                this.loadRegistrationState();
            }

            // Runs on every call, repeated calls after initialisation included, before the backend
            // is reconfigured.
            this.plugin.stopInterfaces();

            // URL, credentials and trust are applied again on every call, so a later startSdk()
            // can point the session at a different server.
            this.configureBackend(clientId, secret, backendUrl);

            if (!this.initialized) {

                // There are two startup paths. A valid database is backed up under configId and,
                // if registered, its device information is rebuilt and queued. Otherwise configId
                // becomes the mobile app id (only when not registered) and the saved device
                // information is queued.
                if (this.storage.isDatabaseValid()) {

                    this.storage.backupAll(configId);

                    if (this.isStoredRegistered()) {

                        this.setupDeviceInfo();
                    }

                } else {

                    this.storeMobileAppId(configId);

                    // isSdkRegistered() reflects what loadRegistrationState() read above. A
                    // migrated store sends quietly and swallows errors. Otherwise errors from
                    // sendCurrentDeviceInfo() leave startSdk(), because only Transport and Storage
                    // exceptions are caught, and initialized stays false.
                    if (this.isSdkRegistered()) {

                        if (this.storage.isMigrated()) {

                            this.sendDeviceInfoQuietly();

                        } else {

                            this.sendCurrentDeviceInfo();
                        }
                    }
                }
            }

            // configId is taken from the argument on every call, even after initialisation, and later
            // registration uses this value.
            this.configId = configId;

            // Set last, so an exception anywhere above leaves the one-time block to run again on
            // the next call, which rebuilds the plugin and storage.
            this.initialized = true;

        } catch (TransportException | StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public int readStoredSetting(int tableIndex) throws DetailedSdkException {

        try {
            return this.storage.readTableVersion(tableIndex);

        } catch (StorageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while mark LC Message as pending");
        }
    }

    @Override
    public void onReaderConnectedByProjectId(UUID readerId, long readerNr, int systemId, BleRole role) {

        this.events.notifyReaderConnectedByProjectId(readerId, readerNr, systemId, role);
    }

    @Override
    public void onDeviceInfoSent(OperationResult error) {

        try {

            // This is the entry currently being sent. A null value means there is nothing to
            // reconcile, so the method returns at once.
            DeviceInfo pending = this.deviceInfo.getCurrent();

            if (pending == null) {
                return;
            }

            // A non-fatal result puts the entry back at the head of the queue and only clears the
            // flag. No flush starts here, so the entry stays ahead of newer ones until the next
            // flush.
            if (!error.isFatal()) {
                this.deviceInfo.enqueueFirst(pending);
                this.sendingDeviceInfo = false;
                return;
            }

            // The rest runs only for a fatal result. Clearing the migrated flag means a later
            // startSdk() that reaches the invalid-database branch takes the
            // sendCurrentDeviceInfo() path instead of the quiet one.
            if (this.storage.isMigrated()) {
                this.storage.resetMigrated();
            }

            // Persist every value the backend has confirmed for this device
            DeviceInfo merged = DeviceInfo.merge(this.getCurrentDeviceInfo(), pending);

            // Each field is written only when the merge produced a non-null value for it, so a
            // field absent from the merge keeps its stored value.
            if (merged.hasChanges()) {

                if (merged.getSdkVersion() != null) {
                    this.storage.saveSdkVersion(merged.getSdkVersion());
                }
                if (merged.getManufacturer() != null) {
                    this.storage.saveManufacturer(merged.getManufacturer());
                }
                if (merged.getModel() != null) {
                    this.storage.saveModel(merged.getModel());
                }
                if (merged.getOsVersion() != null) {
                    this.storage.saveOsVersion(merged.getOsVersion());
                }
                if (merged.getOsType() != null) {
                    this.storage.saveOsType(merged.getOsType());
                }
                if (merged.getPushToken() != null) {
                    this.storage.savePushToken(merged.getPushToken());
                }
                if (merged.getRfInterfaces() != null) {
                    this.storage.saveRfInterfaces(merged.getRfInterfaces());
                }
                if (merged.getPushTokenType() != null) {
                    this.storage.savePushType(merged.getPushTokenType());
                }
                if (merged.getProtectionLevel() != null) {
                    this.storage.setProtectionLevel(merged.getProtectionLevel());
                }
            }

            // The flag is cleared before flush() so that the flush actually sends instead of only
            // queueing; a send that flush() starts sets it again. The catch clears it when an
            // exception skips this line or the send.
            this.sendingDeviceInfo = false;
            this.deviceInfo.flush();

        } catch (DeviceInfoException | StorageException | DetailedSdkException ignored) {

            this.sendingDeviceInfo = false;
        }
    }

    @Override
    public void sendLcMessage(final byte[] data, FileEncoding fileEncoding, final BleRole role) throws DetailedSdkException {

        try {

            this.plugin.sendLcMessage(data, fileEncoding, role);

        } catch (TransportException exception) {

            OperationResult error = exception.getError();
            OperationResult detail = null;

            // LC_MESSAGE_QUEUE_FULL keeps the plugin's own error, so callers can tell a full queue
            // apart from other failures. All other codes are flattened to GENERAL_ERROR.
            if (PluginErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == error.getDetail().getCode()) {

                detail = exception.getError();

            } else {

                detail = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while sending message", exception);
            }

            throw new DetailedSdkException(detail, "Error while sending message", exception);
        }
    }

    @Override
    public void unregisterInterface(BleRole source) throws DetailedSdkException {

        try {
            // Uses mobileAppId in MobileAppIdMode. Until a registration is loaded or startSdk()
            // stores configId, that id is still 0.
            this.interfaces.unregister(this.mobileAppId, IdMode.MobileAppIdMode, source);

        } catch (ActivationError exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivating the interface", exception);
        }
    }

    @Override
    public void storeRemovedFile(SdkFile file) throws DetailedSdkException {

        try {

            this.storage.putSdkFile(file);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while removing file " + file, e);
        }
    }

    @Override
    public void storeSdkFile(SdkFile file) throws DetailedSdkException {

        try {

            this.storage.storeSdkFile(file);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while storing file " + file, e);
        }
    }

    /**
     * Queues the info and sends right away unless a send is already in flight. In that case the
     * entry waits until onDeviceInfoSent() flushes after the backend answers.
     */
    public void queueDeviceInfo(DeviceInfo deviceInfo) throws DetailedSdkException {

        // Every entry is queued first, even while a send is running, so nothing is lost. Only the
        // immediate flush is skipped in that case.
        deviceInfo.hasChanges();

        this.deviceInfo.enqueue(deviceInfo);

        if (this.sendingDeviceInfo) {
            return;
        }

        try {

            this.deviceInfo.flush();

        } catch (DeviceInfoException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public void onReaderReadSubFile(SubFileHandle handle, SdkFile file, BleRole source, long offset, long length) throws DetailedSdkException {

        this.events.notifyReaderReadNeonSubFile(handle, file, source, offset, length);
    }

    @Override
    public void setFileActiveState(SdkFile file, boolean enabled) throws DetailedSdkException {

        try {

            this.files.setFileActive(file, enabled);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivate file " + file, exception);
        }
    }

    @Override
    public void onLcMessageReceived(byte[] message, FileEncoding fileEncoding, BleRole bleRole) {

        this.events.notifyReaderLcMessage(message, fileEncoding, bleRole);
    }

    @Override
    public void sendDeviceInfo(DeviceInfo deviceInfo) throws DetailedSdkException {

        // The flag is set before the backend call and is cleared only in onDeviceInfoSent(). While it is
        // set, queueDeviceInfo() only queues.
        this.sendingDeviceInfo = true;

        try {

            // If this throws, sendingDeviceInfo stays set, since only onDeviceInfoSent() clears
            // it.
            this.backend.sendDeviceInfo(deviceInfo);

        } catch (BackendException e) {

            throw new DetailedSdkException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public boolean isInterfaceHwEnabled(BleRole source) throws DetailedSdkException {

        try {

            return this.interfaces.isHwEnabled(source);

        } catch (ActivationError exception) {

            throw new DetailedSdkException(exception.getError(), "Error while check if the interface is enabled", exception);
        }
    }

    private Certificate[] getCertificates() {

        boolean isProd = false;

        try {

            // Any failure to parse the server URL, including a null or malformed value, leaves
            // isProd false and selects the non-production set.
            URL url = new URL(this.backend.getServerUrl());
            // Case-insensitive match on the host alone. It must end in an api, developer or www
            // label directly in front of the backend-service domain, with any labels before that
            // and an optional trailing dot. Example: eu.api.backend-service.example matches, while
            // test.backend-service.example and api.backend-service.example.org do not.
            Pattern pattern = Pattern.compile("(?i)^(.+?\\.)*(api|developer|www)\\.backend-service\\.example\\.?$");
            Matcher matcher = pattern.matcher(url.getHost());

            isProd = matcher.matches();

        } catch (Exception ignored) {
        }

        try {

            // Production hosts are pinned against the production certificate set
            if (isProd) {
                return this.storage.getProductionCertificates();
            }

            return this.storage.getNonProductionCertificates();

        } catch (StorageException exception) {

            // A storage failure yields an empty certificate array instead of an exception, and
            // setTrust() receives that empty array.
            return new Certificate[0];
        }
    }

    /**
     * Pairs with getStoredDeviceId(), as both use the storage's server key. completeSetup() writes
     * it with the deviceId that onRegisterDone() received.
     */
    public void storeDeviceId(final String key) throws DetailedSdkException {

        try {

            this.storage.setServerKey(key);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public RfInterfaces getSupportedRfInterfaces() throws DetailedSdkException {

        try {

            return this.plugin.getSupportedRfInterfaces();

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while the supported interfaces from plugin", exception);
        }
    }

    public void storeMobileAppId(final long mobileAppId) throws DetailedSdkException {

        try {

            // Ignored while registered, so a registered install keeps its stored id across
            // startSdk() calls with a different configId. completeSetup() relies on cleanUp()
            // clearing registered first so that this write happens.
            if (!this.isSdkRegistered()) {

                this.storage.setMobileAppId(mobileAppId);

                this.mobileAppId = mobileAppId;
            }

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error storing mobile app id", e);
        }
    }

    @Override
    public ProtectionLevel getSavedSecurityCategory() throws DetailedSdkException {
        try {
            return this.storage.getProtectionLevel();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public void removeBackendListener(BackendEventListener listener) {

        this.events.removeBackendListener(listener);
    }

    public void storeRfInterfaces(final RfInterfaces interfaces) throws DetailedSdkException {

        try {

            this.storage.saveRfInterfaces(interfaces);

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while store supported rf Interfaces", exception);
        }
    }

    @Override
    public void markLcMessagesSent() throws DetailedSdkException {

        try {
            this.lcMessages.markSent();

        } catch (LcMessageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while mark LC messages pending");
        }
    }

    @Override
    public void onSynchronizeDone(OperationResult error) {

        // Example: forceSync true and a non-fatal result set metaDataChanged again, so the next
        // synchronizeWithBackend() is forced too. A fatal result or an unforced sync leaves
        // metaDataChanged as it was.
        if (!error.isFatal() && this.forceSync) {
            this.metaDataChanged = true;
        }

        // Both flags are cleared before listeners run, so a listener may start a new sync from
        // inside the callback.
        this.forceSync = false;
        this.syncing = false;

        this.events.notifySynchronizeDone(error);
    }

    @Override
    public void storeLcMessageFromReader(byte[] data, BleRole source, FileIdentifier filename) throws DetailedSdkException {

        try {
            // Reader messages are always stored with direction HOST, destination LCPROJ and the
            // reader's role. The filename is passed on as given.
            this.lcMessages.store(LcMessageDirection.HOST, LcMessageDestination.LCPROJ, filename, this.mobileAppId, this.getMobileAppInstanceId(), source, data);

        } catch (LcMessageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store LC message from reader");
        }
    }

    @Override
    public RfInterfaces getSavedRfInterfaces() throws DetailedSdkException {

        try {

            return this.storage.readRfInterfaces();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while the supported interfaces from storage", exception);
        }
    }

    @Override
    public void clearSentLcMessages() throws DetailedSdkException {

        try {

            this.lcMessages.clear();

        } catch (LcMessageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while remove pending Lc Messages");
        }
    }

    /**
     * Writes through the storage's setProtectionLevel(). completeSetup() uses it to store the
     * cached level again after cleanUp().
     */
    public void setSecurityCategory(final ProtectionLevel category) throws DetailedSdkException {

        try {

            this.storage.setProtectionLevel(category);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public void onReaderReadFile(SdkFile file, BleRole source, long offset, long length) throws DetailedSdkException {

        this.events.notifyReaderReadNeonFile(file, source, offset, length);
    }

    @Override
    public SdkFile findFileByIdentifier(FileIdentifier fileIdentifier) throws DetailedSdkException {

        try {

            return this.files.findByName(fileIdentifier);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting file " + fileIdentifier, exception);
        }
    }

    public void loadFilesFromStorage() throws DetailedSdkException {

        try {

            this.files.loadFiles();

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while loading files from storage", exception);
        }
    }

    @Override
    public boolean isLcProjectAddressingMode() throws DetailedSdkException {
        // The addressing mode is kept as the activation manager's started flag, which
        // setLcProjectAddressingMode() writes.
        return this.interfaces.isStarted();
    }

    @Override
    public SdkFile findFileByDefinition(FileDefinitionIdentifier fileDefinitionIdentifier) throws DetailedSdkException {

        try {

            return this.files.findByIdentifier(fileDefinitionIdentifier);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error getting file with file definition id " + fileDefinitionIdentifier, exception);
        }
    }

    @Override
    public ProtectionLevel getCachedSecurityCategory() {
        // Unlike getSavedSecurityCategory(), this uses the cache accessor, declares no checked
        // exception and needs storage opened by startSdk().
        return storage.getCachedProtectionLevel();
    }

    /**
     * Hands out the last file-update error once. The second call returns null until handleFileUpdate()
     * fails again.
     */
    @Override
    public FileManagerException takeFileUpdateError() {

        FileManagerException manager = this.pendingFileError;

        this.pendingFileError = null;

        return manager;
    }

    @Override
    public void setLcProjectAddressingMode(boolean active) throws DetailedSdkException {
        this.interfaces.setStarted(active);
    }

    @Override
    public void removeSdkListener(SdkEventListener listener) {

        this.events.removeSdkListener(listener);
    }

    @Override
    public void dismissFile(SdkFile file) throws DetailedSdkException {

        try {
            // Dismissing a file clears its default settings in the file manager.
            this.files.clearDefaults(file);

        } catch (FileManagerException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while resetting file states" + file, exception);
        }
    }

    @Override
    public void sendPassword(final byte[] password, final BleRole role) throws DetailedSdkException {

        try {

            this.plugin.sendPassword(password, role, 0L);

        } catch (TransportException exception) {

            OperationResult error = exception.getError();
            OperationResult detail = null;

            // Same mapping as sendLcMessage(), but for the service-0 queue-full code.
            if (PluginErrorCode.LC_SERVICE0_QUEUE_FULL.getCode() == error.getDetail().getCode()) {

                detail = exception.getError();

            } else {

                detail = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while sending password", exception);
            }

            throw new DetailedSdkException(detail, "Error while sending password", exception);
        }
    }

    @Override
    public void handleFileUpdate(FileUpdate update) throws DetailedSdkException {

        try {
            this.files.addFile(update);

        } catch (FileManagerException exception) {

            // Kept so that takeFileUpdateError() can return the failure after the exception has gone up to
            // the backend.
            this.pendingFileError = exception;

            throw new DetailedSdkException(exception.getError(), "Error while handling file update from server");
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public void onReaderWriteSubFile(SubFileHandle handle, SdkFile file, BleRole source, long offset, long length) throws DetailedSdkException {

        this.events.notifyReaderWriteNeonSubFile(handle, file, source, offset, length);
    }

    @Override
    public boolean deactivatePluginInterface(long systemId, IdMode idMode, BleRole role) throws DetailedSdkException {

        try {

            return this.plugin.deactivateRfInterface(systemId, idMode, role);

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivate the interface", exception);
        }
    }

    @Override
    public boolean activatePluginInterface(long systemId, IdMode idMode, BleRole role) throws DetailedSdkException {

        try {

            // Activation and deactivation go straight to the plugin by system id, mode and role.
            // The boolean result is the plugin's answer, passed back unchanged.
            return this.plugin.activateRfInterface(systemId, idMode, role);

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while activate the interface", exception);
        }
    }

    @Override
    public void refreshFileInterfaces(SdkFile file) throws DetailedSdkException {
        this.interfaces.refreshDevice(file);
    }

    @Override
    public void onRegisterDone(OperationResult error, String deviceId) throws DetailedSdkException {

        try {

            // Uses values captured earlier: configId from startSdk(), pendingRegistration from
            // onRegistrationInitialized(), and push token, type and interfaces from
            // startRegistration(). The error argument is only forwarded to listeners in the
            // finally block.
            this.completeSetup(this.configId, this.pendingRegistration, this.pendingPushToken, this.pendingPushType, this.pendingInterfaces, deviceId);

            // Cleared only after setup succeeded. After a failure, registerWithToken() stays armed
            // and getPendingRegistration() still returns the handle.
            this.pendingRegistration = null;
            this.pendingInterfaces = null;
            this.registrationPending = false;

        } catch (DetailedSdkException exception) {

            // A setup failure replaces the incoming result, so the finally block reports the setup
            // error instead.
            error = exception.getError();

            throw new DetailedSdkException(exception.getError(), "Error while finishing registration", exception);

        } finally {

            // Runs on success and on failure, so listeners hear exactly one registration-finished
            // event per call.
            this.events.notifyRegistrationFinished(error);
        }
    }

    @Override
    public OsType getSavedOsType() throws DetailedSdkException {

        try {

            return this.storage.readOsType();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting OsType from storage", exception);
        }
    }

    @Override
    public boolean isInterfaceActivated(BleRole source) throws DetailedSdkException {

        try {

            return this.interfaces.isActivated(source);

        } catch (ActivationError e) {

            throw new DetailedSdkException(e.getError(), "Error while check if the interface is activated", e);
        }
    }

    @Override
    public void addLcMessageListener(LcMessageEventListener listener) {

        this.events.addLcMessageListener(listener);
    }

    @Override
    public void removeLcMessageListener(LcMessageEventListener listener) {

        this.events.removeLcMessageListener(listener);
    }

    public boolean isStoredRegistered() throws DetailedSdkException {

        try {

            // Reads the persisted flag. isSdkRegistered() instead returns the in-memory copy set
            // by loadRegistrationState(), setRegistered() and cleanUp().
            return this.storage.readRegistered();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void activateNeonFile(SdkFile file) throws DetailedSdkException {

        try {

            this.files.activateFile(file);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while activate file " + file, exception);
        }
    }

    public String loadMobileAppInstanceId() throws DetailedSdkException {

        try {

            return this.storage.getMobileAppInstanceId();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    public String getStoredDeviceId() throws DetailedSdkException {

        try {

            return this.storage.getServerKey();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public DeviceInfo getCurrentDeviceInfo() throws DetailedSdkException {

        try {

            // Built from the running device rather than from storage. onDeviceInfoSent() merges it
            // with the queued entry.
            return this.deviceInfo.createFromBuild();

        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getSavedPushToken() throws DetailedSdkException {

        try {

            return this.storage.readPushToken();

        } catch (StorageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while getting push token", exception);
        }
    }

    @Override
    public void onRfInterfaceDeactivated(long mobileAppId, IdMode idMode, BleRole role) {

        this.events.notifyRfInterfaceDeactivated(mobileAppId, idMode, role);
    }

    @Override
    public String getSavedOsVersion() throws DetailedSdkException {

        try {

            return this.storage.readOsVersion();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Only a registered SDK may queue a push token and push type update.
     */
    @Override
    public void queuePushToken(String pushToken, PushTokenType pushType) throws DetailedSdkException {

        if (!this.isSdkRegistered()) {

            OperationResult error = ErrorFactory.create(ResultCode.SDK_NOT_REGISTERED, "not registered");
            throw new DetailedSdkException(error, "not registered");
        }

        // Only push token and type are set on a fresh DeviceInfo, which then goes through the same
        // queue as every other device-info update.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setPushToken(pushToken);
        deviceInfo.setPushTokenType(pushType);

        this.queueDeviceInfo(deviceInfo);
    }

    @Override
    public String getSavedSdkVersion() throws DetailedSdkException {

        try {
            return this.storage.readSdkVersion();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting the SDK version from storage", exception);
        }
    }

    @Override
    public boolean isSdkRegistered() throws DetailedSdkException {
        return this.registered;
    }

    @Override
    public String getPendingRegistration() throws DetailedSdkException {

        // Null after a successful onRegisterDone() or after onRegistrationInitFailed(). In that
        // state this throws GENERAL_ERROR rather than returning null.
        String pendingRegistration = this.pendingRegistration;

        if (pendingRegistration == null) {

            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "No pending registration found");
            throw new DetailedSdkException(error, "No pending registration found");
        }

        return pendingRegistration;
    }

    @Override
    public int getLcMessageCounter() throws DetailedSdkException {

        try {

            return this.storage.getLcMessageCount();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public String getMobileAppInstanceId() throws DetailedSdkException {
        // Returns the in-memory field and never reads storage. loadMobileAppInstanceId() reads the
        // stored value.
        return this.registeredInstanceId;
    }

    @Override
    public void start() throws DetailedSdkException {

        try {

            // Every manager and the session receive this controller. start() does not check for an
            // earlier run, so calling it again replaces them, and listeners added to the old
            // dispatcher are not carried over.
            this.events = new EventDispatcher(this);
            this.files = new FileManager(this);
            this.interfaces = new ActivationManager(this);
            this.deviceInfo = new DeviceInfoCache(this);
            this.lcMessages = new LcMessageManager(this);

            this.backend = new BackendSession();
            this.backend.setController(this);
            // The session is initialised with the same fixed string that getSdkVersion() returns.
            this.backend.initialize(this.getSdkVersion());

        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public void applyFileStateInPlugin(SdkFile file) throws DetailedSdkException {

        try {
            this.plugin.applyFileState(file);

        } catch (TransportException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while setting file state " + file, exception);
        }
    }

    @Override
    public void onFileChanged(SdkFile file) throws DetailedSdkException {

        this.events.notifyNeonFileChanged(file);
    }

    @Override
    public void addNeonFileListener(NeonFileEventListener listener) {

        this.events.addNeonFileListener(listener);
    }

    @Override
    public int getLcMessageCount() {
        return this.lcMessages.getCurrentCount();
    }

    @Override
    public void registerInterface(BleRole source) throws DetailedSdkException {

        try {
            // Same id and mode as unregisterInterface(), so registration and unregistration
            // address the same mobileAppId.
            this.interfaces.register(this.mobileAppId, IdMode.MobileAppIdMode, source);

        } catch (ActivationError exception) {
            throw new DetailedSdkException(exception.getError(), "Error while activating the interface", exception);
        }
    }

    @Override
    public void removeReaderListener(ReaderEventListener listener) {

        this.events.removeReaderListener(listener);
    }

    public void clearDeviceInfo() throws DetailedSdkException {
        this.deviceInfo.clear();
    }

    /**
     * Turns pinning off. This mirrors enableCertificatePinning(): the flag is flipped first and restored on failure.
     */
    @Override
    public void disableCertificatePinning() throws DetailedSdkException {

        if (this.certificatePinning) {

            this.certificatePinning = false;

            try {

                this.backend.setTrust(false, getCertificates());

            } catch (BackendException e) {

                this.certificatePinning = true;

                throw new DetailedSdkException(e.getError(), "Error while disable certificate pinning");
            }
        }

    }

    @Override
    public void connectToFoundReader(ReaderAdvertisement reader, final int powerLevel) throws DetailedSdkException {

        try {
            this.plugin.connectToFoundReader(reader, powerLevel);

        } catch (TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while try to connect to reader", e);
        }
    }

    @Override
    public void setFileDefault(SdkFile file, DefaultMode mode, boolean defaultActivation) throws DetailedSdkException {

        try {

            this.files.setDefault(file, mode, defaultActivation);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while setting file default mode to file " + file, exception);
        }
    }

    @Override
    public void onReaderConnectedByMobileAppId(UUID readerId, long readerNr, int systemId, BleRole role) {

        this.events.notifyReaderConnectedByMobileAppId(readerId, readerNr, systemId, role);
    }

    @Override
    public String sendPluginCommand(String command) throws DetailedSdkException {

        try {

            // Every exception, checked or runtime, is mapped to GENERAL_ERROR with the original
            // exception attached as the cause.
            return this.plugin.executeCommand(command);

        } catch (Exception e) {

            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new DetailedSdkException(error, "Error while communicate with the plugin");
        }
    }

    private void setupDeviceInfo() throws DetailedSdkException {

        // Storage is refreshed with the plugin's supported interfaces and the OS type before the
        // entry is built, so the queued information carries these current values.
        this.storeRfInterfaces(this.getSupportedRfInterfaces());
        this.setOsType(OsType.ANDROID);

        // startSdk() has already run this before reaching this path, so registration state, files
        // and checks are loaded twice here.
        this.loadRegistrationState();

        this.setPluginDeviceId();

        DeviceInfo deviceInfo = this.getSavedDeviceInfo();
        // Marked pending before queuing, unlike in sendCurrentDeviceInfo().
        deviceInfo.setPending(true);

        this.queueDeviceInfo(deviceInfo);
    }

    private void loadRegistrationState() throws DetailedSdkException {

        // Everything below needs the plugin and storage from startSdk() and the managers from
        // start(). Ids and files come from storage, then the plugin receives the device id, and
        // the metadata and file checks run.
        if (this.isStoredRegistered()) {

            this.registered = true;
            this.registeredInstanceId = this.loadMobileAppInstanceId();

            this.loadMobileAppId();
            this.loadFilesFromStorage();

            try {

                this.lcMessages.initCounter();

            } catch (LcMessageException exception) {

                throw new DetailedSdkException(exception.getError(), "Error while setting lc Message counter");
            }

            this.setPluginDeviceId();
            this.checkMetaData();
            this.checkFiles();

        } else {

            // A store that reads unregistered leaves files and the LC counter untouched. Only the
            // in-memory flag and id are reset.
            this.registered = false;
            this.registeredInstanceId = "";
        }
    }

    /**
     * Reached from loadRegistrationState() only when storage reports registered. Otherwise
     * mobileAppId keeps 0 or the value storeMobileAppId() set.
     */
    public void loadMobileAppId() throws DetailedSdkException {

        try {

            this.mobileAppId = this.storage.getMobileAppId();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    public void setPluginDeviceId() throws DetailedSdkException {

        try {

            this.plugin.provideDeviceId(this.getDeviceIdBytes());

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while configure plugin", exception);
        }
    }

    @Override
    public void addSdkListener(SdkEventListener listener) {

        this.events.addSdkListener(listener);
    }

    @Override
    public void addBackendListener(BackendEventListener listener) {

        this.events.addBackendListener(listener);
    }

    @Override
    public void removeBaseListener(BaseEventListener listener) {

        this.events.removeListener(listener);
    }

    @Override
    public void onRfInterfaceActivated(long mobileAppID, IdMode idMode, BleRole bleRole) {
        this.events.notifyRfInterfaceActivated(mobileAppID, idMode, bleRole);
    }

    /**
     * Remembers the interfaces, push token and push type for the later completeSetup(). Any failure,
     * including reading the interfaces from the plugin, is reported through onRegistrationInitFailed() and is not
     * thrown.
     */
    @Override
    public void startRegistration(String publicRegistrationId, String pushToken, PushTokenType pushType, ConfirmationMethod confirmationMethod) {

        try {

            // The interfaces are read from the plugin at request time, and the same object is both
            // sent to the backend and kept for completeSetup().
            RfInterfaces rfInterfaces = this.pendingInterfaces = this.getSupportedRfInterfaces();
            this.pendingPushToken = pushToken;
            this.pendingPushType = pushType;

            // configId is the value from the last startSdk() call.
            this.backend.requestRegistration(this.configId, pushToken, pushType, publicRegistrationId, rfInterfaces, confirmationMethod);

        } catch (DetailedSdkException | BackendException e) {

            this.onRegistrationInitFailed(e.getError());
        }
    }

    @Override
    public void onRegistrationInitFailed(OperationResult error) {

        // Disarms registerWithToken() and makes getPendingRegistration() throw until the next
        // onRegistrationInitialized().
        this.registrationPending = false;
        this.pendingRegistration = null;

        this.events.notifyRegistrationInitialized(error);
    }

    /**
     * Arms registerWithToken(). Until this runs, registerWithToken() answers "no pending registration".
     */
    @Override
    public void onRegistrationInitialized(OperationResult error, String registration) {

        // Both fields are set before listeners run, whatever value error holds.
        this.registrationPending = true;
        this.pendingRegistration = registration;

        this.events.notifyRegistrationInitialized(error);
    }

    @Override
    public void onReaderWriteFile(SdkFile file, BleRole source, long offset, long length) throws DetailedSdkException {

        this.events.notifyReaderWriteNeonFile(file, source, offset, length);
    }

    @Override
    public void onRegisterFailed(OperationResult error) {

        // Only notifies. registrationPending and pendingRegistration are kept, so
        // registerWithToken() can be called again.
        this.events.notifyRegistrationFinished(error);
    }

    public byte[] getDeviceIdBytes() throws DetailedSdkException {

        try {

            // The stored server key, converted by ErrorFactory.toBytes, is what
            // setPluginDeviceId() hands to the plugin.
            return ErrorFactory.toBytes(this.getStoredDeviceId());

        } catch (ServiceException e) {

            throw new DetailedSdkException(e.getError(), "Error while getting device id");
        }
    }

    public void setOsType(final OsType type) throws DetailedSdkException {

        try {

            this.storage.saveOsType(type);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public void addReaderListener(ReaderEventListener listener) {
        this.events.addReaderListener(listener);
    }

    @Override
    public void onLcMessagePolling(FileEncoding fileEncoding, BleRole role) {

        this.events.notifyLcMessagePolling(fileEncoding, role);
    }

    @Override
    public void onReaderConnectFailed(OperationResult error, UUID readerId, BleRole role) {

        this.events.notifyReaderConnectFailed(error, readerId, role);
    }

    @Override
    public void onReaderDisconnected(UUID readerId, BleRole role) {

        this.events.notifyReaderDisconnected(readerId, role);
    }

    @Override
    public void onLcMessageCountChanged(BleRole role) {

        // The count is read from the manager when the callback runs, so listeners receive the
        // current total.
        int count = this.getLcMessageCount();

        this.events.notifyLcMessageAdded(count, role);
    }

    @Override
    public void onInterfaceStateChanged(BleRole role, InterfaceState state) {

        // The activation manager records the new state before listeners are notified.
        this.interfaces.setState(role, state);
        this.events.notifyRfInterfaceChanged(role, state);
    }

    @Override
    public void onPasswordRequest(byte[] message, BleRole role) {

        this.events.notifyPasswordRequest(message, role);
    }

    @Override
    public void onReaderFound(BleRole role, ReaderAdvertisement reader) {

        this.events.notifyReaderFound(reader);
    }

    public void sendCurrentDeviceInfo() throws DetailedSdkException {

        // Unlike sendDeviceInfoQuietly(), the saved information is queued without
        // setPending(true), and any error reaches the caller.
        this.queueDeviceInfo(this.getSavedDeviceInfo());
    }

    /**
     * Tells the backend listeners that a sync starts.
     */
    public void notifySynchronizeStarted() {

        this.events.notifySynchronizeStarted();
    }

    public void configureBackend(String clientId, String secret, String backendUrl) throws DetailedSdkException {

        try {

            this.backend.setServerUrl(backendUrl);
            // getCertificates() picks its set from the backend's server URL, so setServerUrl() has
            // to run before this line. The trust mode itself comes from certificatePinning.
            this.backend.setTrust(this.certificatePinning, getCertificates());
            this.backend.setUsername(clientId);
            this.backend.setPassword(secret);

        } catch (BackendException e) {

            throw new DetailedSdkException(e.getError(), "Error while configure backend", e);
        }
    }

    /**
     * Finishes a registration. cleanUp() wipes in-memory state and resets storage to defaults
     * first, and only then are the new ids, push token, push type, device id and interfaces written.
     * Reversing this order would let the reset erase the new values.
     */
    private void completeSetup(long configId, String instanceId, String pushToken, PushTokenType pushType, RfInterfaces rfInterfaces, String deviceId) throws DetailedSdkException {

        this.cleanUp();

        // The device-info queue is cleared as well, so entries queued before the registration are
        // not sent.
        this.clearDeviceInfo();

        // Writes configId as the mobile app id. This takes effect only because cleanUp() has just
        // set registered to false.
        this.storeMobileAppId(configId);

        this.setMobileAppInstanceId(instanceId);
        this.setPushToken(pushToken);
        this.setPushType(pushType);
        this.storeDeviceId(deviceId);

        this.storeRfInterfaces(rfInterfaces);
        this.setRegistered(true);

        this.setOsType(OsType.ANDROID);

        ProtectionLevel category;

        // A failure reading the cached level falls back to ProtectionLevel.UNKNOWN instead of
        // aborting the registration.
        try {
            category = this.storage.getCachedProtectionLevel();

        } catch (Exception exception) {
            category = ProtectionLevel.UNKNOWN;
        }

        this.setSecurityCategory(category);

        // Reloads everything from the freshly written store. Because registered is now true, this
        // already gives the plugin the new device id, and the call after it repeats that step.
        this.loadRegistrationState();
        this.setPluginDeviceId();
    }

    public void setPluginSdkVersion() throws DetailedSdkException {

        try {

            this.plugin.provideSdkVersion(this.getSdkVersionBytes());

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while configure plugin", exception);
        }
    }

    public void setPushToken(final String token) throws DetailedSdkException {

        try {

            this.storage.savePushToken(token);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }

    private void sendDeviceInfoQuietly() {

        try {

            // Any failure while building or queuing is swallowed, so startSdk() continues on the
            // migrated path.
            DeviceInfo deviceInfo = this.getSavedDeviceInfo();
            deviceInfo.setPending(true);

            this.queueDeviceInfo(deviceInfo);

        } catch (final Exception ignored) {
        }
    }

    public void setPushType(PushTokenType pushType) throws DetailedSdkException {

        try {

            this.storage.savePushType(pushType);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }

    public void checkMetaData() throws DetailedSdkException {

        try {

            // Each file the plugin holds must be known to the file manager. The first unknown one
            // sets metaDataChanged and ends the scan, so the next synchronizeWithBackend() forces
            // a sync.
            ArrayList<FileName> filenames = this.plugin.listPluginFileNames();

            for (FileName filename : filenames) {

                try {

                    this.files.findByFileName(filename);

                } catch (FileManagerException exception) {

                    this.metaDataChanged = true;
                    return;
                }
            }

        } catch (TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while checking meta data ", e);

        } catch (Exception e) {

            // Any other exception becomes GENERAL_ERROR with the original exception as its cause.
            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while checking meta data", e);
        }
    }

    public void checkFiles() throws DetailedSdkException {

        try {

            List<SdkFile> files = this.files.getFiles();

            for (SdkFile file : files) {

                if (!file.hasFileIdentifier()) {
                    continue;
                }

                FileName filename = new FileName(file.getFileIdentifier().getProjectId(), file.getFileIdentifier().getFileId());

                // Starts true, so a FILE_NOT_FOUND answer leaves it set and the file gets
                // markMissingSeData(). Example: isActivated() true gives false and no mark, while
                // false gives true and the file is marked.
                boolean hasAccessChanged = true;

                try {
                    hasAccessChanged = !this.plugin.getFileSettings(filename).isActivated();

                } catch (TransportException e) {

                    // Any other plugin error stops the whole check and reaches the caller as a
                    // DetailedSdkException through the catch below.
                    if (e.getError().getDetail().getCode() != PluginErrorCode.FILE_NOT_FOUND.getCode()) {
                        throw new TransportException(e.getError());
                    }
                }

                if (hasAccessChanged) {
                    this.files.markMissingSeData(file);
                }
            }

        } catch (FileManagerException | TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while checking files ", e);

        } catch (Exception e) {

            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while checking files", e);
        }
    }

    public void setRegistered(boolean state) throws DetailedSdkException {

        try {

            // Storage is written first, so the in-memory flag changes only when the write
            // succeeds.
            this.storage.saveRegistered(state);
            this.registered = state;

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting stored data", e);
        }
    }

    public void setMobileAppInstanceId(String registeredInstanceId) throws DetailedSdkException {

        try {

            // The in-memory id changes before the write, so it keeps the new value even when
            // storage throws.
            this.registeredInstanceId = registeredInstanceId;

            this.storage.setMobileAppInstanceId(registeredInstanceId);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void storeWalletData(final WalletData message) throws DetailedSdkException {

        try {
            this.storage.setWalletData(message);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store LC Message");
        }
    }

    public void cleanUp() throws DetailedSdkException {

        try {

            // Managers and in-memory registration state are cleared before the plugin and the
            // database. A failure in those later steps therefore still leaves the controller
            // reporting unregistered.
            this.files.reset();
            this.interfaces.reset();

            this.registered = false;
            this.registeredInstanceId = "";

            this.plugin.resetPlugin();
            this.storage.emptyDatabase();

            // The cached level read after the wipe is what ensureDatabase() receives.
            // completeSetup() reads the same cache again afterwards.
            ProtectionLevel category = this.storage.getCachedProtectionLevel();
            this.storage.ensureDatabase(category);

        } catch (StorageException | TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while clean up", e);
        }
    }
}
