package com.telmerex.mobile.sdk.core2;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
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
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.SubFileHandle;
import com.telmerex.mobile.sdk.file2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.LcMessageDestination;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.filemanager.FileManagerException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Contract for the SDK core: lifecycle, card handling, target connections, task scheduling,
 * listeners and raw data transfer. Most operations report failure by throwing
 * DetailedSdkException, while the listener, scheduling, callback and several write/read variants
 * declare no checked exception.
 */
public interface SdkController {

    void synchronizeWithBackend();

    boolean isReady();

    /**
     * Declares no checked exception; the outcome arrives through init(SdkError2).
     */
    void init();

    void shutdown() throws DetailedSdkException;

    void flush();

    void deactivateCard(SdkFile card) throws DetailedSdkException;

    boolean isTargetReady(BleRole target) throws DetailedSdkException;

    boolean isRetryPending(long id, IdMode mode, BleRole target) throws DetailedSdkException;

    boolean hasTarget(BleRole target) throws DetailedSdkException;

    void disconnectTarget(BleRole target) throws DetailedSdkException;

    String getHostAddress() throws DetailedSdkException;

    void holdTask(SdkError2 task);

    void lockCard(SdkFile card) throws DetailedSdkException;

    void finish() throws DetailedSdkException;

    void restoreCard(SdkFile card) throws DetailedSdkException;

    DeviceInfo getTrace() throws DetailedSdkException;

    RfInterfaces getConnectionInfo() throws DetailedSdkException;

    void start() throws DetailedSdkException;

    String getVersion() throws DetailedSdkException;

    ProtectionLevel getConfig() throws DetailedSdkException;

    boolean isRunning() throws DetailedSdkException;

    int getStatusCode();

    String getDeviceId() throws DetailedSdkException;

    JSONArray getHistoryJson() throws DetailedSdkException;

    String getUserId() throws DetailedSdkException;

    DeviceInfo getPendingLog() throws DetailedSdkException;

    int getSize() throws DetailedSdkException;

    ArrayList<SdkFile> getCardList() throws DetailedSdkException;

    OsType getSnapshot() throws DetailedSdkException;

    boolean isConnected();

    String getName() throws DetailedSdkException;

    ProtectionLevel getPreferences();

    List<NeonFile> getFiles() throws DetailedSdkException;

    FileManagerException getManager();

    /**
     * The three findCard methods look a card up by definition identifier, file identifier or file
     * name respectively.
     */
    SdkFile findCardByConfig(FileDefinitionIdentifier config) throws DetailedSdkException;

    SdkFile findCardById(FileIdentifier id) throws DetailedSdkException;

    SdkFile findCardByName(FileName name) throws DetailedSdkException;

    boolean isEnabled() throws DetailedSdkException;

    int resolveCode(int value) throws DetailedSdkException;

    List<NeonFile> listFilesByGroup(FileState group) throws DetailedSdkException;

    /**
     * Starts the SDK for a configuration id, client id, secret and backend URL.
     */
    void reportEvent(long delay, String eventType, String retryId, String credentialId) throws DetailedSdkException;

    void attachContext(Context context);

    void addBackendListener(BackendEventListener listener);

    void addLcMessageListener(LcMessageEventListener listener);

    void addNeonFileListener(NeonFileEventListener listener);

    void addReaderListener(ReaderEventListener listener);

    void addSdkListener(SdkEventListener listener);

    void activateCardWithOptions(SdkFile file, DefaultMode mode, boolean flag) throws DetailedSdkException;

    void activateCardForTarget(SdkFile file, BleRole target, long readerId, long type1or2) throws DetailedSdkException;

    void setCardEnabled(SdkFile file, boolean enabled) throws DetailedSdkException;

    boolean canActivate(SdkFile file, DefaultMode mode) throws DetailedSdkException;

    void processRequest(WalletData request) throws DetailedSdkException;

