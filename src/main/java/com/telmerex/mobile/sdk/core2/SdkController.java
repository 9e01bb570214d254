/*
 * Declares the contract an SDK core implementation fulfils and holds no state or code of its own.
 * Calls into the core, such as start, file storage, RF interface control and LC message handling,
 * sit beside on-prefixed callbacks that carry an OperationResult or reader, interface and LC event
 * data back into the same object. Interface activation and state members take a BleRole, and file
 * members pass SdkFile, FileIdentifier or FileName values. acquireOperationLock can throw
 * DetailedSdkException while releaseOperationLock declares nothing, so a release placed in a
 * finally block needs no extra catch.
 */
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
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.AddFileParameter;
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
 * Contract for the SDK core: lifecycle, files, RF interfaces, backend requests and their outcomes,
 * listeners and LC messages. Most operations report failure by throwing
 * DetailedSdkException, while the listener, outcome and event methods declare no checked exception.
 */
public interface SdkController {

    /**
     * Returns nothing and declares no checked exception, so the call itself yields no result.
     * onSynchronizeDone(OperationResult) is the matching result member.
     */
    void synchronizeWithBackend();

    /**
     * Declares no checked exception, unlike isSdkRegistered, so it can be called without a try
     * block.
     */
    boolean isInitialized();

    /**
     * Declares no checked exception; the outcome arrives through onUnregisterDone(OperationResult).
     */
    void unregisterFromBackend();

    /**
     * This method and enableCertificatePinning can throw, while isCertificatePinningEnabled
     * cannot.
     */
    void disableCertificatePinning() throws DetailedSdkException;

    void releaseOperationLock();

    void storeRemovedFile(SdkFile file) throws DetailedSdkException;

    /**
     * This method and isInterfaceHwEnabled take only a BleRole, while activation also needs a
     * system id and an IdMode.
     */
    boolean isInterfaceActivated(BleRole role) throws DetailedSdkException;

    /**
     * Returns a boolean and can also throw, so a failure may come back either as false or as a
     * DetailedSdkException. The same holds for activatePluginInterface.
     */
    boolean deactivatePluginInterface(long systemId, IdMode mode, BleRole role) throws DetailedSdkException;

    boolean isInterfaceHwEnabled(BleRole role) throws DetailedSdkException;

    void registerInterface(BleRole role) throws DetailedSdkException;

    String getSavedPushToken() throws DetailedSdkException;

    /**
     * Carries no SdkFile, so the call does not say which file the outcome refers to.
     */
    void onRemoveFileRequestDone(OperationResult error);

    void applyFileStateInPlugin(SdkFile file) throws DetailedSdkException;

    void enableCertificatePinning() throws DetailedSdkException;

    void activateNeonFile(SdkFile file) throws DetailedSdkException;

    /**
     * Every getSaved getter can throw, while getCachedSecurityCategory and getSdkVersion declare
     * no checked exception.
     */
    DeviceInfo getSavedDeviceInfo() throws DetailedSdkException;

    RfInterfaces getSavedRfInterfaces() throws DetailedSdkException;

    void start() throws DetailedSdkException;

    String getSavedModel() throws DetailedSdkException;

    ProtectionLevel getSavedSecurityCategory() throws DetailedSdkException;

    boolean isSdkRegistered() throws DetailedSdkException;

    /**
     * Declares no checked exception, whereas getLcMessageCounter, a separate member with a similar
     * name, can throw.
     */
    int getLcMessageCount();

    String getSavedManufacturer() throws DetailedSdkException;

    JSONArray getPendingLcMessages() throws DetailedSdkException;

    String getSavedOsVersion() throws DetailedSdkException;

    DeviceInfo getCurrentDeviceInfo() throws DetailedSdkException;

    int getSize() throws DetailedSdkException;

    /**
     * Returns the concrete ArrayList type, while getAllFiles returns a List of the same SdkFile
     * element type.
     */
    ArrayList<SdkFile> loadStoredFiles() throws DetailedSdkException;

    OsType getSavedOsType() throws DetailedSdkException;

    boolean isCertificatePinningEnabled();

    String getSavedSdkVersion() throws DetailedSdkException;

    ProtectionLevel getCachedSecurityCategory();

    List<NeonFile> listNeonFiles() throws DetailedSdkException;

    /**
     * Returns a FileManagerException as a value instead of throwing it, and declares no checked
     * exception itself.
     */
    FileManagerException takeFileUpdateError();

    /**
     * The three findFileBy methods look a file up by definition identifier, file identifier or file
     * name respectively.
     */
    SdkFile findFileByDefinition(FileDefinitionIdentifier config) throws DetailedSdkException;

