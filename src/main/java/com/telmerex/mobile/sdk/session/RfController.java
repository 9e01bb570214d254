/*
 * Plugin calls are fanned out here: file listing and registration go to the file accessor and the
 * registry, interface start and stop go to the callback dispatcher, and queued messages go to the
 * named interface's connection context. Failures surface as PluginErrorException, while a false
 * from the dispatcher becomes an exception in some branches and a plain false in others.
 * Activation makes a second attempt after stopping the interface. Deactivation first checks
 * whether the context is awaiting an answer from the same source and mode. reset clears the store,
 * the registered files, the device id and the dispatcher together.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.control.CallbackDispatcher;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;

import java.util.ArrayList;

/**
 * Routes plugin calls to the file store, the callback dispatcher and the shared registry, turning
 * their failures into PluginErrorException.
 */
public class RfController {
    private final FileAccessor fileSystem;
    private final CallbackDispatcher dispatcher;
    private final InterfaceRegistry registry;

    public RfController(FileAccessor fileSystem, CallbackDispatcher dispatcher, InterfaceRegistry registry) {
        this.fileSystem = fileSystem;
        this.dispatcher = dispatcher;
        this.registry = registry;
    }

    public void setDeviceId(byte[] deviceId) {
        this.registry.setDeviceId(deviceId);
    }

    public void setSdkVersion(byte[] sdkVersion) {
        this.registry.setSdkVersion(sdkVersion);
    }

    public ArrayList<FileName> listFiles() throws PluginErrorException {
        try {
            return this.fileSystem.getFileNames();
        } catch (FileAccessException e) {
            // Only the localized message survives; the code becomes GENERAL_ERROR.
            throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    public boolean isReaderReady() throws PluginErrorException {
        return this.dispatcher.isReady();
    }

    public void addFile(FileName fileName, boolean activated, boolean globalDefault, boolean projectDefault) throws PluginErrorException {
        try {
            // Any failure in the registry, runtime ones included, becomes a GENERAL_ERROR with no
            // detail.
            this.registry.addFile(fileName, activated, globalDefault, projectDefault);
        } catch (Exception e) {
            throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR);
        }
    }

    /**
     * A null lookup becomes FILE_NOT_FOUND. The first catch rethrows a new exception with the same
     * code and detail, and anything else maps to GENERAL_ERROR.
     */
    public RegisteredFile getFile(final FileName fileName) throws PluginErrorException {
        try {
            RegisteredFile file = this.registry.getFile(fileName);
            if(file == null) {
                throw new PluginErrorException(PluginErrorCode.FILE_NOT_FOUND);
            }
            return file;
        } catch (PluginErrorException e) {
            throw new PluginErrorException(e.getCode(), e.getDetail());
        } catch (Exception e) {
            throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR);
        }
    }