    /**
     * processCardRequest and processCardResponse share the same parameter list; p3 and p4 are
     * untyped longs.
     */
    void processCardRequest(SubFileHandle deviceId, SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void setPowerLevel(ReaderAdvertisement entry, int value) throws DetailedSdkException;

    /**
     * updateProgress and updateStatus report a reader connected by project id and by mobile app
     * id.
     */
    void updateProgress(UUID started, long timeoutMs, int steps, BleRole target);

    void setDebugMode(boolean enabled) throws DetailedSdkException;

    /**
     * Reports an LC message received from a reader; writeBytes sends one to a reader.
     */
    void writeData(byte[] message, FileEncoding fileEncoding, BleRole bleRole);

    void writeBytesWithKey(byte[] data, BleRole target, FileIdentifier fileId) throws DetailedSdkException;

    void writeBytesWithSpec(byte[] data, LcMessageDestination fileNum, FileIdentifier size) throws DetailedSdkException;

    /**
     * scheduleCallback and scheduleRetry report an interface deactivated and activated.
     */
    void scheduleCallback(long delaySeconds, IdMode mode, BleRole target);

    void removeBackendListener(BackendEventListener listener);

    void removeLcMessageListener(LcMessageEventListener listener);

    void removeNeonFileListener(NeonFileEventListener listener);

    void removeReaderListener(ReaderEventListener listener);

    void removeSdkListener(SdkEventListener listener);

    void deactivateCardForTarget(SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void processCardResponse(SubFileHandle deviceId, SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void cancelTask(SdkError2 task);

    /**
     * Unlike cancelTask, the named variant can throw DetailedSdkException.
     */
    void cancelNamedTask(SdkError2 task, String taskId) throws DetailedSdkException;

    void forgetKey(String keyname);

    void updateStatus(UUID started, long timeoutMs, int steps, BleRole target);

    void suspend() throws DetailedSdkException;

    void scheduleRetry(long delaySeconds, IdMode mode, BleRole target);

    void pauseTask(SdkError2 task);

    void resumeTask(SdkError2 task);

    String getSdkVersion();

    PushTokenType getPushTokenType() throws DetailedSdkException;

    List<SdkFile> getAllFiles() throws DetailedSdkException;

    List<FileInfo> getFileInfos() throws DetailedSdkException;

    void acquireOperationLock() throws DetailedSdkException;

    void unlockCard(SdkError2 error);

    void activateCard(SdkFile file, List<FileAction> selectedActions);

    void requestActivation(SdkFile file);

    void init(SdkError2 result);

    void holdCardTarget(SdkFile file);

    JSONArray getJsonSummary() throws DetailedSdkException;

    void writeBytes(byte[] data, FileEncoding fileEncoding, BleRole role) throws DetailedSdkException;

    void removeTask(BleRole source) throws DetailedSdkException;

    void storeCard(SdkFile file) throws DetailedSdkException;

    void sendDeviceInfo(DeviceInfo deviceInfo) throws DetailedSdkException;

    RfInterfaces getConfigCredential() throws DetailedSdkException;

    void clearCache() throws DetailedSdkException;

    void dismissFile(SdkFile file) throws DetailedSdkException;

    void sendPassword(byte[] password, BleRole role) throws DetailedSdkException;

    void updateFile(FileUpdate update) throws DetailedSdkException;

    boolean activateInterface(long mobileAppId, IdMode idMode, BleRole role) throws DetailedSdkException;

    void releaseTask(SdkFile card) throws DetailedSdkException;

    void def(String status, PushTokenType credentials) throws DetailedSdkException;

    String getPendingRegistration() throws DetailedSdkException;

    int getLcMessageCounter() throws DetailedSdkException;

    String getSdkId() throws DetailedSdkException;

    void onFileChanged(SdkFile file) throws DetailedSdkException;

    String sendPluginCommand(String command) throws DetailedSdkException;

    void removeBaseListener(BaseEventListener listener);

    void startRegistration(String token, String secret, PushTokenType credentials, ConfirmationMethod options);

    void onRegistrationInitialized(SdkError2 error, String registration);

    void removeTaskFor(SdkError2 error);

    void onMessageSent(FileEncoding fileEncoding, BleRole role);

    void onReaderError(SdkError2 error, UUID readerId, BleRole role);

    void onReaderDisconnected(UUID readerId, BleRole role);

    void onLcMessageCountChanged(BleRole role);

    void onInterfaceStateChanged(BleRole role, InterfaceState state);

    void onMessageReceived(byte[] message, BleRole role);

    void onReaderFound(BleRole role, ReaderAdvertisement reader);
}
