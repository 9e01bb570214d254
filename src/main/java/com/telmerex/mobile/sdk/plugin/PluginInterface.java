/*
 * Declares the commands a host sends to a plugin: setup, reset and release, protection level,
 * device and SDK identifiers, file registration and listing, reader connection, queued passwords
 * and LC messages, RF interface control and raw text commands. Every method may throw
 * SdkApiException, so each call needs its own failure handling. The RF activation calls take the
 * same id, mode and source values that PluginCallback's activation and deactivation callbacks
 * report.
 */
package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.api.SdkApiException;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;

import java.util.ArrayList;

public interface PluginInterface
{

  public abstract RegisteredFile getFileSettings(FileName fileName) throws SdkApiException;

  public abstract String executeCommand(String command) throws SdkApiException;

  /**
   * The file's state: activated, global default, project default.
   */
  public abstract void registerFile(FileName fileName, boolean activated, boolean globalDefault, boolean projectDefault) throws SdkApiException;

  public abstract void connectReader(ReaderAdvertisement reader, int powerLevel) throws SdkApiException;

  public abstract void setProtection(PluginSecurityCategory category) throws SdkApiException;

  public abstract void setDeviceId(byte[] deviceId) throws SdkApiException;

  public abstract ArrayList<FileName> listStoredFiles() throws SdkApiException;

  public abstract void queuePassword(byte[] password, long id, PluginInterfaceSource source) throws SdkApiException;

  public abstract void queueLcMessage(byte[] message, FileKeyMode keyMode, PluginInterfaceSource source) throws SdkApiException;

  /**
   * Returns a boolean result directly, unlike the void queue methods; deactivateRfInterface
   * follows the same pattern.
   */
  public abstract boolean activateRfInterface(long id, PluginAddressingMode mode, PluginInterfaceSource source) throws SdkApiException;

  public abstract boolean isInterfaceActive(PluginInterfaceSource source) throws SdkApiException;

  public abstract void setSdkVersion(byte[] version) throws SdkApiException;

  public abstract boolean deactivateRfInterface(long id, PluginAddressingMode mode, PluginInterfaceSource source) throws SdkApiException;

  /**
   * setUpPlugin builds the plugin, resetPlugin clears its files and releaseInterfaces lets go of its radios.
   */
  public abstract void resetPlugin() throws SdkApiException;

  public abstract void setUpPlugin() throws SdkApiException;

  public abstract void releaseInterfaces() throws SdkApiException;

  /**
   * Takes no source, so the readiness it reports covers the plugin as a whole rather than one
   * interface.
   */
  public abstract boolean isReady() throws SdkApiException;
}
