/*
 * Validates the arguments of each back-end operation, builds a JSON request body and posts it
 * through an ApiClient, then hands the outcome to a listener. initialize must run first: it
 * creates the ApiClient and the SyncManager, and every other operation checks for them through
 * checkInitialized. The sync listener, SE operation runner, file repository and LC message outbox
 * are passed to the SyncManager during initialize. The registration and file request listeners are
 * read from their fields only when a result is delivered. For most operations, a validation
 * failure and a back-end failure reach the same listener method, so callers see a single result
 * path; initialize and updateState instead throw ClientException.
 */
package com.telmerex.mobile.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.callback2.ResultCallback;
import com.telmerex.mobile.sdk.http.Result;
import com.telmerex.mobile.sdk.http.ApiClient;
import com.telmerex.mobile.sdk.http.ApiHelper;
import com.telmerex.mobile.sdk.client.ClientException;
import com.telmerex.mobile.sdk.service.SeOperationRunner;
import com.telmerex.mobile.sdk.service.FileRepository;
import com.telmerex.mobile.sdk.service.LcMessageOutbox;
import com.telmerex.mobile.sdk.listener.RegistrationListener;
import com.telmerex.mobile.sdk.listener.SyncListener;
import com.telmerex.mobile.sdk.listener.FileRequestListener;
import com.telmerex.mobile.sdk.report.ErrorReporter;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.model2.FileDefinitionId;
import com.telmerex.mobile.sdk.model2.FileParameter;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushChannel;
import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.common.OperationResult.ErrorKind;
import com.telmerex.mobile.sdk.sync2.SyncManager;

import java.security.cert.Certificate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ErrorReporter that the SyncManager receives in initialize, so core-side errors
 * can be posted back to the back end.
 */
public final class CoreClient implements ErrorReporter {
    /**
     * Stays null until initialize succeeds; checkInitialized treats null as "not initialized".
     */
    private ApiClient backendClient;
    /**
     * Started in the constructor so that its looper exists before the Handler below is built from
     * it.
     */
    private HandlerThread handlerThread;
    /**
     * Bound to the looper of handlerThread and passed to the ApiClient in initialize.
     */
    private Handler handler;

    /**
     * Built in initialize; updateState calls it only after checkInitialized has passed.
     */
    private SyncManager syncManager = null;

    /**
     * This field and the three below are read only once, when initialize builds the SyncManager.
     */
    private SyncListener syncListener;
    private SeOperationRunner seOperationRunner;
    private FileRepository fileRepository;
    private LcMessageOutbox lcMessageOutbox;

    /**
     * Read inside each response callback, so the listener in place when a result arrives is the
     * one that receives it.
     */
    private RegistrationListener registrationListener;
    private FileRequestListener fileRequestListener;