    SdkFile findFileByIdentifier(FileIdentifier id) throws DetailedSdkException;

    SdkFile findFileByName(FileName name) throws DetailedSdkException;

    /**
     * Paired with setLcProjectAddressingMode, which takes the same boolean; both methods can
     * throw.
     */
    boolean isLcProjectAddressingMode() throws DetailedSdkException;

    /**
     * Takes an int table index and returns an int setting, with no enum on either side.
     */
    int readStoredSetting(int tableIndex) throws DetailedSdkException;

    /**
     * This method and listNeonFiles return NeonFile values, while the findFileBy and file-store
     * members work with SdkFile.
     */
    List<NeonFile> getNeonFilesByState(FileState group) throws DetailedSdkException;

    /**
     * Starts the SDK for a configuration id, client id, secret and backend URL.
     */
    void startSdk(long configId, String clientId, String secret, String backendUrl) throws DetailedSdkException;

    void attachContext(Context context);

    void addBackendListener(BackendEventListener listener);

    void addLcMessageListener(LcMessageEventListener listener);

    void addNeonFileListener(NeonFileEventListener listener);

    void addReaderListener(ReaderEventListener listener);

    void addSdkListener(SdkEventListener listener);

    /**
     * setFileDefault and isFileDefault are keyed by file and DefaultMode, so in this contract a
     * file has one default flag per mode.
     */
    void setFileDefault(SdkFile file, DefaultMode mode, boolean flag) throws DetailedSdkException;

    /**
     * The reader read and write callbacks carry offset and length as long. Unlike most on-prefixed
     * members, they can throw DetailedSdkException.
     */
    void onReaderReadFile(SdkFile file, BleRole role, long offset, long length) throws DetailedSdkException;

    void setFileActiveState(SdkFile file, boolean enabled) throws DetailedSdkException;

    boolean isFileDefault(SdkFile file, DefaultMode mode) throws DetailedSdkException;

    void storeWalletData(WalletData request) throws DetailedSdkException;

    /**
     * A reader read or wrote a sub-file of the file.
     */
    void onReaderReadSubFile(SubFileHandle subFile, SdkFile file, BleRole role, long offset, long length) throws DetailedSdkException;

    /**
     * Takes a ReaderAdvertisement, the same type onReaderFound carries, plus an int power level.
     * It takes no BleRole.
     */
    void connectToFoundReader(ReaderAdvertisement reader, int powerLevel) throws DetailedSdkException;

    /**
     * onReaderConnectedByProjectId and onReaderConnectedByMobileAppId report a reader connected by project id and by mobile app
     * id.
     */
    void onReaderConnectedByProjectId(UUID readerId, long readerNr, int systemId, BleRole role);

    void setLcProjectAddressingMode(boolean active) throws DetailedSdkException;

    /**
     * Reports an LC message received from a reader; sendLcMessage sends one to a reader.
     */
    void onLcMessageReceived(byte[] message, FileEncoding fileEncoding, BleRole bleRole);

    /**
     * There are two store variants. From a reader, the source is a BleRole; from the mobile side,
     * the target is an LcMessageDestination. Both also take a FileIdentifier.
     */
    void storeLcMessageFromReader(byte[] data, BleRole role, FileIdentifier file) throws DetailedSdkException;

    void storeLcMessageFromMobile(byte[] data, LcMessageDestination destination, FileIdentifier file) throws DetailedSdkException;

    /**
     * onRfInterfaceDeactivated and onRfInterfaceActivated report an interface deactivated and activated.
     */
    void onRfInterfaceDeactivated(long systemId, IdMode mode, BleRole role);

    void removeBackendListener(BackendEventListener listener);

    void removeLcMessageListener(LcMessageEventListener listener);

    void removeNeonFileListener(NeonFileEventListener listener);

    void removeReaderListener(ReaderEventListener listener);

    void removeSdkListener(SdkEventListener listener);

    void onReaderWriteFile(SdkFile file, BleRole role, long offset, long length) throws DetailedSdkException;

    void onReaderWriteSubFile(SubFileHandle subFile, SdkFile file, BleRole role, long offset, long length) throws DetailedSdkException;

    void onSynchronizeDone(OperationResult error);

    /**
     * Unlike the other outcomes, this one can throw DetailedSdkException.
     */
    void onRegisterDone(OperationResult error, String deviceId) throws DetailedSdkException;

    void registerWithToken(String token);

