/*
 * Implements PluginInterface by forwarding each call to a graph of session and control objects
 * that setUpPlugin builds from the Context and PluginCallback given at construction. Most RF, file
 * and queue operations go to RfController. executeCommand decodes a Base64 JSON request, runs it
 * through CommandHandler and Base64-encodes the JSON reply. setProtection changes the
 * FileAccessor's security category and then registers every stored file name with
 * InterfaceRegistry again. Failures are rethrown as SdkApiException: an RfException keeps its own
 * code and message, and any other exception becomes GENERAL_ERROR with its localized message and
 * itself as the cause.
 */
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
  /**
   * Shared with both CallbackDispatcher and CommandExecutor when setUpPlugin builds them.
   */
  private PluginCallback pluginCallback;
  /**
   * One FileAccessor is shared by RfController, CommandHandler and CommandExecutor, and
   * setProtection and pushEntries use it directly.
   */
  private FileAccessor store;

  /**
   * The same registry instance goes to RfController, CommandHandler, CommandExecutor and
   * interfaceManager.setHandlers, so files added through pushEntries are seen by all of them.
   */
  private InterfaceRegistry interfaceRegistry;
  private CommandHandler commandHandler;
  private RfController rfController;
  private CallbackDispatcher callbackDispatcher;
  private InterfaceManager interfaceManager;
  private CommandExecutor commandExecutor;


  /**
   * Only stores its arguments; the working objects are created later by setUpPlugin.
   */
  public SdkFacade(Context context, PluginCallback callback)
  {
    this.context = context;
    this.pluginCallback = callback;
  }

  // registers every stored file with the interface registry again
  private void pushEntries() throws FileAccessException
  {
    // A FileAccessException here propagates to setProtection, which reports it as GENERAL_ERROR.
    ArrayList<FileName> names = store.listFileNames();
    // Each name is added with all three boolean flags false.
    for(FileName name : names) interfaceRegistry.addFile(name, false, false, false);
  }

  @Override
  public boolean activateRfInterface(long systemId, PluginAddressingMode mode, PluginInterfaceSource src) throws SdkApiException
  {
    // activateInterface
    try
    {
      return rfController.activateInterface(systemId, mode, src);
    }
    catch(RfException ex)
    {
      // This clause must precede the generic Exception clause so that controller errors keep their
      // own code and message instead of collapsing into GENERAL_ERROR.
      throw new SdkApiException(Base64Codec.createError(ex.getErrorCode(), ex.getErrorMessage()), ex);
    }
    catch(Exception ex)
    {
      // Every other failure, including runtime ones, is reported as GENERAL_ERROR with the
      // localized message and the original exception kept as the cause.
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void resetPlugin() throws SdkApiException
  {
    try
    {
      rfController.reset();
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
  public void setUpPlugin() throws SdkApiException
  {
    try
    {
      // Builds the whole object graph fresh on every call; every other method except releaseInterfaces
      // depends on these fields and fails with a NullPointerException if setUpPlugin has not yet run.
      this.interfaceRegistry = new InterfaceRegistry();
      this.store = new FileAccessor(this.context);
      this.interfaceManager = new InterfaceManager(this.context);
      // interfaceManager must exist before callbackDispatcher and commandExecutor, which take it as a dependency; setHandlers
      // then wires them back into interfaceManager.
      this.callbackDispatcher = new CallbackDispatcher(this.pluginCallback, this.interfaceManager);
      this.rfController = new RfController(this.store, this.callbackDispatcher, this.interfaceRegistry);
      // CommandHandler gets the store and registry but not the controller or callback, so
      // executeCommand works only through those two.
      this.commandHandler = new CommandHandler(this.store, this.interfaceRegistry);
      this.commandExecutor = new CommandExecutor(this.interfaceManager, this.store, this.pluginCallback, this.interfaceRegistry);
      // Initialization runs before the handlers are attached to interfaceManager.
      this.commandExecutor.reset();
      this.interfaceManager.setHandlers(this.callbackDispatcher, this.commandExecutor, this.interfaceRegistry);
    }
    catch(Exception ex)
    {
      // Any failure leaves the fields that were already assigned in place, so a partial graph may
      // remain until setUpPlugin is called again.
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }

  }

  @Override
  public void releaseInterfaces() throws SdkApiException
  {
    // Not wrapped in try; a null interfaceManager before setUpPlugin, or any runtime failure, propagates
    // unwrapped.
    this.interfaceManager.release();
  }

  @Override
  public boolean isReady() throws SdkApiException
  {
    try
    {
      // Readiness comes entirely from the controller; this class keeps no state of its own for it.
      return this.rfController.isReaderReady();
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
  public void connectReader(ReaderAdvertisement reader, int powerLevel) throws SdkApiException
  {
    try
    {
      rfController.connectReader(reader, powerLevel);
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
  public boolean deactivateRfInterface(long systemId, PluginAddressingMode mode, PluginInterfaceSource src) throws SdkApiException
  {
    // deactivateInterface
    try
    {
      return this.rfController.deactivateInterface(systemId, mode, src);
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
  public String executeCommand(String command) throws SdkApiException
  {
    try
    {
      // Decoding is Base64, then UTF-8 text, then JSON; for example a command that is the Base64
      // form of {} gives an empty request object, while bad Base64 or text that is not JSON throws
      // here.
      JSONObject request = new JSONObject(new String(Base64Codec.decode(command), StandardCharsets.UTF_8));
      JSONObject response = this.commandHandler.execute(request);
      // The reply is encoded the same way the request was decoded: JSON text, UTF-8 bytes, then
      // Base64.
      return Base64Codec.encode(response.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch(Exception ex)
    {
      // There is no separate RfException clause here, so every failure in command execution is
      // reported as GENERAL_ERROR.
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public void setSdkVersion(byte[] sdkVersion)
  {
    // This passes the SDK version bytes to the controller; it is not wrapped, so runtime exceptions
    // propagate unchanged.
    this.rfController.setSdkVersion(sdkVersion);
  }

  @Override
  public RegisteredFile getFileSettings(FileName name) throws SdkApiException
  {
    try
    {
      return this.rfController.getFile(name);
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
      // The category is changed first; if this throws, no entries are pushed.
      this.store.setSecurityCategory(level);
      this.pushEntries();
    }
    catch(Exception ex)
    {
      throw new SdkApiException(Base64Codec.createErrorWithCause(PluginErrorCode.GENERAL_ERROR, ex.getLocalizedMessage(), ex));
    }
  }

  @Override
  public ArrayList<FileName> listStoredFiles() throws SdkApiException
  {
    try
    {
      // The file list comes from the controller rather than straight from the store.
      return this.rfController.listFiles();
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
  public boolean isInterfaceActive(PluginInterfaceSource src) throws SdkApiException
  {
    // Not wrapped in try, so any exception from the controller propagates unchanged.
    return rfController.isInterfaceActive(src);
  }

  @Override
  public void setDeviceId(byte[] deviceId)
  {
    // This passes the device id bytes to the controller, with no error conversion.
    this.rfController.setDeviceId(deviceId);
  }

  @Override
  public void registerFile(FileName fileName, boolean activated, boolean globalDefault, boolean projectDefault) throws SdkApiException
  {
    try
    {
      // The three flags are passed to the controller in the same order they are received.
      rfController.addFile(fileName, activated, globalDefault, projectDefault);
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
  public void queueLcMessage(byte[] data, FileKeyMode keyMode, PluginInterfaceSource src) throws SdkApiException
  {
    try
    {
      // The key mode and source travel with the message bytes to the controller.
      rfController.queueLcMessage(data, keyMode, src);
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
  public void queuePassword(byte[] data, long systemId, PluginInterfaceSource src) throws SdkApiException
  {
    try
    {
      // The system id and source travel with the password bytes to the controller.
      this.rfController.queuePassword(data, systemId, src);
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