    /**
     * The handler thread is started here, so every CoreClient has a running thread before
     * initialize is called.
     */
    public CoreClient() {
        handlerThread = new HandlerThread("TelmerexMobileSdkCoreHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    String normalizeUrl(String serverURL) throws SdkException {
        requireNonEmpty(serverURL, "telmerexServerUrl");
        serverURL = serverURL.trim();
        requireNonEmpty(serverURL, "telmerexServerUrl");
        if (!serverURL.startsWith("https://")) throw ApiHelper.backendError(ErrorCode.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        if (!serverURL.endsWith("/")) serverURL += "/";
        return serverURL;
    }

    /**
     * The first check catches a missing initialize. The second rejects a base URL that is null or
     * exactly "/sdk".
     */
    void checkInitialized() throws SdkException {
        if (null == backendClient) throw ApiHelper.backendError(ErrorCode.GENERAL_ERROR, "not initialized");
        if (null == backendClient.getBaseUrl() || "/sdk".equals(backendClient.getBaseUrl())) throw ApiHelper.backendError(ErrorCode.INVALID_BACKEND_PARAMETERS, "back-end URL must not be empty or null");
    }

    /**
     * Checks only pushChannel, publicRegistrationId, interfaces, confirmationMethod, sdkVersion,
     * osType and securityCategory. The other arguments may be null and are handled when the body
     * is built.
     */
    void validateRegistration(long mobileAppId, String pushId, PushChannel pushChannel, String publicRegistrationId, RfInterfaces interfaces, ConfirmationMethod confirmationMethod, String sdkVersion, OsType osType, String osVersion, String handset, String phoneModel, ProtectionLevel securityCategory) throws SdkException {
        requireNonNull(pushChannel, "pushType");
        requireNonEmpty(publicRegistrationId, "publicRegistrationId");
        requireNonNull(interfaces, "supportedRfInterfaces");
        requireNonNull(confirmationMethod, "confirmationMethod");
        requireNonEmpty(sdkVersion, "sdkVersion");
        requireNonNull(osType, "osType");
        requireNonNull(securityCategory, "securityCategory");
    }

    public void setFileRepository(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    public void setLcMessageOutbox(LcMessageOutbox lcMessageOutbox) {
        this.lcMessageOutbox = lcMessageOutbox;
    }

    public void setSeOperationRunner(SeOperationRunner seOperationRunner) {
        this.seOperationRunner = seOperationRunner;
    }


    public void setFileRequestListener(FileRequestListener fileRequestListener) {
        this.fileRequestListener = fileRequestListener;
    }

    public void setRegistrationListener(RegistrationListener listener) {
        this.registrationListener = listener;
    }

    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * Every failure has kind INVALID_BACKEND_PARAMETERS, and its message includes the given
     * parameter name.
     */
    void requireNonNull(Object o, String msg) throws SdkException {
        if (o == null) throw ApiHelper.backendError(ErrorCode.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + msg + " must not be null");
    }
    /**
     * Only null and "" are rejected. A string of only spaces passes here, unlike in normalizeUrl.
     */
    void requireNonEmpty(String s, String msg) throws SdkException {
        if (s == null || "".equals(s)) throw ApiHelper.backendError(ErrorCode.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + msg + " must not be empty or null");
    }

    /**
     * The parameter list is not checked: a null or empty list just leaves "parameters" out of the
     * body in addFile.
     */
    void validateAddFile(String instanceId, FileDefinitionId fileDefinitionIdentifier, List<FileParameter> parameters) throws SdkException {
        requireNonEmpty(instanceId, "mobileAppInstanceId");
        requireNonNull(fileDefinitionIdentifier, "fileDefinitionIdentifier");
    }

    void validateRemoveFile(String instanceId, FileName fileName) throws SdkException {
        requireNonEmpty(instanceId, "mobileAppInstanceId");
        requireNonNull(fileName, "fileName");
    }

    /**
     * Only the instance id is required. updateDeviceInfo skips null or placeholder values for the
     * interfaces, push type, OS type and security category.
     */
    void validateDeviceInfo(String instanceId, RfInterfaces interfaces, String pushId, PushChannel pushType, String sdkVersion, String osVersion, String handset, String phoneModel, OsType osType, ProtectionLevel securityCategory) throws SdkException {
        requireNonEmpty(instanceId, "mobileAppInstanceId");
    }

    /**
     * Fire-and-forget. The back-end response is ignored, and a missing initialize or a JSON build
     * failure is swallowed, so reporting never surfaces an error to the caller.
     */
    @Override
    public void reportOperationResult(String instanceId, BaseException exception) {
        try {
            checkInitialized();

            // The status sent is derived from the error detail by ErrorDetail.toStatus.
            ErrorDetail detail = exception.getError().getDetail();

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppInstanceId", instanceId);
                body.put("status", ErrorDetail.toStatus(detail));
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("lastOperationResult", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    //no-op
                }
            });
        } catch (SdkException error) {
            //no-op, just reporting
        }
    }

    /**
     * A null token is rejected, but an empty token is allowed because only null is checked.
     */
    void validateToken(String instanceId, String token) throws SdkException {
        requireNonEmpty(instanceId, "mobileAppInstanceId");
        requireNonNull(token, "token");
    }

    public void initialize(String telmerexServerUrl, String serverKeyId, String serverKeySecret, boolean trustAllCertificates, Certificate[] selfSignedCertificates, String sdkVersion) throws ClientException {

        if (telmerexServerUrl == null)
            telmerexServerUrl = "";
        if (serverKeyId == null)
            serverKeyId = "";
        if (serverKeySecret == null)
            serverKeySecret = "";

        try {
            requireNonEmpty(sdkVersion, "sdkVersion");
            telmerexServerUrl = normalizeUrl(telmerexServerUrl);
            telmerexServerUrl += "v4/sdk";

            // Calling initialize again replaces both the ApiClient and the SyncManager with new
            // ones.
            backendClient = new ApiClient(handler, telmerexServerUrl, serverKeyId, serverKeySecret, trustAllCertificates, selfSignedCertificates, sdkVersion);

            // The listeners and stores are captured at this point, so the setters for the sync
            // listener, SE operation runner, file repository and LC message outbox must be called before
            // initialize. Setting them afterwards has no effect on the SyncManager.
            syncManager = new SyncManager(this, backendClient, syncListener, seOperationRunner, fileRepository, lcMessageOutbox);

        } catch (SdkException exceptionLib2) {
            // Wraps the same error in the checked ClientException that callers of initialize
            // handle.
            throw new ClientException(exceptionLib2.getError());
        }
    }

    /**
     * Unlike the other operations, this throws the failure to start instead of reporting it to the
     * sync listener.
     */
    public void updateState(String mobileAppInstanceID, final boolean forceSync) throws ClientException {
        // Initialization and the instance id are checked before the SyncManager is touched, so
        // syncManager is non-null at the start call.
        try {
            checkInitialized();
            validateInstanceId(mobileAppInstanceID);

            syncManager.start(mobileAppInstanceID, forceSync);

        } catch (SdkException exceptionLib2) {
            throw new ClientException(exceptionLib2.getError());
        }
    }

    /**
     * The result arrives through the registration listener: onRegistrationInitialized with an empty error and the
     * new instance id, or onRegistrationInitFailed.
     */
    public void initiateRegistration(long mobileAppId, String pushId, PushChannel pushType, String publicRegistrationId, RfInterfaces interfaces, ConfirmationMethod confirmationMethod, String sdkVersion, OsType osType, String osVersion, String handset, String phoneModel, ProtectionLevel securityCategory) {

        // Checks run in order: initialized first, then the arguments. The first failure goes
        // straight to onRegistrationInitFailed, and nothing is posted.
        try {
            checkInitialized();

            validateRegistration(mobileAppId, pushId, pushType, publicRegistrationId, interfaces, confirmationMethod, sdkVersion, osType, osVersion, handset, phoneModel, securityCategory);

            JSONObject body = new JSONObject();

            try {
                body.put("mobileAppId", mobileAppId);
                // pushId is optional: it is only added when non-null.
                if (null != pushId) body.put("pushId", pushId);
                // pushType is non-null after validation. NONE leaves "pushType" out of the body,
                // and any other channel is sent as its int value.
                if (pushType != PushChannel.NONE) body.put("pushType", pushType.getValue());
                body.put("publicRegistrationId", publicRegistrationId);
                body.put("supportedRfInterfaces", RfInterfaces.toJson(interfaces));
                body.put("confirmationMethod", confirmationMethod);
                body.put("sdkVersion", sdkVersion);
                body.put("osType", osType.getValue());
                body.put("osVersion", osVersion);
                // handset is sent under the key "phoneVendor".
                body.put("phoneVendor", handset);
                body.put("phoneModel", phoneModel);
                body.put("securityCategory", securityCategory.getValue());
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("initiateRegistration", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    // A fresh OperationResult with no error set stands for success.
                    OperationResult error = new OperationResult();
                    try {
                        JSONObject json = ApiHelper.unwrapResponse(result);

                        try {
                            // A response without "mobileAppInstanceId" throws JSONException. It
                            // becomes a BACKEND_ERROR and reaches onRegistrationInitFailed through
                            // the outer catch.
                            String mobileAppInstanceId = json.getString("mobileAppInstanceId");

                            registrationListener.onRegistrationInitialized(error, mobileAppInstanceId);
                        } catch (JSONException e) {
                            OperationResult detailsBackend = ApiHelper.buildErrorDetails(ErrorKind.BACKEND_ERROR, e);
                            throw new SdkException(detailsBackend);
                        }

                    } catch (SdkException errBackend) {
                        registrationListener.onRegistrationInitFailed(errBackend.getError());
                    }
                }
            });

        } catch (SdkException initLibError2) {
            registrationListener.onRegistrationInitFailed(initLibError2.getError());
        }
    }

