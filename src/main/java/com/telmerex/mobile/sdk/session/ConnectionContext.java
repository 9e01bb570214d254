/*
 * Holds the state of one connection for a single interface type (BLE peripheral, BLE central, HCE
 * or LC): a ReadyState with acknowledgement and processing flags, a queued ticket, session files,
 * addressing data, and bounded message queues plus a tag byte buffer. BLE and HCE contexts each
 * have a plain, an encrypted and an untyped queue, capped at 5000 messages; an LC context has none
 * and is busy only while an answer is pending. A private lock guards the state, flags, ticket, key
 * type, session files and activity time, while other fields are plain unsynchronized values.
 * resetState returns everything to the ready state, and equality depends on the interface type
 * alone.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.CommandExecutor.KeyType;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.init.InitializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The ConnectionContext class holds information regarding a connection of a service, when it is used by an interface .
 *
 */
public class ConnectionContext
{
    /**
     * The interface type is final and is the only thing equals and hashCode look at, so two
     * contexts of the same type compare equal whatever their state.
     */
    private final PluginInterfaceSource type;
    /**
     * Monitor for state, processing, acknowledged, queued, ticket, key type, session files and
     * activity time; sourceId, uuid, mode, pendingAnswer, suspended, sequence, header, keepAlive
     * and complete are read and written without it.
     */
    private final Object lock;

    private boolean queued;
    /**
     * Holds the System.currentTimeMillis() value taken when setQueued(true) was called, and 0
     * otherwise.
     */
    private long ticket;
    /**
     * Base for getElapsedTime, and through it for the one-second processing threshold in isBusy.
     */
    private long lastActivityTime;

    /**
     * isActiveState counts every value except ready and file_selected as active.
     */
    private ReadyState state;
    private boolean processing;
    private boolean complete;
    private boolean acknowledged;
    private KeyType keyType;

    private long sourceId;
    private UUID uuid;
    private PluginAddressingMode mode;
    private boolean pendingAnswer;
    private boolean suspended;
    private int sequence;
    private byte[] header;
    /**
     * Replaced with a new list by resetState, setSessionFiles and replaceSessionFiles, never
     * cleared in place.
     */
    private LinkedList<FileName> sessionFiles;

    private SessionCodec sessionCodec = null;

    /**
     * Plain and encrypted queues are reached by FileKeyMode through the ...OfType methods, and the
     * untyped one through receiveMessage and enqueueMessage.
     */
    private final Queue<byte[]> blePeripheralPlainQueue;
    private final Queue<byte[]> blePeripheralEncryptedQueue;
    private final Queue<byte[]> blePeripheralQueue;

    private final Queue<byte[]> bleCentralPlainQueue;
    private final Queue<byte[]> bleCentralEncryptedQueue;
    private final Queue<byte[]> bleCentralQueue;

    private final Queue<byte[]> hcePlainQueue;
    private final Queue<byte[]> hceEncryptedQueue;
    private final Queue<byte[]> hceQueue;

    /**
     * Starts with 200 bytes of capacity; writeToBuffer discards the whole content once it grows
     * past 5120 bytes.
     */
    private final ByteArrayOutputStream tagBuffer;
    private boolean keepAlive;
    private boolean closed;
    /**
     * Constructs a new connection context
     * @param type Communication peer type
     * @throws InitializationException when creation of the session codec fails
     */
    public ConnectionContext(PluginInterfaceSource type) throws InitializationException
    {
        this.type = type;
        this.lock = new Object();
        this.sourceId = 0;
        // An all-zero UUID marks the context as having no peer identity yet.
        this.uuid = new UUID(0, 0);
        this.mode = PluginAddressingMode.Unknown;
        this.pendingAnswer = false;
        this.suspended = false;
        // The codec is created before resetState runs, so resetState resets a live codec; creating
        // it is where InitializationException can come from.
        this.sessionCodec = new SessionCodec();
        this.blePeripheralPlainQueue = new ConcurrentLinkedQueue<>();
        this.blePeripheralEncryptedQueue = new ConcurrentLinkedQueue<>();
        this.blePeripheralQueue = new ConcurrentLinkedQueue<>();
        this.bleCentralPlainQueue = new ConcurrentLinkedQueue<>();
        this.bleCentralEncryptedQueue = new ConcurrentLinkedQueue<>();
        this.bleCentralQueue = new ConcurrentLinkedQueue<>();
        this.hcePlainQueue = new ConcurrentLinkedQueue<>();
        this.hceEncryptedQueue = new ConcurrentLinkedQueue<>();
        this.hceQueue = new ConcurrentLinkedQueue<>();
        this.tagBuffer = new ByteArrayOutputStream(200);
        this.keepAlive = false;
        this.closed = false;
        // resetState sets sessionFiles, which the field declarations leave null, so
        // peekFirstSessionFile and getSessionFiles work from the start; it also puts the context
        // in the ready state with empty queues.
        resetState();
    }

