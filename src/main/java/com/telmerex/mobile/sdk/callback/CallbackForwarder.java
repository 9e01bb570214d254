/*
 * Translates plugin-layer callbacks into calls on an SdkController, converting each plugin enum to
 * its SDK counterpart through the private to* helpers. Interface activation and deactivation
 * notify the controller and then release its operation lock. File events look up the target
 * SdkFile by name and pick a whole-file or sub-file call from the selected flag. A
 * DetailedSdkException raised there is reported as a reader connection failure for that transfer.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.file2.SubFileHandle;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;

import java.util.UUID;

public class CallbackForwarder implements PluginCallback {
    /**
     * Set once by the constructor; every callback dereferences it.
     */
    private SdkController callbacks;

    public CallbackForwarder(SdkController callback) {
        callbacks = callback;
    }

    @Override
    public void onInterfaceDeactivated(long systemId, PluginAddressingMode mode, PluginInterfaceSource source) {
        IdMode idMode = toIdMode(mode);
        BleRole bleRole = toRole(source);

        // The controller is notified before the operation lock is released, so it handles the
        // deactivation first.
        callbacks.onRfInterfaceDeactivated(systemId, idMode, bleRole);
        // Every interface event is followed by releasing the controller's operation lock.
        callbacks.releaseOperationLock();
    }

    @Override
    public void onInterfaceActivated(long systemId, PluginAddressingMode mode, PluginInterfaceSource source) {
        IdMode idMode = toIdMode(mode);
        BleRole bleRole = toRole(source);

        callbacks.onRfInterfaceActivated(systemId, idMode, bleRole);
        // Activations release the operation lock the same way as deactivations.
        callbacks.releaseOperationLock();
    }

    @Override
    public void onStateChanged(PluginInterfaceSource source, com.telmerex.mobile.sdk.config.PluginInterfaceState interfaceState) {
        BleRole bleRole = toRole(source);
        InterfaceState libState = toLibState(interfaceState);

        if (libState == InterfaceState.OTHER) { return; }
        // UNKNOWN, unlike OTHER, is still forwarded to the controller.
        callbacks.onInterfaceStateChanged(bleRole, libState);
    }

    @Override
    public void onFileUpdate(FileName source, FileName target, boolean selected, PluginInterfaceSource interfaceType, UUID transferUuid, long offset, long length) {
        try {
            // The lookup and the forwarding call share one try, so a DetailedSdkException from
            // either one ends in onReaderConnectFailed.
            SdkFile sdkFile = callbacks.findFileByName(target);
            BleRole bleRole = toRole(interfaceType);

            // With selected set, the event is a read of the whole target file. Otherwise the
            // source's namespace and name become a SubFileHandle, and a sub-file write is
            // reported. onFileTransfer uses the opposite pairing: a write when selected, a
            // sub-file read otherwise.
            if (selected) {
                callbacks.onReaderReadFile(sdkFile, bleRole, offset, length);
            } else {
                FileIdentifier fileIdentifier = new FileIdentifier(source.getNamespace(), source.getName());
                SubFileHandle deviceHandle = new SubFileHandle(fileIdentifier);
                callbacks.onReaderWriteSubFile(deviceHandle, sdkFile, bleRole, offset, length);
            }
        } catch (DetailedSdkException e) {
            // bleRole is scoped to the try, so the role is converted again for the failure report.
            callbacks.onReaderConnectFailed(e.getError(), transferUuid, toRole(interfaceType));
        }
    }

    @Override
    public void onCredential(PluginInterfaceSource interfaceType, ReaderAdvertisement credential) {
        BleRole bleRole = toRole(interfaceType);

        // The advertisement is passed to the controller unchanged.
        callbacks.onReaderFound(bleRole, credential);
    }

    @Override
    public void onFileSelected(UUID transferUuid, long readerNr, PluginAddressingMode mode, int systemId, PluginInterfaceSource interfaceType) {
        BleRole bleRole = toRole(interfaceType);

        // Modes other than the two cases fall through with no callback, and a null mode throws
        // NullPointerException from the switch.
        switch (mode) {
            case MobileAppIdMode:
                callbacks.onReaderConnectedByMobileAppId(transferUuid, readerNr, systemId, bleRole);
                break;
            case ProjectIdMode:
                callbacks.onReaderConnectedByProjectId(transferUuid, readerNr, systemId, bleRole);
                break;
        }
    }

    @Override
    public void onError(OperationResult error, UUID sessionUuid, PluginInterfaceSource interfaceType) {
        BleRole bleRole = toRole(interfaceType);

        callbacks.onReaderConnectFailed(error, sessionUuid, bleRole );
    }

    @Override
    public void onReaderLost(UUID transferId, PluginInterfaceSource type) {
        BleRole bleRole = toRole(type);

        callbacks.onReaderDisconnected( transferId, bleRole );
    }

    @Override
    public void onFileTransfer(FileName source, FileName target, boolean selected, PluginInterfaceSource interfaceType, UUID transferUuid, long offset, long length) {
        try {
            SdkFile sdkFile = callbacks.findFileByName(target);
            BleRole bleRole = toRole( interfaceType );

            if(selected){
                callbacks.onReaderWriteFile( sdkFile, bleRole, offset, length );
            }else{
                FileIdentifier sf = new FileIdentifier(source.getNamespace(), source.getName());
                SubFileHandle deviceHandle = new SubFileHandle( sf );
                callbacks.onReaderReadSubFile( deviceHandle, sdkFile, bleRole, offset, length );
            }
        } catch (DetailedSdkException e) {
            callbacks.onReaderConnectFailed(e.getError(), transferUuid, toRole( interfaceType ));
        }
    }

    @Override
    public void onLcMessageReceived(byte[] data, FileKeyMode keyMode, PluginInterfaceSource interfaceType, UUID uuid) {
        // The uuid parameter is not forwarded; the controller gets only the payload, the encoding
        // and the role.
        FileEncoding fileEncoding = toEncoding(keyMode);
        BleRole bleRole = toRole( interfaceType );

        callbacks.onLcMessageReceived( data, fileEncoding, bleRole );
    }

    @Override
    public void onLcMessageSent(FileKeyMode keyMode, PluginInterfaceSource interfaceType, UUID uuid ) {
        FileEncoding fileEncoding = toEncoding( keyMode );
        BleRole bleRole = toRole( interfaceType );

        // A sent message is reported to the controller as onLcMessagePolling.
        callbacks.onLcMessagePolling( fileEncoding, bleRole );
    }

    @Override
    public void onPasswordRequest(byte[] data, PluginInterfaceSource interfaceType, UUID uuid ) {
        BleRole bleRole = toRole( interfaceType );

        callbacks.onPasswordRequest( data, bleRole );
    }

    @Override
    public boolean onLcMessageForBackend(byte[] data, PluginInterfaceSource interfaceType, FileName filename, UUID uuid) {
        // Returns true only when both the store and the count notification complete. Any exception
        // makes it false, even one thrown after the message was already stored.
        try {
            FileIdentifier fd = new FileIdentifier(filename.getNamespace(), filename.getName());
            BleRole bleRole = toRole( interfaceType );

            callbacks.storeLcMessageFromReader(data, bleRole, fd);

            callbacks.onLcMessageCountChanged(bleRole);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlisted sources map to UNKNOWN. A null source throws NullPointerException from the switch,
     * as in the other converters.
     */
    private BleRole toRole(PluginInterfaceSource interfaceType) {
        switch( interfaceType ){
            case BLE_PERIPHERAL:
                return BleRole.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return BleRole.BLE_CENTRAL;
            case HCE:
                return BleRole.HCE;
            default:
                return BleRole.UNKNOWN;
        }
    }

    /**
     * PLAIN and ENCRYPTED_MACED_FILE_KEYS keep their names; any other key mode becomes UNKNOWN.
     */
    private FileEncoding toEncoding (FileKeyMode keyMode) {
        switch (keyMode) {
            case PLAIN:
                return FileEncoding.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return FileEncoding.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return FileEncoding.UNKNOWN;
        }
    }

    /**
     * Any value besides the two listed falls back to MobileAppIdMode instead of an unknown value.
     */
    private IdMode toIdMode(PluginAddressingMode mode) {
        switch (mode) {
            case MobileAppIdMode:
                return IdMode.MobileAppIdMode;
            case ProjectIdMode:
                return IdMode.ProjectIdMode;
        }
        return IdMode.MobileAppIdMode;
    }

    /**
     * Error-general, connected and disconnected all collapse to OTHER, which onStateChanged ignores.
     * Unlisted states give UNKNOWN.
     */
    private InterfaceState toLibState(com.telmerex.mobile.sdk.config.PluginInterfaceState interfaceState) {
        switch (interfaceState) {
            case InterfaceStateDisabled:
                return InterfaceState.DEACTIVATED;
            case InterfaceStateEnabled:
                return InterfaceState.ACTIVATED;
            case InterfaceStateErrorGeneral:
                return InterfaceState.OTHER;
            case InterfaceStateErrorNotActivated:
                return InterfaceState.NOT_HW_ENABLED;
            case InterfaceStateErrorNotSupported:
                return InterfaceState.NOT_SUPPORTED;
            case InterfaceStateConnected:
                return InterfaceState.OTHER;
            case InterfaceStateDisconnected:
                return InterfaceState.OTHER;
            // InitDone maps to HW_ENABLED, not ACTIVATED; only InterfaceStateEnabled yields
            // ACTIVATED.
            case InterfaceStateInitDone:
                return InterfaceState.HW_ENABLED;
        }
        return InterfaceState.UNKNOWN;
    }
}