    /**
     * Used by updateState; only null and "" are refused.
     */
    void validateInstanceId(String mobileAppInstanceID) throws SdkException {
        requireNonEmpty(mobileAppInstanceID, "mobileAppInstanceId");
    }

    /**
     * Both validation failures and back-end failures are delivered to onAddFileRequestDone. A new,
     * empty OperationResult there means success.
     */
    public void addFile(String mobileAppInstanceId, FileDefinitionId fileDefinitionIdentifier, List<FileParameter> fileParameters) {

        try {
            checkInitialized();

            validateAddFile(mobileAppInstanceId, fileDefinitionIdentifier, fileParameters);

            JSONObject body = new JSONObject();

            try {
                body.put("mobileAppInstanceId", mobileAppInstanceId);
                body.put("fileDefinitionIdentifier", FileDefinitionId.toJson(fileDefinitionIdentifier));
                // A null or empty list produces no "parameters" key, rather than an empty array.
                if (null != fileParameters && fileParameters.size() > 0) {
                    JSONArray parameters = new JSONArray();
                    for (FileParameter param : fileParameters) {
                        parameters.put(param.toJson());
                    }
                    body.put("parameters", parameters);
                }
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("requestAddFile", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    // Stays empty unless unwrapResponse throws, and is then replaced by that
                    // error, so the listener is called exactly once either way.
                    OperationResult error = new OperationResult();
                    try {
                        ApiHelper.unwrapResponse(result);
                    } catch (SdkException errBackend) {
                        error = errBackend.getError();
                    }
                    fileRequestListener.onAddFileRequestDone(error);
                }
            });
        } catch (SdkException exceptionLib) {
            fileRequestListener.onAddFileRequestDone(exceptionLib.getError());
        }
    }

    /**
     * Validation failures, JSON failures and FileNameException from FileName.toJson all reach
     * onRemoveFileRequestDone as errors, before anything is posted.
     */
    public void removeFile(String mobileAppInstanceId, FileName fileName) {

        try {
            checkInitialized();

            validateRemoveFile(mobileAppInstanceId, fileName);

            JSONObject body = new JSONObject();

            try {
                body.put("mobileAppInstanceId", mobileAppInstanceId);
                body.put("fileName", FileName.toJson(fileName));
            } catch (JSONException | FileNameException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("requestRemoveFile", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    // Same pattern as addFile: an empty OperationResult means the back end
                    // accepted the request.
                    OperationResult error = new OperationResult();
                    try {
                        ApiHelper.unwrapResponse(result);
                    } catch (SdkException errBackend) {
                        error = errBackend.getError();
                    }
                    fileRequestListener.onRemoveFileRequestDone(error);
                }
            });

        } catch (SdkException exceptionLib) {
            fileRequestListener.onRemoveFileRequestDone(exceptionLib.getError());
        }
    }

    /**
     * Apart from the instance id, every field is optional. The results, including early failures,
     * go to onDeviceInfoSent rather than a file listener.
     */
    public void updateDeviceInfo(String mobileAppInstanceId, RfInterfaces interfaces, String pushId, PushChannel pushType, String sdkVersion, String osVersion, String handset, String phoneModel, OsType osType, ProtectionLevel securityCategory) {

        try {
            checkInitialized();

            validateDeviceInfo(mobileAppInstanceId, interfaces, pushId, pushType, sdkVersion, osVersion, handset, phoneModel, osType, securityCategory);

            JSONObject body = new JSONObject();

            try {

                body.put("mobileAppInstanceId", mobileAppInstanceId);
                // The interfaces are only serialized when present, because validateDeviceInfo lets
                // null through.
                if (interfaces != null) {
                    body.put("supportedRfInterfaces", RfInterfaces.toJson(interfaces));
                }
                body.put("pushId", pushId);
                // A null push type and the NONE placeholder both leave "pushType" out of the body.
                if (pushType != null && pushType != PushChannel.NONE)
                    body.put("pushType", pushType.getValue());
                body.put("sdkVersion", sdkVersion);
                body.put("osVersion", osVersion);
                body.put("phoneVendor", handset);
                body.put("phoneModel", phoneModel);
                // Likewise, null and OsType.NONE leave "osType" out.
                if (osType != null && osType != OsType.NONE)
                    body.put("osType", osType.getValue());
                // Null and ProtectionLevel.UNKNOWN leave "securityCategory" out, so the back end
                // keeps what it has.
                if (securityCategory != null && securityCategory != ProtectionLevel.UNKNOWN) {
                    body.put("securityCategory", securityCategory.getValue());
                }
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("updateDeviceInfo", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    OperationResult error = new OperationResult();
                    try {
                        ApiHelper.unwrapResponse(result);
                    } catch (SdkException errBackend) {
                        error = errBackend.getError();
                    }
                    registrationListener.onDeviceInfoSent(error);
                }
            });
        } catch (SdkException exceptionLib2) {
            registrationListener.onDeviceInfoSent(exceptionLib2.getError());
        }

    }

    /**
     * Only null and "" are rejected before unregister posts anything.
     */
    void validateUnregister(String mobileAppInstanceId) throws SdkException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Missing "deviceId" and failures to parse the response both become errors for
     * onRegisterFailed.
     */
    public void register(String mobileAppInstanceId, String token) {
        // Requires an instance id and a non-null token. On success, onRegisterDone receives the
        // "deviceId" from the response.
        try {
            checkInitialized();

            validateToken(mobileAppInstanceId, token);

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppInstanceId", mobileAppInstanceId);
                body.put("token", token);
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("register", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    OperationResult error = new OperationResult();
                    try {
                        JSONObject json = ApiHelper.unwrapResponse(result);
                        try {
                            String deviceId = json.getString("deviceId");
                            registrationListener.onRegisterDone(error, deviceId);
                        } catch (JSONException e) {
                            // A response without "deviceId" becomes a BACKEND_ERROR.
                            OperationResult detailsResult = ApiHelper.buildErrorDetails(ErrorKind.BACKEND_ERROR, e);
                            throw new SdkException(detailsResult);
                        } catch (ResponseParseException e) {
                            // A ResponseParseException raised in this block keeps its own error,
                            // rather than being wrapped as a backend error.
                            throw new SdkException(e.getError());
                        }
                    } catch (SdkException errBackend) {
                        // Only errors of kind CORE_ERROR are also posted back through
                        // reportOperationResult. Backend errors go only to the listener.
                        if (errBackend.getError().getKind() == ErrorKind.CORE_ERROR) {
                            reportOperationResult(mobileAppInstanceId, errBackend);
                        }
                        registrationListener.onRegisterFailed(errBackend.getError());
                    }
                }
            });
        } catch (SdkException exceptionLib2) {
            // Validation and initialization failures skip reportOperationResult and go straight to
            // the listener.
            registrationListener.onRegisterFailed(exceptionLib2.getError());
        }
    }

    /**
     * Success and failure are both delivered to onUnregisterDone. Any non-empty error means the
     * unregister call did not succeed.
     */
    public void unregister(String mobileAppInstanceId) {
        try {
            checkInitialized();
            validateUnregister(mobileAppInstanceId);

            JSONObject body = new JSONObject();
            try {
                body.put("mobileAppInstanceId", mobileAppInstanceId);
            } catch (JSONException e) {
                throw ApiHelper.generalError(e);
            }

            backendClient.postJson("unregister", body, new ResultCallback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    // Starts empty; it is only replaced when unwrapResponse throws, so an empty
                    // result at onUnregisterDone means success.
                    OperationResult error = new OperationResult();
                    try {
                        ApiHelper.unwrapResponse(result);
                    } catch (SdkException errBackend) {
                        error = errBackend.getError();
                    }
                    registrationListener.onUnregisterDone(error);
                }
            });
        } catch (SdkException exceptionLib2) {
            // A failure before posting is reported through the same callback as a back-end
            // failure.
            registrationListener.onUnregisterDone(exceptionLib2.getError());
        }
    }
}
