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
import com.telmerex.mobile.sdk.common.SdkError2;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.FileAction;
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
 * deviceInfo, lcMessages or backend. reportEvent() must run before anything that touches plugin or
 * storage.
 */
public class SdkController2 implements SdkController {

    private Transport plugin;
    private BackendService backend;
    private SdkStorage storage;

    private FileManager files;
    private EventDispatcher events;
    private ActivationManager interfaces;
    private DeviceInfoCache deviceInfo;
    private LcMessageManager lcMessages;

    private String pendingRegistration = "";
    private RfInterfaces pendingInterfaces = null;
    private String pendingSecret = null;
    private PushTokenType pendingCredentials = null;

    private boolean forceSync = false,
            certificatePinning = true;

    private FileManagerException pendingFileError = null;

    private Context context = null;

    private String storedData = "";

    private long mobileAppId = 0L,
            sdkId = 0L;

    private boolean syncing = false,
            sendingDeviceInfo = false,
            registrationPending = false,
            registered = false,
            metaDataChanged = false,
            initialized = false;

    /**
     * Single permit, so at most one plugin operation holds the lock at a time. It is taken by
     * acquireOperationLock() and given back by flush(). Every successful acquire needs exactly one
     * matching flush(), otherwise later callers block until the 5 s timeout.
     */
    private Semaphore operationLock = new Semaphore(1);