    /**
     * Checks whether the context is busy processing BLE action
     * @return boolean indicating whether the context is busy processing BLE action
     */
    public boolean isProcessing()
    {
        synchronized (lock)
        {
            return processing;
        }
    }

    /**
     * Checks whether the context is not LC context
     * @return boolean indicating whether it is an interface context other than LC
     */
    public boolean isNotLc()
    {
        // LC contexts are the ones without message queues and with a different busy rule in
        // isBusy.
        return !type.equals(PluginInterfaceSource.LC);
    }

    /**
     * Checks whether the context is busy; an LC context is busy while an answer is pending
     * @return boolean indicating whether the context is busy
     */
    public boolean isBusy()
    {
        // For BLE and HCE contexts, busy means an active state, and each call then sets processing
        // from the time since markActivity: 1500 ms elapsed gives true, 800 ms gives false. With
        // lastActivityTime still 0 after resetState, the elapsed time is the full epoch
        // milliseconds, so an active context that never marked activity counts as processing. LC
        // contexts report pendingAnswer only.
        boolean result;
        if (isNotLc())
        {
            result = isActiveState();
            if (result)
            {
                /* if more than one second since last activity and active state, then processing */
                if (getElapsedTime() > 1000)
                    setProcessing(true);
                else
                    setProcessing(false);
            }
        }
        else
            result = isPendingAnswer();
        return result;
    }

    /**
     * Runs without taking the lock as a whole; sourceId, uuid, mode, keyType, pendingAnswer and
     * suspended are left as they were.
     */
    public void resetState()
    {
        // updateState goes through setState, which also clears acknowledged and processing under
        // the lock.
        updateState(ReadyState.eLC_State_ready);
        if (sessionCodec != null)
        {
            // The codec is reset in place rather than replaced, so references taken through
            // getSessionCodec keep pointing at the active codec.
            sessionCodec.reset();
        }
        if (blePeripheralPlainQueue != null)
        {
            blePeripheralPlainQueue.clear();
        }
        if (blePeripheralEncryptedQueue != null)
        {
            blePeripheralEncryptedQueue.clear();
        }
        if (blePeripheralQueue != null)
        {
            blePeripheralQueue.clear();
        }
        if (bleCentralPlainQueue != null)
        {
            bleCentralPlainQueue.clear();
        }
        if (bleCentralEncryptedQueue != null)
        {
            bleCentralEncryptedQueue.clear();
        }
        if (bleCentralQueue != null)
        {
            bleCentralQueue.clear();
        }
        if (hcePlainQueue != null)
        {
            hcePlainQueue.clear();
        }
        if (hceEncryptedQueue != null)
        {
            hceEncryptedQueue.clear();
        }
        if (hceQueue != null)
        {
            hceQueue.clear();
        }
        if (tagBuffer != null)
        {
            tagBuffer.reset();
        }
        // A new list is created rather than cleared, so a list returned earlier by getSessionFiles
        // keeps its old entries.
        this.sessionFiles = new LinkedList<>();
        this.complete = false;
        this.processing = false;
        this.acknowledged = false;
        this.queued = false;
        this.ticket = 0;
        this.sequence = 0;
        this.header = null;
        this.state = ReadyState.eLC_State_ready;
        this.keepAlive = false;
        this.closed = false;
        // With the time at 0, getElapsedTime returns roughly the current epoch milliseconds until
        // markActivity is called.
        this.lastActivityTime = 0;
    }

