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

/**
 * Every operation reports failure through TransportException, so callers handle a single checked
 * type.
 */
public interface Transport {
	public RfInterfaces getStatus() throws TransportException;
	public void setController(SdkController controller);
	public void connect() throws TransportException;
	public void disconnect() throws TransportException;
	public void reset() throws TransportException;
	public void writeData(byte[] data) throws TransportException;
	public void writeResponse(byte[] data) throws TransportException;
    public void writeFile(byte[] content, BleRole role, long drm) throws TransportException;
	public void writeEncrypted(byte[] data, FileEncoding encoding, BleRole role) throws TransportException;
	public RegisteredFile sendCommand(FileName command) throws TransportException;
	public ArrayList<FileName> getPendingCommands() throws TransportException;
	public void storeFile(SdkFile file) throws TransportException;
	public String readValue(String key) throws TransportException;
	public void setConfig(ProtectionLevel protection) throws TransportException;
    public boolean checkAccess(long fileId, IdMode mode, BleRole role) throws TransportException;
    public boolean verifyAccess(long storeId, IdMode mode, BleRole role) throws TransportException;
    public void setProperty(ReaderAdvertisement key, int value) throws TransportException;
}
