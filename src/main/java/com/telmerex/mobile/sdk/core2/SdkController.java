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
import com.telmerex.mobile.sdk.model.Credential;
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
import com.telmerex.mobile.sdk.file2.Credentials;
import com.telmerex.mobile.sdk.file2.DeviceHandle;
import com.telmerex.mobile.sdk.file2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.JsonSerializer;
import com.telmerex.mobile.sdk.file2.LcMessageSource;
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
     * Declares no checked exception, unlike start, stop, shutdown, reset and suspend, which all
     * throw DetailedSdkException.
     */
    void init();

    void shutdown() throws DetailedSdkException;

    void flush();

    void deactivateCard(SdkFile card) throws DetailedSdkException;

    boolean isTargetReady(BleRole target) throws DetailedSdkException;

    boolean isRetryPending(long id, IdMode mode, BleRole target) throws DetailedSdkException;

    boolean hasTarget(BleRole target) throws DetailedSdkException;

    RfInterfaces getConnection() throws DetailedSdkException;

    void disconnectTarget(BleRole target) throws DetailedSdkException;

    void removeCard(SdkFile card);

    void removeTask(SdkError2 task);

    String getHostAddress() throws DetailedSdkException;

    void refreshCard(SdkFile card);

    void holdTask(SdkError2 task);

    void unlockCard(SdkFile card) throws DetailedSdkException;

    void releaseTask(SdkError2 task);

    int getCount();

    void lockCard(SdkFile card) throws DetailedSdkException;

    void finish() throws DetailedSdkException;

    void restoreCard(SdkFile card) throws DetailedSdkException;

    DeviceInfo getTrace() throws DetailedSdkException;

    RfInterfaces getConnectionInfo() throws DetailedSdkException;


    void start() throws DetailedSdkException;

    void reset() throws DetailedSdkException;

    String getVersion() throws DetailedSdkException;

    ProtectionLevel getConfig() throws DetailedSdkException;

    boolean isRunning() throws DetailedSdkException;

    String getSerialNumber() throws DetailedSdkException;

    int getStatusCode() throws DetailedSdkException;

    String getDeviceId() throws DetailedSdkException;

    JSONArray getHistoryJson() throws DetailedSdkException;

    String getUserId() throws DetailedSdkException;

    String getLabel() throws DetailedSdkException;

    DeviceInfo getPendingLog() throws DetailedSdkException;

    int getSize() throws DetailedSdkException;

    /**
     * Returns the concrete ArrayList type, while getCards returns the List interface.
     */
    ArrayList<SdkFile> getCardList() throws DetailedSdkException;

    List<SdkFile> getCards() throws DetailedSdkException;

    OsType getSnapshot() throws DetailedSdkException;

    String getTag();

    boolean isConnected();

    JSONArray getJsonData() throws DetailedSdkException;

    String getName() throws DetailedSdkException;

    ProtectionLevel getPreferences();

    List<NeonFile> getFiles() throws DetailedSdkException;

    List<FileInfo> getEntries() throws DetailedSdkException;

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

    String translateKey(String key) throws DetailedSdkException;

    List<NeonFile> listFilesByGroup(FileState group) throws DetailedSdkException;

    /**
     * Takes a delay as a long plus string identifiers for the event type, retry and credential.
     */
    void reportEvent(long delay, String eventType, String retryId, String credentialId) throws DetailedSdkException;

    void attachContext(Context context);

    void addBackendListener(BackendEventListener listener);

    void addBaseListener(BaseEventListener listener);

    void addLcMessageListener(LcMessageEventListener listener);

    void addNeonFileListener(NeonFileEventListener listener);

    void addReaderListener(ReaderEventListener listener);

    void addSdkListener(SdkEventListener listener);

    void applyDeviceInfo(DeviceInfo connectionInfo) throws DetailedSdkException;

    /**
     * Does not throw, so any failure has to surface some other way than a checked exception.
     */
    void connectInterface(FileEncoding encoding, BleRole target);

    void connectTarget(BleRole target);

    void selectTargetMode(BleRole target, InterfaceState state);

    void selectTargetListener(BleRole target, Credential listener);

    void activateCard(SdkFile file) throws DetailedSdkException;

    void activateCardWithOptions(SdkFile file, DefaultMode mode, boolean flag) throws DetailedSdkException;

    /**
     * readerId and type1or2 are raw longs; the shown contract places no range on them.
     */
    void activateCardForTarget(SdkFile file, BleRole target, long readerId, long type1or2) throws DetailedSdkException;

    void applyCardOptions(SdkFile file, List<FileAction> options);

    void setCardEnabled(SdkFile file, boolean enabled) throws DetailedSdkException;

    boolean canActivate(SdkFile file, DefaultMode mode) throws DetailedSdkException;

    void processRequest(JsonSerializer request) throws DetailedSdkException;

    /**
     * processCardRequest and processCardResponse share the same parameter list; p3 and p4 are
     * untyped longs.
     */
    void processCardRequest(DeviceHandle deviceId, SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void submitOperation(FileUpdate action) throws DetailedSdkException;

    void setPowerLevel(Credential entry, int value) throws DetailedSdkException;

    void scheduleTask(SdkError2 task);

    void scheduleNamedTask(SdkError2 task, String taskId);

    void scheduleTaskForTarget(SdkError2 task, UUID taskId, BleRole target);

    void sendCommand(String name, Credentials profile) throws DetailedSdkException;

    void sendCommandWithCallback(String name, String fileId, Credentials profile, ConfirmationMethod confirm);

    /**
     * updateProgress and updateStatus share the same signature: a start UUID, a timeout in
     * milliseconds, a step count and a target.
     */
    void updateProgress(UUID started, long timeoutMs, int steps, BleRole target);

    void cancelOperation(UUID taskId, BleRole target);

    void setDebugMode(boolean enabled) throws DetailedSdkException;

    /**
     * writeData takes an encoding descriptor and may throw; writeBytes omits the descriptor and
     * declares no checked exception.
     */
    void writeData(byte[] data, FileEncoding descriptor, BleRole target) throws DetailedSdkException;

    void writeBytes(byte[] data, BleRole target);

    void writeBytesWithKey(byte[] data, BleRole target, FileIdentifier fileId) throws DetailedSdkException;

    void writeBytesWithSpec(byte[] data, LcMessageSource fileNum, FileIdentifier size) throws DetailedSdkException;

    boolean isOperationValid(long taskId, IdMode taskData, BleRole target) throws DetailedSdkException;

    void stop() throws DetailedSdkException;

    /**
     * scheduleCallback and scheduleRetry share the same signature, taking a delay in seconds.
     */
    void scheduleCallback(long delaySeconds, IdMode mode, BleRole target);

    void removeBackendListener(BackendEventListener listener);

    void removeLcMessageListener(LcMessageEventListener listener);

    void removeNeonFileListener(NeonFileEventListener listener);

    void removeReaderListener(ReaderEventListener listener);

    void removeSdkListener(SdkEventListener listener);

    void clearTarget(BleRole target) throws DetailedSdkException;

    void deactivateCardForTarget(SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void processCardResponse(DeviceHandle deviceId, SdkFile file, BleRole target, long p3, long p4) throws DetailedSdkException;

    void cancelTask(SdkError2 task);

    /**
     * Unlike cancelTask, the named variant can throw DetailedSdkException.
     */
    void cancelNamedTask(SdkError2 task, String taskId) throws DetailedSdkException;

    void forgetKey(String keyname);

    void updateStatus(UUID started, long timeoutMs, int steps, BleRole target);

    void readData(byte[] data, FileEncoding descriptor, BleRole target);

    void readBytes(byte[] data, BleRole target) throws DetailedSdkException;

    void suspend() throws DetailedSdkException;

    void scheduleRetry(long delaySeconds, IdMode mode, BleRole target);

    void closeCard(SdkFile file) throws DetailedSdkException;

    void pauseTask(SdkError2 task);

    Credentials getProfile() throws DetailedSdkException;

    void releaseCard(SdkFile file) throws DetailedSdkException;

    void resumeTask(SdkError2 task);


}