    /**
     * Empties only the untyped BLE peripheral and HCE queues; the BLE central queue and every
     * plain and encrypted queue keep their messages.
     */
    public void clearQueues()
    {
        synchronized (lock)
        {
            blePeripheralQueue.clear();
            hceQueue.clear();
        }
    }

    public void resetBuffer()
    {
        synchronized (lock)
        {
            tagBuffer.reset();
        }
    }

    public void markActivity()
    {
        synchronized (lock)
        {
            this.lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets a flag without the lock; nothing in this class reads it besides isSuspended.
     */
    public void suspend()
    {
        this.suspended = true;
    }

    public void resume()
    {
        this.suspended = false;
    }

    /**
     * The flag holds only until the next setState or updateState, which clears it.
     */
    public void markAcknowledged()
    {

        synchronized (lock)
        {
            this.acknowledged = true;
        }
    }



    /**
     * Delegates to isEqualContext, so equality rests on the interface type, matching hashCode; a
     * set of contexts therefore keeps at most one per type.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return isEqualContext(o);
    }

    public long getSourceId()
    {
        return sourceId;
    }

    public PluginAddressingMode getMode()
    {
        return mode;
    }

    public long getTicket()
    {
        synchronized (lock)
        {
            return ticket;
        }
    }

    @Override
    public int hashCode()
    {
        // Computed from the type's hash alone, consistent with equals: a type hash h gives
        // (int)(31L * h).
        long result = type.hashCode();
        result = 31 * result;
        return (int) result;
    }

    public SessionCodec getSessionCodec()
    {
        synchronized (lock)
        {
            return sessionCodec;
        }
    }

    public KeyType getKeyType()
    {
        synchronized (lock)
        {
            return keyType;
        }
    }

    public ReadyState getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }

    public PluginInterfaceSource getType()
    {
        return type;
    }

    /**
     * Returns the time elapsed since the last marked activity
     * @return elapsed time in milliseconds. Divide by 1000 to get value in seconds.
     */
    public long getElapsedTime()
    {
        long elapsed;
        synchronized (lock)
        {
            // For example, lastActivityTime 10000 and a current time of 11500 give 1500 ms.
            elapsed =  System.currentTimeMillis() - lastActivityTime;
        }
        return elapsed;
    }

    /**
     * Takes the head of this type's untyped queue; an LC context or an empty queue yields a
     * zero-length array, which callers cannot tell apart from an empty message.
     */
    public byte[] receiveMessage()
    {
        Queue<byte[]> selectedQueue = selectQueueByType(getType());
        if (selectedQueue == null)
            return new byte[0];

        if (selectedQueue.isEmpty())
            return new byte[0];

        return selectedQueue.remove();
    }

    /**
     * Returns a copy of everything written since the last reset, read without the lock.
     */
    public byte[] getBufferBytes()
    {
        return tagBuffer.toByteArray();
    }

    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    public boolean isPendingAnswer()
    {
        return pendingAnswer;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public int getSequence()
    {
        return sequence;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * Returns the head without removing it, or null when the list is empty.
     */
    public FileName peekFirstSessionFile()
    {
        synchronized (lock)
        {
            if (sessionFiles.size() > 0) return sessionFiles.getFirst();
            else return null;
        }
    }

    /**
     * Returns the live list, not a copy; the caller's changes affect this context until a setter
     * or resetState swaps in a new list.
     */
    public LinkedList<FileName> getSessionFiles()
    {
        synchronized (lock)
        {
            return sessionFiles;
        }
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    public boolean isQueued()
    {
        synchronized (lock)
        {
            return queued;
        }
    }

    public boolean isActiveState()
    {
        synchronized (lock)
        {
            // Ready and file_selected are the idle states; every other ReadyState counts as active
            // in isBusy.
            return ! (this.state == ReadyState.eLC_State_file_selected || this.state == ReadyState.eLC_State_ready);
        }
    }

    public boolean isAcknowledged()
    {
        synchronized (lock)
        {
            return acknowledged;
        }
    }

    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public void setPendingAnswer(boolean pending)
    {
        // For an LC context this flag alone decides isBusy.
        this.pendingAnswer = pending;
    }

    /**
     * Copies the argument into a fresh list, so later changes to the caller's list do not reach
     * this context; a null argument throws from addAll.
     */
    public void setSessionFiles(LinkedList<FileName> sessionFiles)
    {
        synchronized (lock)
        {
            this.sessionFiles = new LinkedList<>();
            this.sessionFiles.addAll(sessionFiles);
        }
    }

    public void setProcessing(boolean processing)
    {
        synchronized (lock)
        {
            this.processing = processing;
        }
    }

    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    /**
     * Every state change also clears acknowledged and processing, so an acknowledgement recorded
     * before the change is lost.
     */
    public void setState(ReadyState state)
    {
        synchronized (lock)
        {
            this.state = state;
            this.acknowledged = false;
            this.processing = false;
        }
    }

    /**
     * Replaces the whole list with this single file name instead of prepending to it.
     */
    public void replaceSessionFiles(FileName fileName)
    {
        synchronized (lock)
        {
            this.sessionFiles = new LinkedList<>();
            this.sessionFiles.addFirst(fileName);
        }
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    /**
     * Allocates a new 4-byte array on each call, so a header read earlier is not overwritten.
     */
    public void setHeader(byte b0, byte b1, byte b2, byte b3)
    {
        this.header = new byte[4];
        this.header[0] = b0;
        this.header[1] = b1;
        this.header[2] = b2;
        this.header[3] = b3;
    }

    /**
     * Appends to this type's untyped queue; an LC context drops the message without error. With
     * 5000 messages already waiting, it throws LC_SERVICE0_QUEUE_FULL instead of adding.
     */
    public void enqueueMessage(byte[] message) throws ConnectionException
    {
        Queue<byte[]> selectedQueue = selectQueueByType(getType());
        if (selectedQueue == null) return;

        if (selectedQueue.size() >= 5000)
        {
            String msg = "Queue full..current queue size: " + selectedQueue.size();
            throw new ConnectionException(PluginErrorCode.LC_SERVICE0_QUEUE_FULL, msg);
        }
        selectedQueue.add(message);
    }

    public void setSourceId(long sourceId)
    {
        this.sourceId = sourceId;
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public void setMode(PluginAddressingMode mode)
    {
        this.mode = mode;
    }


    /**
     * Queuing stamps the ticket with the current time in milliseconds and unqueuing zeroes it, so
     * a nonzero ticket goes with a queued context.
     */
    public void setQueued(boolean queued)
    {
        synchronized (lock)
        {
            this.queued = queued;
            if (queued == true)
            { this.ticket = System.currentTimeMillis(); }
            else
            { this.ticket = 0; }
        }
    }


    /**
     * Same as setState, including clearing acknowledged and processing.
     */
    public void updateState(ReadyState state)
    {
        setState(state);
    }


    /**
     * Sets the key type the session authenticated with
     * @param keyType the key type
     */
    public void setKeyType(KeyType keyType)
    {
        synchronized (lock)
        {
            this.keyType = keyType;
        }
    }

    /**
     * Receive a next message out of the queue corresponding to the interface that the Connection Context is associated with
     * @param type FileKeyMode type
     * @return byte array containing the first message data
     */
    public byte[] receiveMessageOfType(FileKeyMode type)
    {

        // The queue is chosen by both interface type and FileKeyMode; any mode other than PLAIN or
        // ENCRYPTED_MACED_FILE_KEYS, or an LC context, yields an empty array.
        Queue<byte[]> selectedQueue = selectQueue(getType(), type);
        if (selectedQueue == null)
            return new byte[0];

        if (selectedQueue.isEmpty())
            return new byte[0];

        return selectedQueue.remove();
    }

    /**
     * Enqueue a message to a queue corresponding to the interface that the Connection Context is associated with
     * @param type FileKeyMode type
     * @param message byte array containing message data
     * @throws ConnectionException when the queue is full
     */
    public void enqueueMessageOfType(FileKeyMode type, byte[] message) throws ConnectionException
    {
        // Applies the same 5000-message cap as enqueueMessage but reports LC_MESSAGE_QUEUE_FULL;
        // an unhandled mode or an LC context drops the message.
        Queue<byte[]> selectedQueue = selectQueue(getType(), type);
        if (selectedQueue == null) return;

        if (selectedQueue.size() >= 5000)
        {
            String msg = "Queue full..current queue size: " + selectedQueue.size();
            throw new ConnectionException(PluginErrorCode.LC_MESSAGE_QUEUE_FULL, msg);
        }
        selectedQueue.add(message);
    }


    /**
     * Writes to the tag buffer
     * @param data bytes that will be written to a tag
     * @throws ConnectionException when the buffer is full
     */
    public void writeToBuffer(byte[] data) throws ConnectionException
    {

        // On a write failure the buffer is cleared before throwing, so no partial tag data is left
        // behind.
        try {
            tagBuffer.write(data);
        } catch (IOException e) {
            tagBuffer.reset();
            throw new ConnectionException(PluginErrorCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + e.toString());
        }

        // The limit is checked after writing: a buffer holding 5000 bytes takes a 120-byte write
        // and ends at 5120, but a 121-byte write reaches 5121, which discards everything and
        // throws.
        if (tagBuffer.size() > 5120)
        {
            tagBuffer.reset();
            throw new ConnectionException(PluginErrorCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    /**
     * Returns null for LC or any other type without a case, and for unhandled modes; callers treat
     * null as having no queue.
     */
    private Queue<byte[]> selectQueue(PluginInterfaceSource type, FileKeyMode protocol)
    {
        if (protocol == FileKeyMode.PLAIN)
        {
            switch (type)
            {
                case BLE_PERIPHERAL:
                    return blePeripheralPlainQueue;
                case BLE_CENTRAL:
                    return bleCentralPlainQueue;

                case HCE:
                    return hcePlainQueue;
            }
        }
        else if (protocol == FileKeyMode.ENCRYPTED_MACED_FILE_KEYS)
        {
            switch (type)
            {
                case BLE_PERIPHERAL:
                    return blePeripheralEncryptedQueue;
                case BLE_CENTRAL:
                    return bleCentralEncryptedQueue;
                case HCE:
                    return hceEncryptedQueue;
            }
        }
        return null;
    }

    private Queue<byte[]> selectQueueByType(PluginInterfaceSource type)
    {
        switch (type)
        {
            case BLE_PERIPHERAL:
                return blePeripheralQueue;
            case BLE_CENTRAL:
                return bleCentralQueue;

            case HCE:
                return hceQueue;
        }
        return null;
    }

    /**
     * Repeats the identity and class checks from equals, then compares types by reference, which
     * is enough for enum constants.
     */
    private boolean isEqualContext(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ConnectionContext context = (ConnectionContext) o;
        return type == context.getType();
    }

    /**
     * Reads pendingAnswer without the lock; the ticket is added only while the context is queued.
     */
    @Override
    public String toString()
    {
        String contextDesc;
        switch (type)
        {
            case BLE_PERIPHERAL:
                contextDesc = "BLE Peripheral";
                break;
            case BLE_CENTRAL:
                contextDesc = "BLE Central";
                break;
            case HCE:
                contextDesc = "HCE";
                break;
            case LC:
                contextDesc = "LC";
                break;
            default:
                contextDesc = "Unknown";
        }
        StringBuilder result = new StringBuilder();

        result.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ", contextDesc, pendingAnswer));
        if (isQueued())
        {
            result.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", getTicket()));
        }
        return result.toString();
    }


}
