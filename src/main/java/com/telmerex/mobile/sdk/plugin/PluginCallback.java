/*
 * Declares the notifications a plugin sends back to its host: interface activation and
 * deactivation, state changes, reader advertisements and reader loss, LC messages sent, received
 * or meant for a backend, file selection, transfer and update progress, password requests and
 * errors. Every method names the PluginInterfaceSource it concerns. All but the activation,
 * deactivation, state and credential callbacks also carry a request UUID.
 */
package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.util.UUID;

public interface PluginCallback
{

  public abstract void onInterfaceDeactivated(long systemId, PluginAddressingMode mode, PluginInterfaceSource source);

  public abstract void onStateChanged(PluginInterfaceSource source, PluginInterfaceState state);

  public abstract void onCredential(PluginInterfaceSource source, ReaderAdvertisement credential);

  public abstract void onLcMessageSent(FileKeyMode keyMode, PluginInterfaceSource source, UUID requestId);

  /**
   * Takes exactly the same parameters as onFileUpdate, including the position and count longs, so
   * the two must be kept in step when either changes.
   */
  public abstract void onFileTransfer(FileName fileName, FileName keyName, boolean selected, PluginInterfaceSource source, UUID requestId,
                         long position, long count);

  public abstract void onError(OperationResult error, UUID requestId, PluginInterfaceSource source);

  public abstract void onFileSelected(UUID requestId, long readerNr, PluginAddressingMode mode, int systemId, PluginInterfaceSource source);

  public abstract void onReaderLost(UUID requestId, PluginInterfaceSource source);

  public abstract void onPasswordRequest(byte[] data, PluginInterfaceSource source, UUID requestId);

  public abstract void onLcMessageReceived(byte[] data, FileKeyMode keyMode, PluginInterfaceSource source, UUID requestId);

  /**
   * This is the only callback that returns a value, so an implementation must answer with a
   * boolean rather than just observe.
   */
  public abstract boolean onLcMessageForBackend(byte[] data, PluginInterfaceSource source, FileName fileName, UUID requestId);

  public abstract void onInterfaceActivated(long systemId, PluginAddressingMode mode, PluginInterfaceSource source);

  public abstract void onFileUpdate(FileName fileName, FileName keyName, boolean selected, PluginInterfaceSource source, UUID requestId,
                         long position, long count);
}
