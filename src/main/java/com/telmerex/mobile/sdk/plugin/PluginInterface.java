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

/**
 * Operations the SDK invokes on a plugin; every method may fail with SdkApiException.
 */
public interface PluginInterface
{

  public abstract RegisteredFile getEntry(FileName fileName) throws SdkApiException;

  public abstract String getProperty(String key) throws SdkApiException;

  /**
   * The three flags are passed through as given; their meaning rests with the implementation.
   */
  public abstract void configure(FileName fileName, boolean first, boolean second, boolean third) throws SdkApiException;

  public abstract void setState(ReaderAdvertisement credential, int state) throws SdkApiException;

  public abstract void setProtection(PluginSecurityCategory category) throws SdkApiException;

  public abstract void setSecret(byte[] secret) throws SdkApiException;

  public abstract ArrayList<FileName> listKeys() throws SdkApiException;

  public abstract void storeKey(byte[] key, long id, PluginInterfaceSource source) throws SdkApiException;

  public abstract void storeValue(byte[] value, FileKeyMode keyMode, PluginInterfaceSource source) throws SdkApiException;

  public abstract boolean hasEntry(long id, PluginAddressingMode mode, PluginInterfaceSource source) throws SdkApiException;

  public abstract boolean exists(PluginInterfaceSource source) throws SdkApiException;

  public abstract void removeSecret(byte[] secret) throws SdkApiException;

  public abstract boolean verifyEntry(long id, PluginAddressingMode mode, PluginInterfaceSource source) throws SdkApiException;

  /**
   * open, commit and rollback bracket a unit of work on the plugin side.
   */
  public abstract void open() throws SdkApiException;

  public abstract void commit() throws SdkApiException;

  public abstract void rollback() throws SdkApiException;

  /**
   * Reports whether the plugin can take requests.
   */
  public abstract boolean isReady() throws SdkApiException;
}
