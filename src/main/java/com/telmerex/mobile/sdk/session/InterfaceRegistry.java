/*
 * Shared state that decides which connection interface may proceed on which file, plus the
 * registered-file table. The constructor creates one context per interface source, and nothing
 * else is added, so getContext hands back those same four objects for the life of the registry.
 * Two static monitors split the locking: stateLock covers the locked, concurrentAccess and blocked
 * flags used by acquire, release and checkNotBusy, and contextLock covers context lookup,
 * activation, claiming and ready marking. waitForContext polls the private tryClaim every 200 ms
 * until the context may go ahead or its timeout passes.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.control.CommandExecutor;
import com.telmerex.mobile.sdk.init.InitializationException;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.storage.ConcurrentAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessException;

import java.util.HashMap;
import java.util.UUID;

/**
 * Holds the per-interface connection contexts, the registered file settings, the SDK version
 * and the device id, and the busy and blocked flags.
 */
public class InterfaceRegistry {

    /**
     * Because it is static, every registry instance shares this monitor; it guards locked,
     * concurrentAccess and blocked.
     */
    private static final Object stateLock = new Object();
    /**
     * This is static as well; it serialises context lookup and the activate, deactivate, claim and
     * ready-marking steps.
     */
    private static final Object contextLock = new Object();
    private final HashMap<PluginInterfaceSource, ConnectionContext> contexts;
    private final HashMap<FileName, RegisteredFile> files;
    private byte[] sdkVersion;
    private byte[] deviceId;
    /**
     * acquire sets this when it finds the registry blocked; together with locked it makes
     * checkNotBusy throw until release runs.
     */
    private boolean concurrentAccess;
    /**
     * A successful acquire sets this, and only release clears it.
     */
    private boolean locked;
    /**
     * While this is true, acquire keeps retrying instead of taking the lock.
     */
    private boolean blocked;

    public InterfaceRegistry()
            throws InitializationException {
        this.sdkVersion = new byte[0];
        this.deviceId = new byte[0];
        // There is one entry per interface source; the four contexts below are the only ones ever
        // put in.
        this.contexts = new HashMap(4);
        this.files = new HashMap();

        this.contexts.put(PluginInterfaceSource.LC,
                new ConnectionContext(PluginInterfaceSource.LC));
        this.contexts.put(PluginInterfaceSource.BLE_PERIPHERAL,
                new ConnectionContext(PluginInterfaceSource.BLE_PERIPHERAL));
        this.contexts.put(PluginInterfaceSource.BLE_CENTRAL,
                new ConnectionContext(PluginInterfaceSource.BLE_CENTRAL));
        this.contexts.put(PluginInterfaceSource.HCE,
                new ConnectionContext(PluginInterfaceSource.HCE));

        this.concurrentAccess = false;
        this.locked = false;
        this.blocked = false;
    }

