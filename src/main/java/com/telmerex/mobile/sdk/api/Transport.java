/*
 * Declares what an SDK controller needs from a transport plugin: managing the plugin's lifecycle,
 * handing it identity and credential data, exchanging LC messages, reading and applying file and
 * security settings, running text commands, and switching RF interfaces. Every operation except
 * setController can fail with TransportException, which carries an OperationResult.
 */
package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;

import java.util.ArrayList;

public interface Transport {
	public RfInterfaces getSupportedRfInterfaces() throws TransportException;
	public void setController(SdkController controller);
	public void resetPlugin() throws TransportException;
	public void createPlugin() throws TransportException;
	public void stopInterfaces() throws TransportException;
	public void provideSdkVersion(byte[] data) throws TransportException;
	public void provideDeviceId(byte[] data) throws TransportException;
    /**
     * The same long system id is also passed to activateRfInterface and deactivateRfInterface.
     */
    public void sendPassword(byte[] password, BleRole role, long systemId) throws TransportException;
	public void sendLcMessage(byte[] data, FileEncoding encoding, BleRole role) throws TransportException;
	public RegisteredFile getFileSettings(FileName file) throws TransportException;
	public ArrayList<FileName> listPluginFileNames() throws TransportException;
	public void applyFileState(SdkFile file) throws TransportException;
	public String executeCommand(String command) throws TransportException;
	public void applySecurityCategory(ProtectionLevel protection) throws TransportException;
    /**
     * Activation and deactivation take the same system id, id mode and BLE role, and report an
     * outcome as a boolean as well as failing through TransportException.
     */
    public boolean activateRfInterface(long systemId, IdMode mode, BleRole role) throws TransportException;
    public boolean deactivateRfInterface(long systemId, IdMode mode, BleRole role) throws TransportException;
    public void connectToFoundReader(ReaderAdvertisement reader, int powerLevel) throws TransportException;
}
