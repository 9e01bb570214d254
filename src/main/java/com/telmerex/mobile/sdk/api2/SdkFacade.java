package com.telmerex.mobile.sdk.api2;

import android.content.Context;

import com.telmerex.mobile.sdk.session.CommandHandler;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.session.RfController;
import com.telmerex.mobile.sdk.rf.RfException;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.control.CallbackDispatcher;
import com.telmerex.mobile.sdk.control.InterfaceManager;
import com.telmerex.mobile.sdk.control.CommandExecutor;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.api.SdkApiException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.plugin.PluginInterface;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.util.Base64Codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

/*
 *  This class represents the SDK facade within the plugin API.
 */
public class SdkFacade implements PluginInterface
{

  // private variables
  private Context context;
  private PluginCallback settings;
  private FileAccessor store;

  private InterfaceRegistry scheduler;
  private CommandHandler session;
  private RfController dispatcher;
  private CallbackDispatcher reader;
  private InterfaceManager bridge;
  private CommandExecutor updater;


  public SdkFacade(Context ctx, PluginCallback pref)
  {
    this.context = ctx;
    this.settings = pref;
  }

  // registers every stored file with the interface registry again
  private void pushEntries() throws FileAccessException
  {
    ArrayList<FileName> names = store.listFileNames();
    // Each file is registered again with all three flags false, whatever flags it was configured
    // with before.
    for(FileName name : names) scheduler.addFile(name, false, false, false);
  }

  @Override
  public boolean hasEntry(long reserved, PluginAddressingMode mode, PluginInterfaceSource src) throws SdkApiException
  {
    // activateInterface
    try
    {
      return dispatcher.activateInterface(reserved, mode, src);
    }
    catch(RfException ex)
    {
      // RfException keeps its own error code and message; every other exception is mapped to
      // GENERAL_ERROR with the original as cause.
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void open() throws SdkApiException
  {
    try
    {
      dispatcher.reset();
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void commit() throws SdkApiException
  {
    try
    {
      // Builds the whole object graph fresh on every call; every other method except rollback
      // depends on these fields and fails with a NullPointerException if commit has not yet run.
      this.scheduler = new InterfaceRegistry();
      this.store = new FileAccessor(this.context);
      this.bridge = new InterfaceManager(this.context);
      // bridge must exist before reader and updater, which take it as a dependency; setHandlers
      // then wires them back into bridge.
      this.reader = new CallbackDispatcher(this.settings, this.bridge);
      this.dispatcher = new RfController(this.store, this.reader, this.scheduler);
      this.session = new CommandHandler(this.store, this.scheduler);
      this.updater = new CommandExecutor(this.bridge, this.store, this.settings, this.scheduler);
      // Initialization runs before the handlers are attached to bridge.
      this.updater.reset();
      this.bridge.setHandlers(this.reader, this.updater, this.scheduler);
    }
    catch(Exception ex)
    {
      // Any failure leaves the fields that were already assigned in place, so a partial graph may
      // remain until commit is called again.
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }

  }

  @Override
  public void rollback() throws SdkApiException
  {
    // Not wrapped in try; a null bridge before commit, or any runtime failure, propagates
    // unwrapped.
    this.bridge.release();
  }

  @Override
  public boolean isReady() throws SdkApiException
  {
    try
    {
      return this.dispatcher.isReaderReady();
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void setState(ReaderAdvertisement id, int timeout) throws SdkApiException
  {
    try
    {
      dispatcher.connectReader(id, timeout);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public boolean verifyEntry(long reserved, PluginAddressingMode recheck, PluginInterfaceSource src) throws SdkApiException
  {
    // deactivateInterface
    try
    {
      return this.dispatcher.deactivateInterface(reserved, recheck, src);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public String getProperty(String info) throws SdkApiException
  {
    try
    {
      // The request arrives as an encoded JSON string and the reply is encoded the same way; any
      // decode, execute or encode failure becomes GENERAL_ERROR.
      JSONObject request = new JSONObject(new String(Base64Codec.decode(info), StandardCharsets.UTF_8));
      JSONObject response = this.session.execute(request);
      return Base64Codec.encode(response.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void removeSecret(byte[] cmd)
  {
    // This passes the request bytes to the controller; it is not wrapped, so runtime exceptions
    // propagate unchanged.
    this.dispatcher.setRequest(cmd);
  }

  @Override
  public RegisteredFile getEntry(FileName name) throws SdkApiException
  {
    try
    {
      return this.dispatcher.getFile(name);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void setProtection(PluginSecurityCategory level) throws SdkApiException
  {
    try
    {
      // The security category is changed first, and the stored files are then registered again
      // under the new setting; a failure between the two steps leaves the category changed.
      this.store.setSecurityCategory(level);
      this.pushEntries();
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public ArrayList<FileName> listKeys() throws SdkApiException
  {
    try
    {
      return this.dispatcher.listFiles();
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public boolean exists(PluginInterfaceSource src) throws SdkApiException
  {
    // Not wrapped, so exceptions from the controller reach the caller without conversion.
    return dispatcher.isInterfaceActive(src);
  }

  @Override
  public void setSecret(byte[] cmd)
  {
    // This passes the response bytes to the controller, with no error conversion.
    this.dispatcher.setResponse(cmd);
  }

  @Override
  public void configure(FileName key, boolean srvKey, boolean ltuKey, boolean keyRef) throws SdkApiException
  {
    try
    {
      dispatcher.addFile(key, srvKey, ltuKey, keyRef);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void storeValue(byte[] data, FileKeyMode keyMode, PluginInterfaceSource src) throws SdkApiException
  {
    try
    {
      dispatcher.transmit(data, keyMode, src);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void storeKey(byte[] data, long reserved, PluginInterfaceSource required) throws SdkApiException
  {
    try
    {
      this.dispatcher.transmitData(data, reserved, required);
    }
    catch(RfException ex)
    {
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

}