    /**
     * The SDK version and the device id are copied on set and on get so callers never share the stored arrays.
     */
    public void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId.clone();
    }

    public void setSdkVersion(byte[] sdkVersion) {
        this.sdkVersion = sdkVersion.clone();
    }

    public byte[] getSdkVersion() {
        return this.sdkVersion.clone();
    }

    /**
     * Both flags are read under stateLock, and the exception is thrown after the lock is left;
     * otherwise the result is true, so this never returns false.
     */
    public boolean checkNotBusy()
            throws FileAccessException {
        boolean val;

        synchronized (stateLock) {
            val = ((this.locked) || (this.concurrentAccess));
        }

        if ((val)) {
           throw new ConcurrentAccessException("Concurrent file access");
        }

        return true;
    }

    public void clearFiles() {
        this.files.clear();
    }

    /**
     * Clears both flags, undoing acquire and any concurrent-access mark it left.
     */
    public void release() {
        synchronized (stateLock) {
            this.locked = false;
            this.concurrentAccess = false;
        }
    }

    /**
     * The lock is taken at once unless blocked is set; only blocked is tested, not locked. While
     * blocked, each pass marks concurrentAccess, sleeps 10 ms and counts one retry, and the 21st
     * counted sleep returns false, about 210 ms in all.
     */
    public boolean acquire() {
        int retry = 0;
        while (true) {
            synchronized (stateLock) {
                if (!this.blocked) {
                    this.locked = true;
                    return true;
                }

                this.concurrentAccess = true;
            }

            try {
                Thread.sleep(10L);

                retry++;
                if (retry > 20) {
                   return false;
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    public ConnectionContext getContext(PluginInterfaceSource type) {
        synchronized (contextLock) {
            return contexts.get(type);
        }
    }

    public byte[] getDeviceId() {
        return deviceId.clone();
    }

    public void removeFile(FileName fileName) {
        this.files.remove(fileName);
    }

    public RegisteredFile getFile(final FileName fileName) {

        if (this.files.containsKey(fileName)) {
            return this.files.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * This succeeds only for a suspended context whose UUID equals the handle, which it then
     * resumes and resets. A missing context or a different handle gives false. The nested
     * getContext call takes contextLock again, which Java monitors allow on the same thread.
     */
    public boolean deactivateContext(PluginInterfaceSource type, UUID handle) {
        synchronized (contextLock) {
            ConnectionContext context = getContext(type);
            if (context == null) {
                return false;
            }
            if (context.isSuspended()) {
                if ((context.getUuid().equals(handle))) {
                    context.resume();
                    context.resetState();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A context that is not suspended is claimed by storing the handle and suspending it. An
     * already suspended context is accepted again only for the same handle. A context whose UUID
     * is still null is refused, so a UUID must exist before the first activation.
     */
    public boolean activateContext(ConnectionContext context, UUID handle) {
        synchronized (contextLock) {
            if (context == null) {
                return false;
            }
            if (context.getUuid() == null) {
                return false;
            }
            if (context.isSuspended()) {
                if ((context.getUuid().equals(handle))) {
                    return true;
                }
                return false;
            }

            context.setUuid(handle);
            context.suspend();
            return true;
        }
    }

    /**
     * The timeout is in seconds, and 0 means no limit. If the first claim fails, the context is
     * flagged queued so tryClaim can order it by ticket; the flag is cleared only on success and
     * stays set after a timeout. Example: a timeout of 1.5 gives a 1500 ms limit, so the loop
     * gives up after the eighth 200 ms sleep, at about 1600 ms, and returns false.
     */
    public boolean waitForContext(ConnectionContext context, double timeout) {
        long start = System.currentTimeMillis();
        boolean waitForever = (timeout == 0.0D);
        boolean ticketAvailable = tryClaim(context);

        if (!ticketAvailable) {
            context.setQueued(true);
        }
        while (!ticketAvailable) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

            long elapsed = System.currentTimeMillis() - start;

            long timeoutInMillis = (long) (1000.0D * timeout);
            boolean timeoutHit = elapsed > timeoutInMillis;

            // The limit is checked after the sleep, so a call whose first claim fails always
            // sleeps at least once.
            if ((timeoutHit) && (!waitForever)) {
                break;
            }

            ticketAvailable = tryClaim(context);
        }
        if ((ticketAvailable) &&
                (context.isQueued())) {
            context.setQueued(false);
        }

        return ticketAvailable;
    }

    public void setBlocked(boolean blocked) {
        synchronized (stateLock) {
            this.blocked = blocked;
        }
    }

    /**
     * The last argument passed to RegisteredFile is always true for files added here; a repeated
     * fileName replaces the earlier entry.
     */
    public void addFile(FileName fileName, boolean activated, boolean globalDefault, boolean projectDefault) {
        RegisteredFile file = new RegisteredFile(fileName, activated, globalDefault, projectDefault, true);
        this.files.put(fileName, file);
    }

    /**
     * Returns the first global default file in HashMap order, so with several the pick is not
     * defined.
     */
    public RegisteredFile findGlobalDefaultFile() {
        for (RegisteredFile file : this.files.values()) {
            if ((file.isGlobalDefault())) {
                return file;
            }
        }
        return null;
    }

    /**
     * The project id is compared with the namespace of the file name, and the first hit in HashMap
     * iteration order is returned.
     */
    public RegisteredFile findProjectDefaultFile(final long projectId) {
        for (RegisteredFile file : this.files.values()) {
            if ((file.isProjectDefault()) && (file.getFileName().getNamespace() == projectId)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Every active context whose first session file equals this name is moved to the ready state.
     * fileName must not be null, since equals is called on it.
     */
    public void markContextReady(FileName fileName) {
        synchronized (contextLock) {
            for (ConnectionContext context : this.contexts.values()) {
                if ((context.isActiveState())
                        && (fileName.equals(context.peekFirstSessionFile()))) {
                    context.setState(CommandExecutor.ReadyState.eLC_State_ready);
                }
            }
        }
    }

    /**
     * A context may proceed unless another busy context has its first session file among this
     * context's session files and has priority over it.
     */
    private boolean tryClaim(ConnectionContext context) {
        // Another context is weighed only if it is busy and its first session file is among this
        // context's session files. The first such context that blocks ends the scan with false.
        synchronized (contextLock) {
            if (context == null) {
                return false;
            }
            for (ConnectionContext other : contexts.values()) {
                if (other.equals(context)) {
                    continue;
                }
                if (!context.getSessionFiles().contains(other.peekFirstSessionFile())) {
                    continue;
                }
                if (!other.isBusy()) {
                    continue;
                }
                // A caller that is not yet queued yields to a queued holder. Between two queued
                // contexts the higher ticket waits, e.g. ticket 5 yields to ticket 3, while equal
                // tickets both pass.
                if (other.isQueued()) {
                    if (!context.isQueued()) {
                        return false;
                    }
                    if (context.getTicket() > other.getTicket()) {
                        return false;
                    }
                } else {

                    // two read-only users may share the same file
                    if ((other.getKeyType() != CommandExecutor.KeyType.eLC_KeyType_RO)
                            || (context.getKeyType() != CommandExecutor.KeyType.eLC_KeyType_RO)) {
                        // A busy holder that is still processing is pre-empted: it is reset and
                        // acknowledged so this context may go ahead. Any other holder makes this
                        // context wait.
                        if (other.isProcessing()) {
                            other.resetState();
                            other.markAcknowledged();
                        } else {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }
}
