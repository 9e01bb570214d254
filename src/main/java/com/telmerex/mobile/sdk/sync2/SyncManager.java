package com.telmerex.mobile.sdk.sync2;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.callback2.ResultCallback;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.http.ApiClient;
import com.telmerex.mobile.sdk.http.ApiHelper;
import com.telmerex.mobile.sdk.http.Result;
import com.telmerex.mobile.sdk.listener.SyncListener;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.report.ErrorReporter;
import com.telmerex.mobile.sdk.service.SeOperationRunner;
import com.telmerex.mobile.sdk.service.FileRepository;
import com.telmerex.mobile.sdk.service.LcMessageOutbox;
import com.telmerex.mobile.sdk.sync.SyncFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one sync round trip at a time: each reply decides whether to send another request, retry
 * after a delay or report a final result to the SyncListener. Retry and pending state live in
 * fields, so one instance should not run two syncs at once.
 */
public class SyncManager implements ResultCallback {

	// all in milliseconds
	private final static long[] retryDelays =
		{ 500L, 1000L, 2000L, 4000L, 8000L, 10000L, 10000L, 10000L };
	private int maxRetries = 3;
	private int retryCount = 0;

	/**
	 * Set when a request carried lcMessages; the next reply consumes it and marks those messages
	 * sent exactly once.
	 */
	private boolean lcMessagesPending = false;

	private ApiClient apiClient;
	private ErrorReporter errorReporter;
	private SyncListener syncListener;
	private SeOperationRunner seOperationRunner;
	private FileRepository fileRepository;
	private LcMessageOutbox lcMessageOutbox;

	private String instanceId;
	/**
	 * Only the first request of a start() carries the caller's value; onResult clears it, so
	 * follow-up requests always send false.
	 */
	private boolean forceSync;

	// allow posting to the main thread in {@link #scheduleRetry}
	private Handler mainHandler;