    @Override
    public String getDeviceId() throws DetailedSdkException {

        try {
            return this.storage.getAccessToken();

        } catch (StorageException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getSdkVersion() {

        return "3.0.5.0";
    }

    @Override
    public boolean isConnected() {

        return this.certificatePinning;
    }

    @Override
    public JSONArray getHistoryJson() throws DetailedSdkException {

        try {

            return this.lcMessages.getPendingCommands();

        } catch (LcMessageException e) {

            throw new DetailedSdkException(e.getError(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public PushTokenType getPushTokenType() throws DetailedSdkException {

        try {
            return this.storage.getEncryptionMode();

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
    public DeviceInfo getTrace() throws DetailedSdkException {

        try {

            return this.deviceInfo.createFromProvider();

        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public ArrayList<SdkFile> getCardList() throws DetailedSdkException {

        try {
            return storage.getCards();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public List<NeonFile> getFiles() throws DetailedSdkException {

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
        this.context = context;
    }

    @Override
    public void acquireOperationLock() throws DetailedSdkException {

        try {

            // Waits at most 5000 ms. A timeout and an interrupt both surface to the caller as
            // GENERAL_ERROR, so the caller cannot tell the two apart.
            if (!this.operationLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {

                SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error");
                throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ");
            }

        } catch (Exception e) {

            SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while acquire lock for plugin operation ", e);
        }
    }

    /**
     * When registered, it resets the backend session, and the outcome arrives later through
     * init(SdkError2). When not registered, it reports SDK_NOT_REGISTERED at once. Failures are
     * routed the same way and never thrown.
     */
    @Override
    public void init() {
        try {
            if (this.isRunning()) {
                this.backend.unregisterInstance();

            } else {

                this.init(ErrorFactory.create(ResultCode.SDK_NOT_REGISTERED, "not registered"));
            }

        } catch (DetailedSdkException | BackendException e) {
            this.init(e.getError());
        }
    }

    @Override
    public void holdTask(SdkError2 error) {

        this.events.notifyRequestRemoveNeonFileDone(error);
    }

    @Override
    public String getVersion() throws DetailedSdkException {
        try {
            return this.storage.getRefreshToken();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void unlockCard(SdkError2 error) {

        this.events.notifyRequestAddNeonFileDone(error);
    }

    @Override
    public SdkFile findCardByName(FileName filename) throws DetailedSdkException {

        try {

            return this.files.findByFileName(filename);

        } catch (FileManagerException e) {

            throw new DetailedSdkException(e.getError(), "Error getting file with filename " + filename, e);
        }
    }

    @Override
    public boolean canActivate(SdkFile file, DefaultMode mode) throws DetailedSdkException {

        try {
            return this.files.isDefault(file, mode);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting default mode for file " + file, exception);
        }
    }

    @Override
    public List<NeonFile> listFilesByGroup(FileState state) throws DetailedSdkException {

        try {

            return this.files.getFilesByState(state);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting files", exception);
        }
    }

    /**
     * Starts a backend sync unless one is already running. A pending metadata change turns this
     * sync into a forced one and is consumed here. The device-info flush happens first, and its
     * failures are ignored so that they never block the sync.
     */
    @Override
    public void synchronizeWithBackend() {

        try {

            try {

                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            if (this.syncing) {
                return;
            }

            if (this.metaDataChanged) {

                this.forceSync = true;
                this.metaDataChanged = false;
            }

            this.syncing = true;
            this.backend.startSync(this.forceSync);

            this.notifySynchronizeStarted();

        } catch (BackendException e) {
            this.cancelTask(e.getError());
        }
    }

    /**
     * Only available or rejected files can be activated, and other states are reported as
     * WRONG_FILE_STATE. A null action list requests a plain status update, while a non-null list,
     * even an empty one, sends those items. Every failure is reported through the event and never
     * thrown.
     */
    @Override
    public void activateCard(SdkFile file, List<FileAction> selectedActions) {

        try {

            try {

                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            FileState state = file.getFileStatus();

            if (state != FileState.available &&
                    state != FileState.rejected) {

                this.unlockCard(ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "File has wrong state " + file.getFileStatus()));
                return;
            }

            FileDefinitionId fileDefinitionId = new FileDefinitionId(file.getFileDefinitionIdentifier().getProjectId(), file.getFileDefinitionIdentifier().getFileDefinitionName());

            if (selectedActions == null) {
                this.backend.requestAddFile(fileDefinitionId);

            } else {
                this.backend.requestAddFileWithParameters(fileDefinitionId, selectedActions);
            }

        } catch (BackendException e) {
            this.unlockCard(e.getError());

        } catch (Exception e) {
            this.unlockCard(ErrorFactory.create(ResultCode.GENERAL_ERROR));
        }
    }

    @Override
    public void requestActivation(SdkFile file) {

        this.activateCard(file, null);
    }

    /**
     * Once started, a fatal error or a backend remote error wipes local registration data, and
     * errors from that wipe are ignored. Listeners are notified in every case.
     */
    @Override
    public void init(SdkError2 result) {

        if (this.isReady() && (result.isFatal() || result.getKind() == SdkError2.ErrorKind.BACKEND_REMOTE_ERROR)) {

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
    public void holdCardTarget(SdkFile file) {

        try {

            try {

                this.deviceInfo.flush();
            } catch (DeviceInfoException ignored) {
            }

            if (file.getFileStatus() != FileState.deployed) {

                this.holdTask(ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "File has wrong state " + file.getFileStatus()));
                return;
            }

            FileName filename = new FileName(file.getFileIdentifier().getProjectId(), file.getFileIdentifier().getFileId());

            this.backend.removeFile(filename);

        } catch (FileNameException exception) {

            this.holdTask(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", exception));

        } catch (BackendException e) {

            this.holdTask(e.getError());

        } catch (Exception e) {

            this.holdTask(ErrorFactory.create(ResultCode.GENERAL_ERROR));
        }
    }

    @Override
    public void writeBytesWithSpec(byte[] data, LcMessageDestination lcMessageSource, FileIdentifier filename) throws DetailedSdkException {

        try {

            // LCPROJ messages must name a file. Other sources may pass null.
            if (lcMessageSource == LcMessageDestination.LCPROJ && filename == null) {

                SdkError2 detail = ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Filename must be valid");
                throw new DetailedSdkException(detail, "Error while store LC message from mobile");
            }

            this.lcMessages.store(LcMessageDirection.MOB, lcMessageSource, filename, this.mobileAppId, this.getSdkId(), BleRole.UNKNOWN, data);

        } catch (LcMessageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while store LC message from mobile");
        }
    }

    @Override
    public void removeNeonFileListener(NeonFileEventListener listener) {

        this.events.removeNeonFileListener(listener);
    }

    /**
     * Forwards the token only while a registration is pending. Otherwise it reports an error
     * through the registration-finished event.
     */
    @Override
    public void forgetKey(String deviceId) {

        try {

            if (this.registrationPending) {

                this.backend.completeRegistration(deviceId);

            } else {

                this.removeTaskFor(ErrorFactory.create(ResultCode.GENERAL_ERROR, "no pending registration"));
            }

        } catch (BackendException e) {

            this.removeTaskFor(e.getError());
        }
    }

    public byte[] getSdkVersionBytes() throws DetailedSdkException {

        try {

            return ErrorFactory.toBase64(this.getSdkVersion());

        } catch (ServiceException e) {

            throw new DetailedSdkException(e.getError(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public JSONArray getJsonSummary() throws DetailedSdkException {

        try {

            return this.storage.getJsonArray();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while fetch pending LC Message");
        }
    }

    /**
     * Turns pinning on. It does nothing when pinning is already on. The flag is set before the
     * backend call and rolled back if the call fails, so the flag follows the backend state.
     */
    @Override
    public void finish() throws DetailedSdkException {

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
    public void flush() {
        this.operationLock.release();
    }

    /**
     * Initialises the SDK. Component creation, opening the database and loading the registration
     * state happen only on the first successful call, while plugin reset and backend configuration
     * run on every call. initialized is set only at the end, so a call that throws part way is
     * redone in full next time.
     */
    @Override
    public synchronized void reportEvent(long sdkId, String serial, String secret, String token) throws DetailedSdkException {

        try {

            if (!this.initialized) {

                // The plugin is created and attached before storage. loadRegistrationState() below
                // pushes the device id into the plugin, so the plugin must exist by then.
                this.plugin = new PluginManagerImpl(this.context);
                this.plugin.setController(this);
                this.plugin.disconnect();

                this.storage = new SdkStorage(this.context, this);
                // The database is opened before the cached protection level is read from it, and
                // that level is handed to the plugin before the plugin config is set.
                this.storage.open();

                ProtectionLevel level = this.storage.getCachedProtectionLevel();

                this.plugin.setConfig(level);
                setPluginConfig();

                this.loadRegistrationState();
            }

            this.plugin.reset();

            this.configureBackend(serial, secret, token);

            if (!this.initialized) {

                // A valid database is backed up under the given id. Device info is rebuilt and
                // queued only if that database records a registration. Otherwise the id is stored
                // as the mobile app id, which storeMobileAppId() accepts only while not
                // registered.
                if (this.storage.isDatabaseValid()) {

                    this.storage.backupAll(sdkId);

                    if (this.isStoredRegistered()) {

                        this.setupDeviceInfo();
                    }

                } else {

                    this.storeMobileAppId(sdkId);

                    if (this.isRunning()) {

                        if (this.storage.isMigrated()) {

                            this.sendDeviceInfoQuietly();

                        } else {

                            this.sendCurrentDeviceInfo();
                        }
                    }
                }
            }

            // sdkId is taken from the argument on every call, even after initialisation, and later
            // registration uses this value.
            this.sdkId = sdkId;

            this.initialized = true;

        } catch (TransportException | StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public int resolveCode(int code) throws DetailedSdkException {

        try {
            return this.storage.readIntSetting(code);

        } catch (StorageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while mark LC Message as pending");
        }
    }

    @Override
    public void updateProgress(UUID mobileAppId, long sdkId, int sequenceNumber, BleRole role) {

        this.events.notifyReaderConnectedByProjectId(mobileAppId, sdkId, sequenceNumber, role);
    }

    /**
     * Backend callback for a device-info send. With nothing in flight it does nothing. A non-fatal
     * error puts the info back in the queue for a later flush. Any other result persists the
     * merged values and then flushes the next queued entry.
     */
    @Override
    public void resumeTask(SdkError2 error) {

        try {

            DeviceInfo pending = this.deviceInfo.getCurrent();

            if (pending == null) {
                return;
            }

            if (!error.isFatal()) {
                this.deviceInfo.enqueueFirst(pending);
                this.sendingDeviceInfo = false;
                return;
            }

            if (this.storage.isMigrated()) {
                this.storage.resetMigrated();
            }

            // Persist every value the backend has confirmed for this device
            DeviceInfo merged = DeviceInfo.merge(this.getPendingLog(), pending);

            if (merged.hasChanges()) {

                if (merged.getSdkVersion() != null) {
                    this.storage.setDeviceIdValue(merged.getSdkVersion());
                }
                if (merged.getManufacturer() != null) {
                    this.storage.setAccessTokenValue(merged.getManufacturer());
                }
                if (merged.getModel() != null) {
                    this.storage.setRefreshTokenValue(merged.getModel());
                }
                if (merged.getOsVersion() != null) {
                    this.storage.setUserId(merged.getOsVersion());
                }
                if (merged.getOsType() != null) {
                    this.storage.setRegistrationStateValue(merged.getOsType());
                }
                if (merged.getPushToken() != null) {
                    this.storage.setSecret(merged.getPushToken());
                }
                if (merged.getRfInterfaces() != null) {
                    this.storage.setStorageInfo(merged.getRfInterfaces());
                }
                if (merged.getPushTokenType() != null) {
                    this.storage.setEncryptionMode(merged.getPushTokenType());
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

    /**
     * A queue-full error from the plugin reaches the caller unchanged so it can retry later. Every
     * other transport error becomes GENERAL_ERROR.
     */
    @Override
    public void writeBytes(final byte[] data, FileEncoding fileEncoding, final BleRole role) throws DetailedSdkException {

        try {

            this.plugin.writeEncrypted(data, fileEncoding, role);

        } catch (TransportException exception) {

            SdkError2 error = exception.getError();
            SdkError2 detail = null;

            if (PluginErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == error.getDetail().getCode()) {

                detail = exception.getError();

            } else {

                detail = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while sending message", exception);
            }

            throw new DetailedSdkException(detail, "Error while sending message", exception);
        }
    }

    @Override
    public void removeTask(BleRole source) throws DetailedSdkException {

        try {
            this.interfaces.unregister(this.mobileAppId, IdMode.MobileAppIdMode, source);

        } catch (ActivationError exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivating the interface", exception);
        }
    }

    @Override
    public void deactivateCard(SdkFile file) throws DetailedSdkException {

        try {

            this.storage.setCard(file);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while removing file " + file, e);
        }
    }

    @Override
    public void storeCard(SdkFile file) throws DetailedSdkException {

        try {

            this.storage.storeCard(file);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while storing file " + file, e);
        }
    }

    /**
     * Queues the info and sends right away unless a send is already in flight. In that case the
     * entry waits until resumeTask() flushes after the backend answers.
     */
    public void setDeviceInfoSent(DeviceInfo deviceInfo) throws DetailedSdkException {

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
    public void processCardRequest(SubFileHandle handle, SdkFile file, BleRole source, long mobileAppId, long sdkId) throws DetailedSdkException {

        this.events.notifyReaderReadNeonSubFile(handle, file, source, mobileAppId, sdkId);
    }

    @Override
    public void setCardEnabled(SdkFile file, boolean enabled) throws DetailedSdkException {

        try {

            this.files.setFileActive(file, enabled);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivate file " + file, exception);
        }
    }

    @Override
    public void writeData(byte[] message, FileEncoding fileEncoding, BleRole bleRole) {

        this.events.notifyReaderLcMessage(message, fileEncoding, bleRole);
    }

    @Override
    public void sendDeviceInfo(DeviceInfo deviceInfo) throws DetailedSdkException {

        // The flag is set before the backend call and is cleared only in resumeTask(). While it is
        // set, setDeviceInfoSent() only queues.
        this.sendingDeviceInfo = true;

        try {

            this.backend.sendDeviceInfo(deviceInfo);

        } catch (BackendException e) {

            throw new DetailedSdkException(e.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public boolean hasTarget(BleRole source) throws DetailedSdkException {

        try {

            return this.interfaces.isHwEnabled(source);

        } catch (ActivationError exception) {

            throw new DetailedSdkException(exception.getError(), "Error while check if the interface is enabled", exception);
        }
    }

    /**
     * Only hosts matching the production pattern, with any subdomain prefix, case-insensitive, and
     * an optional trailing dot, use the production set. Examples: "eu.api.backend-service.example"
     * is production, and "test.backend-service.example" is not. An unparsable URL counts as
     * non-production, and a storage failure yields an empty array.
     */
    private Certificate[] getCertificates() {

        boolean isProd = false;

        try {

            URL url = new URL(this.backend.getServerUrl());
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

            return new Certificate[0];
        }
    }

    public void storeData(final String key) throws DetailedSdkException {

        try {

            this.storage.setServerKey(key);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public RfInterfaces getConfigCredential() throws DetailedSdkException {

        try {

            return this.plugin.getStatus();

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while the supported interfaces from plugin", exception);
        }
    }

    /**
     * It is ignored once registered, so an existing registration keeps its mobile app id.
     */
    public void storeMobileAppId(final long mobileAppId) throws DetailedSdkException {

        try {

            if (!this.isRunning()) {

                this.storage.setLastUpdate(mobileAppId);

                this.mobileAppId = mobileAppId;
            }

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error storing mobile app id", e);
        }
    }

    @Override
    public ProtectionLevel getConfig() throws DetailedSdkException {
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

            this.storage.setStorageInfo(interfaces);

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while store supported rf Interfaces", exception);
        }
    }

    @Override
    public void suspend() throws DetailedSdkException {

        try {
            this.lcMessages.markPending();

        } catch (LcMessageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while mark LC messages pending");
        }
    }

    /**
     * Ends a sync. When a forced sync fails with a non-fatal error, metaDataChanged is set again
     * so that the next sync is forced once more. Both flags are always reset, so a new sync can
     * start.
     */
    @Override
    public void cancelTask(SdkError2 error) {

        if (!error.isFatal() && this.forceSync) {
            this.metaDataChanged = true;
        }

        this.forceSync = false;
        this.syncing = false;

        this.events.notifySynchronizeDone(error);
    }

    @Override
    public void writeBytesWithKey(byte[] data, BleRole source, FileIdentifier filename) throws DetailedSdkException {

        try {
            this.lcMessages.store(LcMessageDirection.HOST, LcMessageDestination.LCPROJ, filename, this.mobileAppId, this.getSdkId(), source, data);

        } catch (LcMessageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store LC message from reader");
        }
    }

    @Override
    public RfInterfaces getConnectionInfo() throws DetailedSdkException {

        try {

            return this.storage.getSettings();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while the supported interfaces from storage", exception);
        }
    }

    @Override
    public void clearCache() throws DetailedSdkException {

        try {

            this.lcMessages.clear();

        } catch (LcMessageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while remove pending Lc Messages");
        }
    }

    public void setSecurityCategory(final ProtectionLevel category) throws DetailedSdkException {

        try {

            this.storage.setProtectionLevel(category);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public void activateCardForTarget(SdkFile file, BleRole source, long mobileAppId, long sdkId) throws DetailedSdkException {

        this.events.notifyReaderReadNeonFile(file, source, mobileAppId, sdkId);
    }

    @Override
    public SdkFile findCardById(FileIdentifier fileIdentifier) throws DetailedSdkException {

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
    public boolean isEnabled() throws DetailedSdkException {
        return this.interfaces.isStarted();
    }

    @Override
    public SdkFile findCardByConfig(FileDefinitionIdentifier fileDefinitionIdentifier) throws DetailedSdkException {

        try {

            return this.files.findByIdentifier(fileDefinitionIdentifier);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error getting file with file definition id " + fileDefinitionIdentifier, exception);
        }
    }

    @Override
    public ProtectionLevel getPreferences() {
        return storage.getCachedProtectionLevel();
    }

    /**
     * Hands out the last file-update error once. The second call returns null until updateFile()
     * fails again.
     */
    @Override
    public FileManagerException getManager() {

        FileManagerException manager = this.pendingFileError;

        this.pendingFileError = null;

        return manager;
    }

    @Override
    public void setDebugMode(boolean debugMode) throws DetailedSdkException {
        this.interfaces.setStarted(debugMode);
    }

    @Override
    public void removeSdkListener(SdkEventListener listener) {

        this.events.removeSdkListener(listener);
    }

    @Override
    public void dismissFile(SdkFile file) throws DetailedSdkException {

        try {
            this.files.clearDefaults(file);

        } catch (FileManagerException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while resetting file states" + file, exception);
        }
    }

    @Override
    public void sendPassword(final byte[] password, final BleRole role) throws DetailedSdkException {

        try {

            this.plugin.writeFile(password, role, 0L);

        } catch (TransportException exception) {

            SdkError2 error = exception.getError();
            SdkError2 detail = null;

            // Same mapping as writeBytes(), but for the service-0 queue-full code.
            if (PluginErrorCode.LC_SERVICE0_QUEUE_FULL.getCode() == error.getDetail().getCode()) {

                detail = exception.getError();

            } else {

                detail = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while sending password", exception);
            }

            throw new DetailedSdkException(detail, "Error while sending password", exception);
        }
    }

    @Override
    public void updateFile(FileUpdate update) throws DetailedSdkException {

        try {
            this.files.addFile(update);

        } catch (FileManagerException exception) {

            // Kept so that getManager() can return the failure after the exception has gone up to
            // the backend.
            this.pendingFileError = exception;

            throw new DetailedSdkException(exception.getError(), "Error while handling file update from server");
        }
    }

    @Override
    public synchronized boolean isReady() {
        return this.initialized;
    }

    @Override
    public void processCardResponse(SubFileHandle handle, SdkFile file, BleRole source, long mobileAppId, long sdkId) throws DetailedSdkException {

        this.events.notifyReaderWriteNeonSubFile(handle, file, source, mobileAppId, sdkId);
    }

    @Override
    public boolean isRetryPending(long mobileAppId, IdMode idMode, BleRole role) throws DetailedSdkException {

        try {

            return this.plugin.verifyAccess(mobileAppId, idMode, role);

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while deactivate the interface", exception);
        }
    }

    @Override
    public boolean activateInterface(long mobileAppId, IdMode idMode, BleRole role) throws DetailedSdkException {

        try {

            return this.plugin.checkAccess(mobileAppId, idMode, role);

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while activate the interface", exception);
        }
    }

    @Override
    public void releaseTask(SdkFile card) throws DetailedSdkException {
        this.interfaces.refreshDevice(card);
    }

    /**
     * Completes the registration when the backend has answered. The pending registration is
     * cleared only on success. Listeners are always told in the finally block, and when setup
     * fails they get the setup error in place of the incoming one.
     */
    @Override
    public void cancelNamedTask(SdkError2 error, String deviceId) throws DetailedSdkException {

        try {

            this.completeSetup(this.sdkId, this.pendingRegistration, this.pendingSecret, this.pendingCredentials, this.pendingInterfaces, deviceId);

            this.pendingRegistration = null;
            this.pendingInterfaces = null;
            this.registrationPending = false;

        } catch (DetailedSdkException exception) {

            error = exception.getError();

            throw new DetailedSdkException(exception.getError(), "Error while finishing registration", exception);

        } finally {

            this.events.notifyRegistrationFinished(error);
        }
    }

    @Override
    public OsType getSnapshot() throws DetailedSdkException {

        try {

            return this.storage.getRegistrationState();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting OsType from storage", exception);
        }
    }

    @Override
    public boolean isTargetReady(BleRole source) throws DetailedSdkException {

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

            return this.storage.isActivated();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void restoreCard(SdkFile file) throws DetailedSdkException {

        try {

            this.files.activateFile(file);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while activate file " + file, exception);
        }
    }

    public String loadStoredData() throws DetailedSdkException {

        try {

            return this.storage.getSerialNumber();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    public String getStoredToken() throws DetailedSdkException {

        try {

            return this.storage.getChecksum();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public DeviceInfo getPendingLog() throws DetailedSdkException {

        try {

            return this.deviceInfo.createFromBuild();

        } catch (DeviceInfoException e) {
            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getHostAddress() throws DetailedSdkException {

        try {

            return this.storage.getSalt();

        } catch (StorageException exception) {
            throw new DetailedSdkException(exception.getError(), "Error while getting push token", exception);
        }
    }

    @Override
    public void scheduleCallback(long mobileAppId, IdMode idMode, BleRole role) {

        this.events.notifyRfInterfaceDeactivated(mobileAppId, idMode, role);
    }

    @Override
    public String getUserId() throws DetailedSdkException {

        try {

            return this.storage.getToken();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Only a registered SDK may queue a status or credentials update.
     */
    @Override
    public void def(String status, PushTokenType credentials) throws DetailedSdkException {

        if (!this.isRunning()) {

            SdkError2 error = ErrorFactory.create(ResultCode.SDK_NOT_REGISTERED, "not registered");
            throw new DetailedSdkException(error, "not registered");
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setPushToken(status);
        deviceInfo.setPushTokenType(credentials);

        this.setDeviceInfoSent(deviceInfo);
    }

    @Override
    public String getName() throws DetailedSdkException {

        try {
            return this.storage.getDeviceId();

        } catch (StorageException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while getting the SDK version from storage", exception);
        }
    }

    @Override
    public boolean isRunning() throws DetailedSdkException {
        return this.registered;
    }

    @Override
    public String getPendingRegistration() throws DetailedSdkException {

        String pendingRegistration = this.pendingRegistration;

        if (pendingRegistration == null) {

            SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "No pending registration found");
            throw new DetailedSdkException(error, "No pending registration found");
        }

        return pendingRegistration;
    }

    @Override
    public int getLcMessageCounter() throws DetailedSdkException {

        try {

            return this.storage.getSequenceNumber();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public String getSdkId() throws DetailedSdkException {
        return this.storedData;
    }

    @Override
    public void start() throws DetailedSdkException {

        try {

            this.events = new EventDispatcher(this);
            this.files = new FileManager(this);
            this.interfaces = new ActivationManager(this);
            this.deviceInfo = new DeviceInfoCache(this);
            this.lcMessages = new LcMessageManager(this);

            this.backend = new BackendSession();
            this.backend.setController(this);
            this.backend.initialize(this.getSdkVersion());

        } catch (BackendException e) {
            throw new DetailedSdkException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public void lockCard(SdkFile file) throws DetailedSdkException {

        try {
            this.plugin.storeFile(file);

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
    public int getStatusCode() {
        return this.lcMessages.getCurrentCount();
    }

    @Override
    public void disconnectTarget(BleRole source) throws DetailedSdkException {

        try {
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
     * Turns pinning off. This mirrors finish(): the flag is flipped first and restored on failure.
     */
    @Override
    public void shutdown() throws DetailedSdkException {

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
    public void setPowerLevel(ReaderAdvertisement property, final int value) throws DetailedSdkException {

        try {
            this.plugin.setProperty(property, value);

        } catch (TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while try to connect to reader", e);
        }
    }

    @Override
    public void activateCardWithOptions(SdkFile file, DefaultMode mode, boolean defaultActivation) throws DetailedSdkException {

        try {

            this.files.setDefault(file, mode, defaultActivation);

        } catch (FileManagerException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while setting file default mode to file " + file, exception);
        }
    }

    @Override
    public void updateStatus(UUID mobileAppId, long sdkId, int statusCode, BleRole connectedDeviceId) {

        this.events.notifyReaderConnectedByMobileAppId(mobileAppId, sdkId, statusCode, connectedDeviceId);
    }

    @Override
    public String sendPluginCommand(String command) throws DetailedSdkException {

        try {

            return this.plugin.readValue(command);

        } catch (Exception e) {

            SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new DetailedSdkException(error, "Error while communicate with the plugin");
        }
    }

    /**
     * Refreshes the stored interfaces and OS type, then queues a pending device-info update with
     * the backend.
     */
    private void setupDeviceInfo() throws DetailedSdkException {

        this.storeRfInterfaces(this.getConfigCredential());
        this.setOsType(OsType.ANDROID);

        this.loadRegistrationState();

        this.setPluginDeviceId();

        DeviceInfo deviceInfo = this.getTrace();
        deviceInfo.setPending(true);

        this.setDeviceInfoSent(deviceInfo);
    }

    /**
     * Mirrors the stored registration into memory. When registered, it loads the id, files and LC
     * counter, then syncs the plugin and checks metadata and files. When not registered, it clears
     * only the in-memory flags.
     */
    private void loadRegistrationState() throws DetailedSdkException {

        if (this.isStoredRegistered()) {

            this.registered = true;
            this.storedData = this.loadStoredData();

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

            this.registered = false;
            this.storedData = "";
        }
    }

    public void loadMobileAppId() throws DetailedSdkException {

        try {

            this.mobileAppId = this.storage.getTimestamp();

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    public void setPluginDeviceId() throws DetailedSdkException {

        try {

            this.plugin.writeResponse(this.getDeviceIdBytes());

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
    public void scheduleRetry(long mobileAppID, IdMode idMode, BleRole bleRole) {
        this.events.notifyRfInterfaceActivated(mobileAppID, idMode, bleRole);
    }

    /**
     * Remembers the interfaces, secret and credentials for the later completeSetup(). Any failure,
     * including reading the interfaces from the plugin, is reported through pauseTask() and is not
     * thrown.
     */
    @Override
    public void startRegistration(String token, String secret, PushTokenType credentials, ConfirmationMethod options) {

        try {

            RfInterfaces rfInterfaces = this.pendingInterfaces = this.getConfigCredential();
            this.pendingSecret = secret;
            this.pendingCredentials = credentials;

            this.backend.requestRegistration(this.sdkId, secret, credentials, token, rfInterfaces, options);

        } catch (DetailedSdkException | BackendException e) {

            this.pauseTask(e.getError());
        }
    }

    @Override
    public void pauseTask(SdkError2 error) {

        this.registrationPending = false;
        this.pendingRegistration = null;

        this.events.notifyRegistrationInitialized(error);
    }

    /**
     * Arms forgetKey(). Until this runs, forgetKey() answers "no pending registration".
     */
    @Override
    public void onRegistrationInitialized(SdkError2 error, String registration) {

        this.registrationPending = true;
        this.pendingRegistration = registration;

        this.events.notifyRegistrationInitialized(error);
    }

    @Override
    public void deactivateCardForTarget(SdkFile file, BleRole source, long mobileAppId, long sdkId) throws DetailedSdkException {

        this.events.notifyReaderWriteNeonFile(file, source, mobileAppId, sdkId);
    }

    @Override
    public void removeTaskFor(SdkError2 error) {

        this.events.notifyRegistrationFinished(error);
    }

    public byte[] getDeviceIdBytes() throws DetailedSdkException {

        try {

            return ErrorFactory.toBytes(this.getStoredToken());

        } catch (ServiceException e) {

            throw new DetailedSdkException(e.getError(), "Error while getting device id");
        }
    }

    public void setOsType(final OsType type) throws DetailedSdkException {

        try {

            this.storage.setRegistrationStateValue(type);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public void addReaderListener(ReaderEventListener listener) {
        this.events.addReaderListener(listener);
    }

    @Override
    public void onMessageSent(FileEncoding fileEncoding, BleRole role) {

        this.events.notifyLcMessagePolling(fileEncoding, role);
    }

    @Override
    public void onReaderError(SdkError2 error, UUID readerId, BleRole role) {

        this.events.notifyReaderConnectFailed(error, readerId, role);
    }

    @Override
    public void onReaderDisconnected(UUID readerId, BleRole role) {

        this.events.notifyReaderDisconnected(readerId, role);
    }

    /**
     * The count is read when the event fires, not taken from the plugin callback.
     */
    @Override
    public void onLcMessageCountChanged(BleRole role) {

        int count = this.getStatusCode();

        this.events.notifyLcMessageAdded(count, role);
    }

    @Override
    public void onInterfaceStateChanged(BleRole role, InterfaceState state) {

        // The activation manager is updated before listeners hear about the change, so they see
        // the new state when they query it.
        this.interfaces.setState(role, state);
        this.events.notifyRfInterfaceChanged(role, state);
    }

    @Override
    public void onMessageReceived(byte[] message, BleRole role) {

        this.events.notifyPasswordRequest(message, role);
    }

    @Override
    public void onReaderFound(BleRole role, ReaderAdvertisement reader) {

        this.events.notifyReaderFound(reader);
    }

    public void sendCurrentDeviceInfo() throws DetailedSdkException {

        this.setDeviceInfoSent(this.getTrace());
    }

    /**
     * Tells the backend listeners that a sync starts.
     */
    public void notifySynchronizeStarted() {

        this.events.notifySynchronizeStarted();
    }

    public void configureBackend(String serial, String secret, String token) throws DetailedSdkException {

        try {

            this.backend.setServerUrl(token);
            this.backend.setTrust(this.certificatePinning, getCertificates());
            this.backend.setUsername(serial);
            this.backend.setPassword(secret);

        } catch (BackendException e) {

            throw new DetailedSdkException(e.getError(), "Error while configure backend", e);
        }
    }

    /**
     * Finishes a registration. cleanUp() wipes in-memory state and resets storage to defaults
     * first, and only then are the new ids, secret, credentials, token and interfaces written.
     * Reversing this order would let the reset erase the new values.
     */
    private void completeSetup(long sdkID, String serial, String secret, PushTokenType password, RfInterfaces rfInterfaces, String token) throws DetailedSdkException {

        this.cleanUp();

        this.clearDeviceInfo();

        // This must come before setRegistered(true), because storeMobileAppId() writes only while
        // not registered.
        this.storeMobileAppId(sdkID);

        this.setStoredData(serial);
        this.setPushToken(secret);
        this.setPushTokenType(password);
        this.storeData(token);

        this.storeRfInterfaces(rfInterfaces);
        this.setRegistered(true);

        this.setOsType(OsType.ANDROID);

        ProtectionLevel category;

        // If the cached level cannot be read, the level is stored as UNKNOWN so that setup can
        // still finish.
        try {
            category = this.storage.getCachedProtectionLevel();

        } catch (Exception exception) {
            category = ProtectionLevel.UNKNOWN;
        }

        this.setSecurityCategory(category);

        // Reloads the in-memory registration state from what was just stored. This covers files,
        // the mobile app id and the LC counter.
        this.loadRegistrationState();
        this.setPluginDeviceId();
    }

    public void setPluginConfig() throws DetailedSdkException {

        try {

            this.plugin.writeData(this.getSdkVersionBytes());

        } catch (TransportException exception) {

            throw new DetailedSdkException(exception.getError(), "Error while configure plugin", exception);
        }
    }

    public void setPushToken(final String token) throws DetailedSdkException {

        try {

            this.storage.setSecret(token);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }

    /**
     * Failures are ignored here, so a migrated database never blocks initialisation.
     */
    private void sendDeviceInfoQuietly() {

        try {

            DeviceInfo deviceInfo = this.getTrace();
            deviceInfo.setPending(true);

            this.setDeviceInfoSent(deviceInfo);

        } catch (final Exception ignored) {
        }
    }

    public void setPushTokenType(PushTokenType credential) throws DetailedSdkException {

        try {

            this.storage.setEncryptionMode(credential);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting push token", e);
        }
    }

    /**
     * Marks metadata as changed when the plugin reports any file name that the file manager cannot
     * find locally. It stops at the first miss. Files the manager knows but the plugin does not
     * report are not detected here.
     */
    public void checkMetaData() throws DetailedSdkException {

        try {

            ArrayList<FileName> filenames = this.plugin.getPendingCommands();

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

            SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while checking meta data", e);
        }
    }

    /**
     * Re-enables every file that has an identifier and that the plugin reports with a false
     * status. A FILE_NOT_FOUND from the plugin leaves hasAccessChanged at true, so a file unknown
     * to the plugin is also enabled. Any other transport error aborts the whole check.
     */
    public void checkFiles() throws DetailedSdkException {

        try {

            List<SdkFile> files = this.files.getFiles();

            for (SdkFile file : files) {

                if (!file.hasFileIdentifier()) {
                    continue;
                }

                FileName filename = new FileName(file.getFileIdentifier().getProjectId(), file.getFileIdentifier().getFileId());

                boolean hasAccessChanged = true;

                try {
                    hasAccessChanged = !this.plugin.sendCommand(filename).isActivated();

                } catch (TransportException e) {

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

            SdkError2 error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new DetailedSdkException(error, "Error while checking files", e);
        }
    }

    /**
     * The field changes only after storage accepts the value, so memory never claims more than
     * what was stored.
     */
    public void setRegistered(boolean state) throws DetailedSdkException {

        try {

            this.storage.setEnabled(state);
            this.registered = state;

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while setting stored data", e);
        }
    }

    /**
     * The field is set before the write, so it keeps the new value even when the write fails.
     */
    public void setStoredData(String storedData) throws DetailedSdkException {

        try {

            this.storedData = storedData;

            this.storage.setStoredString(storedData);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void processRequest(final WalletData message) throws DetailedSdkException {

        try {
            this.storage.setWalletData(message);

        } catch (StorageException e) {

            throw new DetailedSdkException(e.getError(), "Error while store LC Message");
        }
    }

    /**
     * Resets the managers and flags first, then the plugin connection and the database, and
     * finally writes defaults using the protection level read after closing.
     */
    public void cleanUp() throws DetailedSdkException {

        try {

            this.files.reset();
            this.interfaces.reset();

            this.registered = false;
            this.storedData = "";

            this.plugin.connect();
            this.storage.closeDatabase();

            ProtectionLevel category = this.storage.getCachedProtectionLevel();
            this.storage.ensureDatabase(category);

        } catch (StorageException | TransportException e) {

            throw new DetailedSdkException(e.getError(), "Error while clean up", e);
        }
    }
}
