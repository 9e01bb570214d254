/*
 * Implements the engine's Transport by forwarding each call to a PluginInterface and converting
 * engine types to plugin types on the way. setController must run first: it builds the SdkFacade
 * that every other method uses, wiring the plugin's callbacks to the controller through a
 * CallbackForwarder. Until then the plugin field is null. Every plugin call runs through the call
 * helper, which turns an SdkApiException into a TransportException carrying the same error. Role,
 * addressing-mode and encoding values are mapped by small helpers at the bottom of the class.
 */
package com.telmerex.mobile.sdk.plugin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.api.SdkApiException;
import com.telmerex.mobile.sdk.api.Transport;
import com.telmerex.mobile.sdk.api.TransportException;
import com.telmerex.mobile.sdk.api2.SdkFacade;
import com.telmerex.mobile.sdk.callback.CallbackForwarder;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.types.IdMode;

import java.util.ArrayList;

/**
 * The engine's transport to the reader plugin: each call goes to the plugin (SdkFacade) in the
 * plugin's types, and the plugin's events go to the controller through a CallbackForwarder.
 * createPlugin sets the plugin up, stopInterfaces lets go of its radios, resetPlugin clears its files.
 */
public class PluginManagerImpl implements Transport {
    private final Context context;
    private PluginInterface plugin;

    /**
     * Lets value-returning and void plugin calls share one exception translation; the void calls
     * return null.
     */
    private interface Call<T> {
        T run() throws SdkApiException;
    }

    public PluginManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Only SdkApiException is translated; unchecked exceptions from the plugin or from a mapping
     * helper pass through unchanged.
     */
    private static <T> T call(Call<T> call) throws TransportException {
        try {
            return call.run();
        } catch (SdkApiException e) {
            throw new TransportException(e.getError());
        }
    }

    @Override
    public void setController(SdkController controller) {
        // Each call builds a new facade and forwarder and replaces any earlier one.
        this.plugin = new SdkFacade(context, new CallbackForwarder(controller));
    }

    @Override
    public RfInterfaces getSupportedRfInterfaces() throws TransportException {
        // The first two RfInterfaces arguments both take the plugin's readiness. The third is
        // whether the device has the NFC host card emulation feature, which is checked without
        // asking the plugin.
        boolean ble = call(plugin::isReady);
        return new RfInterfaces(ble, ble, context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION));
    }

    @Override
    public void resetPlugin() throws TransportException {
        call(() -> { plugin.resetPlugin(); return null; });
    }

    @Override
    public void createPlugin() throws TransportException {
        call(() -> { plugin.setUpPlugin(); return null; });
    }

    @Override
    public void stopInterfaces() throws TransportException {
        call(() -> { plugin.releaseInterfaces(); return null; });
    }

    @Override
    public void provideSdkVersion(byte[] data) throws TransportException {
        call(() -> { plugin.setSdkVersion(data); return null; });
    }

    @Override
    public void provideDeviceId(byte[] data) throws TransportException {
        call(() -> { plugin.setDeviceId(data); return null; });
    }

    @Override
    public void sendPassword(byte[] password, BleRole role, long systemId) throws TransportException {
        call(() -> { plugin.queuePassword(password, systemId, toSource(role)); return null; });
    }

    @Override
    public void sendLcMessage(byte[] data, FileEncoding encoding, BleRole role) throws TransportException {
        // Only ENCRYPTED_MACED_FILE_KEYS keeps its mode; every other encoding, including null, is
        // sent as PLAIN.
        FileKeyMode mode = encoding == FileEncoding.ENCRYPTED_MACED_FILE_KEYS ? FileKeyMode.ENCRYPTED_MACED_FILE_KEYS : FileKeyMode.PLAIN;
        call(() -> { plugin.queueLcMessage(data, mode, toSource(role)); return null; });
    }

    @Override
    public RegisteredFile getFileSettings(FileName file) throws TransportException {
        return call(() -> plugin.getFileSettings(file));
    }

    @Override
    public ArrayList<FileName> listPluginFileNames() throws TransportException {
        return call(plugin::listStoredFiles);
    }

    /**
     * Hands the file's state to the plugin: active, global default, project default.
     */
    @Override
    public void applyFileState(SdkFile file) throws TransportException {
        FileIdentifier id = file.getFileIdentifier();
        // The plugin addresses files by FileName, built with the project id as namespace and the
        // file id as name, the same pairing LcMessageManager uses.
        FileName name = new FileName(id.getProjectId(), id.getFileId());
        call(() -> { plugin.registerFile(name, file.isActivated(), file.isGlobalDefault(), file.isProjectDefault()); return null; });
    }

    @Override
    public String executeCommand(String command) throws TransportException {
        return call(() -> plugin.executeCommand(command));
    }

    @Override
    public void applySecurityCategory(ProtectionLevel protection) throws TransportException {
        // Maps by constant name: a ProtectionLevel with no PluginSecurityCategory of the same name
        // makes valueOf throw IllegalArgumentException, which call does not catch.
        call(() -> { plugin.setProtection(PluginSecurityCategory.valueOf(protection.name())); return null; });
    }

    @Override
    public boolean activateRfInterface(long systemId, IdMode mode, BleRole role) throws TransportException {
        // Returns the plugin's own answer unchanged, and deactivateRfInterface below does the
        // same.
        return call(() -> plugin.activateRfInterface(systemId, toMode(mode), toSource(role)));
    }

    @Override
    public boolean deactivateRfInterface(long systemId, IdMode mode, BleRole role) throws TransportException {
        return call(() -> plugin.deactivateRfInterface(systemId, toMode(mode), toSource(role)));
    }

    @Override
    public void connectToFoundReader(ReaderAdvertisement reader, int powerLevel) throws TransportException {
        call(() -> { plugin.connectReader(reader, powerLevel); return null; });
    }

    private static PluginAddressingMode toMode(IdMode mode) {
        // Every IdMode other than ProjectIdMode, including null, becomes MobileAppIdMode.
        return mode == IdMode.ProjectIdMode ? PluginAddressingMode.ProjectIdMode : PluginAddressingMode.MobileAppIdMode;
    }

    private static PluginInterfaceSource toSource(BleRole role) {
        // A switch on a null role throws NullPointerException, and any role not listed maps to
        // UNKNOWN.
        switch (role) {
            case BLE_CENTRAL:
                return PluginInterfaceSource.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return PluginInterfaceSource.BLE_PERIPHERAL;
            case HCE:
                return PluginInterfaceSource.HCE;
            default:
                return PluginInterfaceSource.UNKNOWN;
        }
    }
}