	public SyncManager(
			ErrorReporter errorReporter,
			ApiClient apiClient,
			SyncListener syncListener,
			SeOperationRunner seOperationRunner,
			FileRepository fileRepository,
			LcMessageOutbox lcMessageOutbox) {
		this.errorReporter = errorReporter;
		this.apiClient = apiClient;
		this.syncListener = syncListener;
		this.seOperationRunner = seOperationRunner;
		this.fileRepository = fileRepository;
		this.lcMessageOutbox = lcMessageOutbox;

		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	private void markLcMessagesSent() throws SdkException {
		try {
			this.lcMessageOutbox.markLcMessagesSent();
		} catch (ResponseParseException e) {
			throw ApiHelper.generalError(e);
		}
	}

	private void setLcMessagesPending(boolean lcMessagesPending) {
		this.lcMessagesPending = lcMessagesPending;
	}

	/**
	 * Order matters: file infos are read first, then the sent LC messages are dropped and the waiting
	 * ones collected. A null operationResults is put as-is, which drops the
	 * "seOperations" key from the request.
	 */
	private void synchronize(JSONArray operationResults) throws SdkException {
		List<FileInfo> fileInfos = this.loadFileInfos();
		this.clearSentLcMessages();
		JSONArray lcMessages = this.collectLcMessages();

		// Only a non-empty batch marks the messages as pending; an empty one leaves any earlier
		// flag as it is.
		if (lcMessages.length() > 0) {
			this.setLcMessagesPending(true);
		}

		JSONObject request = this.buildSyncRequest(
				this.instanceId,
				this.forceSync,
				fileInfos,
				operationResults,
				lcMessages);

		this.apiClient.postJson(
				"synchronize",
				request,
				this);
	}

	// NOTE: not throwing an internal exception
	private JSONArray collectLcMessages() throws SdkException {
		try {
			return this.lcMessageOutbox.getPendingLcMessages();
		} catch (ResponseParseException e) {
			throw ApiHelper.generalError(e);
		}
	}

	// NOTE: not throwing an internal exception
	private void clearSentLcMessages() throws SdkException {
		try {
			this.lcMessageOutbox.clearSentLcMessages();
		} catch (ResponseParseException e) {
			throw ApiHelper.generalError(e);
		}
	}

	/**
	 * Once retryCount reaches maxRetries the counter is reset and a plain OperationResult is reported as
	 * the result, ending the sync. Otherwise the listener is told about the retry and synchronize
	 * is posted after retryDelays[retryCount].
	 */
	private void scheduleRetry() throws SdkException {
		if (this.retryCount >= this.maxRetries) {
			this.retryCount = 0;
			this.syncListener.onSynchronizeDone(new OperationResult());
		} else {
			this.syncListener.onSynchronizeRetry();
			// The delayed task may run before the caller increments retryCount, so the delay index
			// is read now, not inside the task.
			this.mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// A failure here is reported as the sync's result; no further retry is
						// scheduled.
						SyncManager.this.synchronize(null);
					} catch (SdkException e) {
						SyncManager.this.syncListener.onSynchronizeDone(e.getError());
					}
				}
			}, retryDelays[this.retryCount]);

		}
	}

	/**
	 * Converts every entry or none: the first bad item aborts with a general error and discards
	 * updates parsed so far.
	 */
	List<FileUpdate> parseSyncItems(JSONArray items)
			throws SdkException {
		List<FileUpdate> updates = new ArrayList<>();
		try {
			for (int i = 0; i < items.length(); ++i) {
				updates.add(FileUpdate.fromJson(items.getJSONObject(i)));
			}
		} catch (FileNameException | JSONException e) {
			throw ApiHelper.generalError(e);
		}

		return updates;
	}

	JSONObject buildSyncRequest(String instanceId,
							 	boolean forceSync,
							 	List<FileInfo> fileInfos,
							 	JSONArray operationResults,
							 	JSONArray lcMessages) throws SdkException {
		JSONObject request = new JSONObject();
		try {
			JSONObject content = new JSONObject();
			JSONArray filesArray = new JSONArray();

			// "fileInfos" is omitted entirely when the list is null or empty rather than sent as
			// an empty array.
			if (fileInfos != null && fileInfos.size() > 0) {
				Iterator<FileInfo> iterator = fileInfos.iterator();
				while (iterator.hasNext()) {
					FileInfo fileInfo = iterator.next();
					filesArray.put(FileInfo.toJson(fileInfo));
				}
				content.put("fileInfos", filesArray);
			}

			content.put("forceSync", forceSync);

			request.put("syncContent", content);
			request.put("mobileAppInstanceId", instanceId);
			request.put("seOperations", operationResults);

			if (lcMessages != null && lcMessages.length() > 0) {
				request.put("lcMessages", lcMessages);
			}
		} catch (FileNameException e) {
			throw ApiHelper.generalError(e);
		} catch (JSONException e) {
			throw ApiHelper.generalError(e);
		}
		return request;
	}

	/**
	 * Handles every sync reply: it marks the LC messages sent if needed, applies file updates, runs SE
	 * operations, then acts on the "operation" flag. Every SdkException ends up as a single
	 * onSynchronizeDone call.
	 */
	@Override
	public void onResult(Result<JSONObject> result) {
		// reset forceSync state before processing
		this.forceSync = false;

		try {
			JSONObject reply = ApiHelper.unwrapResponse(result);
			// mark the LC messages sent if they went with the last request
			boolean lcWasPending = this.takeLcMessagesPending();
			if (lcWasPending) {
				this.markLcMessagesSent();
			}

			boolean seFeedback;
			SyncFlag operation;
			JSONArray syncItems;
			JSONArray seOperations;
			List<FileUpdate> fileUpdates = new ArrayList<>();
			JSONArray operationResults = null;
			try {
				// valueOf throws IllegalArgumentException for an unknown name, which is mapped to
				// UNKNOWN_OPERATION below; a missing key throws JSONException instead.
				operation = SyncFlag.valueOf(reply.getString("operation"));
				seOperations = reply.optJSONArray("seOperations");
				seFeedback = seOperations != null && seOperations.length() > 0;
				if ((syncItems = reply.optJSONArray("files")) != null) {
					fileUpdates = this.parseSyncItems(syncItems);
				}
			} catch (IllegalArgumentException ex) {
				// invalid sync flag in reply!
				ErrorDetail errorDetail =
						new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(), "unknown operation in response");
				OperationResult inner = new OperationResult(OperationResult.ErrorKind.BACKEND_ERROR, errorDetail);
				throw new SdkException(inner);
			} catch (JSONException ex) {
				ErrorDetail errorDetail =
						new ErrorDetail(ErrorCode.INVALID_RESPONSE.getCode(), "invalid sync content");
				OperationResult inner = new OperationResult(OperationResult.ErrorKind.BACKEND_ERROR, errorDetail);
				throw new SdkException(inner);
			}

			// Files are applied before SE operations run, and both happen before the next request;
			// their results are sent with it.
			this.applySyncItems(fileUpdates);

			if (seFeedback) {
				operationResults = this.processSeOperations(seOperations);
			}

			switch (operation) {
				case SYNCHRONIZE_META:
				case MORE_AVAILABLE:
					// reset retryCount and continue synchronizing
					this.retryCount = 0;
					this.synchronize(operationResults);
					break;
				case NOP:
					// retry after a delay
					this.scheduleRetry();
					// Incremented after scheduling, so the first NOP waits 500 ms and the third
					// 2000 ms; the fourth consecutive NOP hits the limit.
					this.retryCount++;
					break;
				case DONE:
						this.syncListener.onSynchronizeDone(new OperationResult());
					break;
				default:
						ErrorDetail errorDetail =
								new ErrorDetail(ErrorCode.UNKNOWN_OPERATION.getCode(), "Unknown operation");
						OperationResult inner = new OperationResult(OperationResult.ErrorKind.BACKEND_ERROR, errorDetail);
						this.syncListener.onSynchronizeDone(inner);
						break;
			}
		} catch (SdkException sdkException) {
			// Only core errors go to the error reporter; all kinds still reach the listener.
			if (sdkException.getError().getKind() == OperationResult.ErrorKind.CORE_ERROR) {
				this.errorReporter.reportOperationResult(this.instanceId, sdkException);
			}
			this.syncListener.onSynchronizeDone(sdkException.getError());
		}
	}

	/**
	 * Starts a fresh sync and resets the retry budget. An exception thrown by the first request
	 * goes to the caller, not the listener.
	 */
	public void start(String instanceId, boolean forceSync) throws SdkException {
		this.instanceId = instanceId;
		this.forceSync = forceSync;
		this.retryCount = 0;
		this.synchronize(null);
	}

	/**
	 * Applies updates in order and stops at the first failure; updates already applied stay
	 * applied.
	 */
	void applySyncItems(List<FileUpdate> items) throws SdkException {
		Iterator<FileUpdate> iter = items.iterator();
		while (iter.hasNext()) {
			FileUpdate file = iter.next();
			try {
				this.fileRepository.handleFileUpdate(file);
			} catch (ResponseParseException e) {
				OperationResult inner = e.getError();
				if (inner.getKind() == OperationResult.ErrorKind.CORE_ERROR) {
					this.errorReporter.reportOperationResult(this.instanceId, e);
				}
				throw new SdkException(inner);
			}
		}
	}

	List<FileInfo> loadFileInfos() {
		// fall back to an empty list if the file infos cannot be read
		List<FileInfo> fileInfos;
		try {
			fileInfos = this.fileRepository.getFileInfos();
		} catch (ResponseParseException e) {
			fileInfos = new ArrayList<>();
		}
		return fileInfos;
	}

	JSONArray processSeOperations(JSONArray operations)
			throws SdkException {
		try {
			return this.seOperationRunner.runSeOperations(operations);
		} catch (ResponseParseException e) {
			throw ApiHelper.generalError(e);
		}
	}

	/**
	 * Read-and-clear: the result is true at most once for each batch marked pending.
	 */
	public boolean takeLcMessagesPending() {
		boolean currentValue = this.lcMessagesPending;
		// 'unsetting'
		this.lcMessagesPending = false;
		return currentValue;
	}
}