    /**
     * For either BLE interface, a pending answer with the same source id and mode only marks the
     * context complete and reports false without touching the dispatcher.
     */
    public boolean deactivateInterface(long sourceId, PluginAddressingMode mode, final PluginInterfaceSource type)
            throws PluginErrorException {
        // Unless the early return fires, the interface is stopped, and a false from the dispatcher
        // is an error, so this branch either returns true or throws.
        if (type == PluginInterfaceSource.BLE_PERIPHERAL) {
            // The registry creates a context for each interface at construction, so this lookup is
            // not null.
            ConnectionContext ble_context = this.registry.getContext(PluginInterfaceSource.BLE_PERIPHERAL);
            if (ble_context.isPendingAnswer()) {
                if (ble_context.getSourceId() == sourceId && ble_context.getMode() == mode) {
                    ble_context.setComplete(true);
                    return false;
                }
            }
            boolean suspended = this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.BLE_PERIPHERAL);
            if (!suspended) {
                throw new PluginErrorException(PluginErrorCode.DEACTIVATE_INTERFACE_ERROR,
                        "Deactivation on BLE peripheral interface failed");
            }
            return suspended;
        } else if (type == PluginInterfaceSource.BLE_CENTRAL) {
            // These are the same steps as the peripheral branch, applied to the central interface.
            ConnectionContext ble_context = this.registry.getContext(PluginInterfaceSource.BLE_CENTRAL);
            if (ble_context.isPendingAnswer()) {
                if (ble_context.getSourceId() == sourceId && ble_context.getMode() == mode) {
                    ble_context.setComplete(true);
                    return false;
                }
            }
            boolean suspended = this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.BLE_CENTRAL);
            if (!suspended) {
                throw new PluginErrorException(PluginErrorCode.DEACTIVATE_INTERFACE_ERROR,
                        "Deactivation on BLE central interface failed");
            }
            return suspended;
        } else if (type == PluginInterfaceSource.HCE) {
            ConnectionContext hce_context = this.registry.getContext(PluginInterfaceSource.HCE);
            // HCE takes the same early return on a matching pending answer.
            if (hce_context.isPendingAnswer()) {
                if (hce_context.getSourceId() == sourceId && hce_context.getMode() == mode) {
                    hce_context.setComplete(true);
                    return false;
                }
            }
            // HCE is suspended before it is stopped. A failed suspend returns false without
            // stopping or throwing, while a failed stop after a successful suspend throws.
            boolean ok = this.dispatcher.suspend(sourceId, mode, PluginInterfaceSource.HCE);
            if (!ok) {
                return false;
            }

            boolean suspended = this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.HCE);
            if (!suspended) {
                throw new PluginErrorException(PluginErrorCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
            }
            return true;
        } else {
            // Any other source, LC included, is rejected.
            throw new PluginErrorException(PluginErrorCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
        }
    }

    public boolean activateInterface(long sourceId, PluginAddressingMode mode, final PluginInterfaceSource type)
            throws PluginErrorException {
        // Each BLE branch tries activate and, on failure, stops the interface and tries once more,
        // throwing only if the second attempt also fails.
        if (type == PluginInterfaceSource.BLE_PERIPHERAL) {
            boolean activated = this.dispatcher.activate(sourceId, mode, PluginInterfaceSource.BLE_PERIPHERAL);
            if (!activated) {
                // The stop result is ignored; only the second activate decides the outcome.
                this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.BLE_PERIPHERAL);
                activated = this.dispatcher.activate(sourceId, mode, PluginInterfaceSource.BLE_PERIPHERAL);
                if (!activated) {
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR,
                            "Activation on BLE_PERIPHERAL failed");
                }
            }
            return activated;
        } else if (type == PluginInterfaceSource.BLE_CENTRAL) {
            boolean activated = this.dispatcher.activate(sourceId, mode, PluginInterfaceSource.BLE_CENTRAL);
            if (!activated) {
                this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.BLE_CENTRAL);
                activated = this.dispatcher.activate(sourceId, mode, PluginInterfaceSource.BLE_CENTRAL);
                if (!activated) {
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_CENTRAL failed");
                }
            }
            return activated;
        } else if (type == PluginInterfaceSource.HCE) {
            // HCE first checks whether a transaction is allowed. On a refusal it suspends, stops
            // and checks again, throwing if it is still refused.
            boolean verified = this.dispatcher.isTransactionAllowed(sourceId, mode, PluginInterfaceSource.HCE);
            if (!verified) {
                this.dispatcher.suspend(sourceId, mode, PluginInterfaceSource.HCE);

                this.dispatcher.stopInterface(sourceId, mode, PluginInterfaceSource.HCE);
                verified = this.dispatcher.isTransactionAllowed(sourceId, mode, PluginInterfaceSource.HCE);
                if (!verified) {
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR,
                            "Activation on HCE interface failed");
                }
            }
            // Unlike in the BLE branches, a false from activate is returned here rather than
            // thrown.
            return this.dispatcher.activate(sourceId, mode, PluginInterfaceSource.HCE);
        } else {
            throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
        }
    }

    public boolean isInterfaceActive(final PluginInterfaceSource type) {
        return this.dispatcher.isActive(type);
    }

    /**
     * The finally block clears the registered files, the stored device id and the dispatcher even when
     * the file store reset fails.
     */
    public void reset() throws PluginErrorException {
        // clear runs outside the try, so a failure there propagates unwrapped and the finally
        // cleanup does not run.
        this.fileSystem.clear();
        try {
            this.fileSystem.reset();
        } catch (Exception e) {
            throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR,
                    e.getLocalizedMessage());
        } finally {
            this.registry.clearFiles();
            this.registry.setDeviceId(new byte[0]);
            this.dispatcher.shutdown();
        }
    }

    /**
     * Looks up the named interface's context and queues the request under the key mode, skipping
     * an empty request. A ConnectionException keeps its own error code when rewrapped. request
     * must not be null, since its length is read.
     */
    public void queueLcMessage(byte[] request, FileKeyMode mode, final PluginInterfaceSource type)
            throws PluginErrorException {
        try {
            ConnectionContext context = this.registry.getContext(type);
            if (context == null) {
                throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR,
                        "Invalid RfInterface");
            }
            if (request.length > 0) {
                context.enqueueMessageOfType(mode, request);
            }
        } catch (ConnectionException e) {
            throw new PluginErrorException(e.getErrorCode(),
                    e.getLocalizedMessage());
        }
    }

    /**
     * The lookup and the empty-request rule are the same as in queueLcMessage, but the request is
     * queued without a key mode.
     */
    public void queuePassword(byte[] request, long handle, final PluginInterfaceSource type)
            throws PluginErrorException {
        try {
            ConnectionContext context = this.registry.getContext(type);
            if (context == null) {
                throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR,
                        "Invalid RfInterface");
            }
            if (request.length > 0) {
                context.enqueueMessage(request);
            }
        } catch (ConnectionException e) {
            throw new PluginErrorException(e.getErrorCode(),
                    e.getLocalizedMessage());
        }
    }

    public void connectReader(ReaderAdvertisement reader, int powerLevel)
            throws PluginErrorException {
        // A false from the dispatcher becomes a GENERAL_ERROR; on success nothing is returned.
        if (!this.dispatcher.connectReader(reader, powerLevel)) {
            throw new PluginErrorException(PluginErrorCode.GENERAL_ERROR, "Error while connecting to Reader");
        }
    }
}