    /**
     * systemId is an int here and in onReaderConnectedByProjectId, but a long in the interface
     * activation members, so passing it on needs only widening.
     */
    void onReaderConnectedByMobileAppId(UUID readerId, long readerNr, int systemId, BleRole role);

    /**
     * This method and clearSentLcMessages take no arguments, so they act on whatever LC message
     * set the implementation holds.
     */
    void markLcMessagesSent() throws DetailedSdkException;

    void onRfInterfaceActivated(long systemId, IdMode mode, BleRole role);

    /**
     * Registration outcomes come through separate members: onRegistrationInitialized with a
     * registration string, this one, onRegisterDone with a device id, and onRegisterFailed.
     */
    void onRegistrationInitFailed(OperationResult error);

    void onDeviceInfoSent(OperationResult error);

    /**
     * Declares no checked exception, unlike getSavedSdkVersion, which returns the same String
     * type.
     */
    String getSdkVersion();

    PushTokenType getSavedPushType() throws DetailedSdkException;

    List<SdkFile> getAllFiles() throws DetailedSdkException;

    List<FileInfo> getFileInfos() throws DetailedSdkException;

    void acquireOperationLock() throws DetailedSdkException;

    void onAddFileRequestDone(OperationResult error);

    /**
     * Both add-file overloads and sendRemoveFileRequest declare no checked exception. The
     * one-argument overload takes no AddFileParameter list.
     */
    void sendAddFileRequest(SdkFile file, List<AddFileParameter> addFileParameters);

    void sendAddFileRequest(SdkFile file);

    void onUnregisterDone(OperationResult result);

    void sendRemoveFileRequest(SdkFile file);

    JSONArray getStoredFilesJson() throws DetailedSdkException;

    void sendLcMessage(byte[] data, FileEncoding fileEncoding, BleRole role) throws DetailedSdkException;

    void unregisterInterface(BleRole source) throws DetailedSdkException;

    void storeSdkFile(SdkFile file) throws DetailedSdkException;

    void sendDeviceInfo(DeviceInfo deviceInfo) throws DetailedSdkException;

    RfInterfaces getSupportedRfInterfaces() throws DetailedSdkException;

    void clearSentLcMessages() throws DetailedSdkException;

    void dismissFile(SdkFile file) throws DetailedSdkException;

    /**
     * Takes the password as raw bytes with a BleRole, the same shape as onPasswordRequest(byte[],
     * BleRole).
     */
    void sendPassword(byte[] password, BleRole role) throws DetailedSdkException;

    void handleFileUpdate(FileUpdate update) throws DetailedSdkException;

    boolean activatePluginInterface(long systemId, IdMode idMode, BleRole role) throws DetailedSdkException;

    void refreshFileInterfaces(SdkFile file) throws DetailedSdkException;

    /**
     * Takes a token string and a PushTokenType. getSavedPushToken and getSavedPushType return
     * those same two types separately.
     */
    void queuePushToken(String pushToken, PushTokenType pushType) throws DetailedSdkException;

    String getPendingRegistration() throws DetailedSdkException;

    int getLcMessageCounter() throws DetailedSdkException;

    String getMobileAppInstanceId() throws DetailedSdkException;

    void onFileChanged(SdkFile file) throws DetailedSdkException;

    /**
     * Takes and returns a plain String, so the command format is left to the implementation.
     */
    String sendPluginCommand(String command) throws DetailedSdkException;

    void removeBaseListener(BaseEventListener listener);

    void startRegistration(String publicRegistrationId, String pushToken, PushTokenType pushType, ConfirmationMethod confirmationMethod);

    void onRegistrationInitialized(OperationResult error, String registration);

    void onRegisterFailed(OperationResult error);

    void onLcMessagePolling(FileEncoding fileEncoding, BleRole role);

    /**
     * Identifies the reader only by UUID, not by the ReaderAdvertisement passed to
     * connectToFoundReader.
     */
    void onReaderConnectFailed(OperationResult error, UUID readerId, BleRole role);

    void onReaderDisconnected(UUID readerId, BleRole role);

    void onLcMessageCountChanged(BleRole role);

    /**
     * Carries an InterfaceState, whose values include NOT_HW_ENABLED, HW_ENABLED, ACTIVATED and
     * DEACTIVATED.
     */
    void onInterfaceStateChanged(BleRole role, InterfaceState state);

    void onPasswordRequest(byte[] message, BleRole role);

    /**
     * The role comes first here, while onReaderDisconnected and onReaderConnectFailed put it last.
     */
    void onReaderFound(BleRole role, ReaderAdvertisement reader);
}
