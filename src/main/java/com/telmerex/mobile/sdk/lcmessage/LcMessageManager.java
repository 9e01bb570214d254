package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.LcMessageDirection;
import com.telmerex.mobile.sdk.file2.LcMessageDestination;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model2.MessageFilter;
import com.telmerex.mobile.sdk.types.BleRole;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * LC messages waiting to be sent to the backend. A sync takes the waiting messages
 * (takeWaitingMessages), marks them sent once the backend has answered that request (markSent),
 * and the next sync drops the sent ones and takes back the others (clear).
 */
public class LcMessageManager {

    /**
     * Messages the store holds at most; more are refused until a sync has sent some.
     */
    static final int CAPACITY = 50;

    private enum State { WAITING, HANDED, SENT }

    private static final class Entry {
        final JSONObject message;
        State state = State.WAITING;

        Entry(JSONObject message) {
            this.message = message;
        }
    }

    private final List<Entry> messages = new ArrayList<>();

    /**
     * @param controller the controller that owns the store
     */
    public LcMessageManager(SdkController controller) {
    }

    /**
     * Queues a message from the mobile (MOB) or from a reader through the mobile (HOST), to the
     * mobile app or to the LC project of a file.
     */
    public synchronized void store(LcMessageDirection direction, LcMessageDestination destination, FileIdentifier file,
                                   long mobileAppId, String mobileAppInstanceId, BleRole role, byte[] data)
            throws LcMessageException {
        if (getCurrentCount() >= CAPACITY) {
            throw new LcMessageException(ErrorFactory.create(ResultCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL,
                    "LC message queue for the backend is full"));
        }
        try {
            JSONObject message = new JSONObject();
            message.put("source", direction.name());
            message.put("mobileAppInstanceId", mobileAppInstanceId);
            message.put("destination", destination.name());
            if (file != null) {
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("fileName", FileName.toJson(new FileName(file.getProjectId(), file.getFileId())));
                message.put("fileInfo", fileInfo);
            }
            message.put("data", Base64.getEncoder().encodeToString(data));
            messages.add(new Entry(message));
        } catch (JSONException e) {
            throw new LcMessageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Invalid LC message", e));
        }
    }

    /**
     * Number of messages not yet sent.
     */
    public synchronized int getCurrentCount() {
        int count = 0;
        for (Entry entry : messages) {
            if (entry.state != State.SENT) {
                count++;
            }
        }
        return count;
    }

    /**
     * The waiting messages in the backend's form; they are handed to the running sync.
     */
    public synchronized JSONArray takeWaitingMessages() throws LcMessageException {
        JSONArray result = new JSONArray();
        try {
            for (Entry entry : messages) {
                if (entry.state == State.WAITING) {
                    result.put(MessageFilter.filter(entry.message));
                    entry.state = State.HANDED;
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new LcMessageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Invalid LC message", e));
        }
        return result;
    }

    /**
     * The backend has answered the request that carried the handed messages: they are sent.
     */
    public synchronized void markSent() throws LcMessageException {
        for (Entry entry : messages) {
            if (entry.state == State.HANDED) {
                entry.state = State.SENT;
            }
        }
    }

    /**
     * Drops the sent messages; messages handed to a request that got no answer wait again.
     */
    public synchronized void clear() throws LcMessageException {
        for (Iterator<Entry> it = messages.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.state == State.SENT) {
                it.remove();
            } else {
                entry.state = State.WAITING;
            }
        }
    }

    /**
     * Starts the count again after the registration is loaded: no request is running then.
     */
    public void initCounter() throws LcMessageException {
        clear();
    }
}
