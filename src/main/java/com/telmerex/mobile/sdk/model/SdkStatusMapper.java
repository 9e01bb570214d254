/*
 * Maps an internal OperationResult, or any Throwable turned into one, to a public SdkStatus. The
 * throwable path takes or builds an OperationResult and then passes it to the result path. The
 * result path picks a reason type and integer code from the error kind. For core, backend and
 * plugin errors, it also decodes the detail code into the matching enum. The caller's global
 * SdkError is passed through unchanged as the status error, and the detail message becomes the
 * reason description.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.core2.ResultCode;

/**
 * Helper class to convert OperationResult and Throwables into a SdkStatus.
 * <p>
 * It converts error kinds and internal error codes to the SdkError and SdkErrorReason values.
 */
public class SdkStatusMapper {

    /**
     * Starts from an SDK_ERROR reason with the general error code, so any kind or detail code not
     * matched below keeps that fallback. Expects error.getDetail() to be non-null, because its
     * message is read on every path.
     */
    public static SdkStatus toSdkStatusFromResult(SdkError global, OperationResult error) {

        // define the base reason values
        SdkErrorReason.Type reasonType = SdkErrorReason.Type.SDK_ERROR;
        // reasonCode changes only in the OK case. Elsewhere, reasonCode.getValue() stands for the
        // general error value.
        SdkErrorReason.SdkError reasonCode = SdkErrorReason.SdkError.GENERAL_ERROR;
        int reasonInt = reasonCode.getValue();

        // mapping is done by exact ErrorKinds and internal ErrorCodes
        // start with default values
        switch (error.getKind()) {
            case OK:
                reasonType = SdkErrorReason.Type.OK;
                reasonCode = SdkErrorReason.SdkError.OK;
                // The detail message still becomes the description, even for OK.
                reasonInt = reasonCode.getValue();
                break;
            // Backend and HTTP kinds keep the remote code as it is. Because the type is not
            // SDK_ERROR, SdkErrorReasonData reports GENERAL_ERROR from getSdkErrorCode but keeps
            // this number in getErrorCode.
            case BACKEND_REMOTE_ERROR:
                reasonType = SdkErrorReason.Type.BACKEND_ERROR;
                // use actual backend error code here to make it fit into reason data
                reasonInt = error.getDetail().getCode();
                break;
            case BACKEND_HTTP_ERROR:
                reasonType = SdkErrorReason.Type.HTTP_ERROR;
                // Example: a detail code of 404 under BACKEND_HTTP_ERROR gives an HTTP_ERROR
                // reason with code 404.
                reasonInt = error.getDetail().getCode();
                break;
            case CORE_ERROR:
                // update with core_error code values
                ResultCode resultCode = ResultCode.fromCode(error.getDetail().getCode());
                // Result codes not listed here fall out of this switch and keep the starting
                // SDK_ERROR general reason.
                switch (resultCode) {
                    // Core OK is grouped with the failure codes and maps to the general error
                    // value, because reasonCode still holds GENERAL_ERROR at this point.
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = reasonCode.getValue();
                        break;

                    // Each remaining core code maps one to one onto an SDK reason, some under a
                    // new name. For example, WRONG_FILE_STATE becomes NEON_FILE_IN_WRONG_STATE and
                    // INTERFACE_NOT_REGISTERED becomes RF_INTERFACE_NOT_REGISTERED.
                    case WRONG_PARAMETER:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.WRONG_PARAMETER.getValue();
                        break;
                    case WRONG_FILE_STATE:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.NEON_FILE_IN_WRONG_STATE.getValue();
                        break;
                    case FILE_NOT_FOUND:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND.getValue();
                        break;
                    case READER_FOUND_REPORT_INVALID:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.READER_FOUND_REPORT_INVALID.getValue();
                        break;
                    case SDK_NOT_REGISTERED:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.SDK_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.RF_INTERFACE_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_ACTIVE:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.RF_INTERFACE_NOT_ACTIVE.getValue();
                        break;
                    case INTERFACE_NOT_HW_ENABLED:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED.getValue();
                        break;
                    case NOT_STARTED:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.NOT_STARTED.getValue();
                        break;
                    // This core backend-queue code maps to LC_MESSAGE_QUEUE_FOR_BACKEND_FULL. The
                    // plugin LC_MESSAGE_QUEUE_FULL below maps to a separate reason.
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getValue();
                        break;
                    case DEVICE_STORAGE_FULL:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.DEVICE_STORAGE_FULL.getValue();
                        break;
                }
                break;
            case BACKEND_ERROR:
                // The backend detail code is decoded with ErrorCode. As in the core switch, codes
                // not listed keep the general reason.
                ErrorCode errorCode = ErrorCode.fromCode(error.getDetail().getCode());
                switch (errorCode) {
                    case OK:
                    case GENERAL_ERROR:
                    case UNKNOWN_OPERATION:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = reasonCode.getValue();
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.BACKEND_CONFIGURATION_ERROR.getValue();
                        break;
                    // All transport and response failures, including SSL pinning and timeouts,
                    // collapse into one communication-error reason. Callers cannot tell them apart
                    // from the reason alone.
                    case INVALID_RESPONSE:
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.BACKEND_COMMUNICATION_ERROR.getValue();
                        break;
                }
                break;
            case PLUGIN_ERROR:
                // Unlike the other nested switches, this one has a default. The default sets the
                // same general reason the start values already give.
                PluginErrorCode pluginErrorCode = PluginErrorCode.fromCode(error.getDetail().getCode());
                switch (pluginErrorCode){
                    case INTERFACE_OVERLOAD:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD.getValue();
                        break;
                    case CONNECTION_FAILED_TIMEOUT:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.CONNECTION_FAILED_TIMEOUT.getValue();
                        break;
                    case CONNECTION_FAILED_ABORTED_BY_APP:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.CONNECTION_FAILED_ABORTED_BY_APP.getValue();
                        break;
                    // A plugin FILE_NOT_FOUND maps to the same reason as the core FILE_NOT_FOUND.
                    case FILE_NOT_FOUND:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND.getValue();
                        break;
                    case LC_MESSAGE_QUEUE_FULL:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FULL.getValue();
                        break;
                    case LC_SERVICE0_QUEUE_FULL:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = SdkErrorReason.SdkError.PASSWORD_QUEUE_FULL.getValue();
                        break;
                    default:
                        reasonType = SdkErrorReason.Type.SDK_ERROR;
                        reasonInt = reasonCode.getValue();
                        break;
                }
                break;
            // Every other kind lands here, including the GENERAL_ERROR kind that
            // toSdkStatusFromThrowable builds.
            default:
                reasonType = SdkErrorReason.Type.SDK_ERROR;
                reasonInt = reasonCode.getValue();
                break;
        }

        // The description is the detail message as it is. SdkErrorReasonData prints a null
        // description as None.
        SdkErrorReasonData errorReasonData = new SdkErrorReasonData(reasonType,
                reasonInt,
                error.getDetail().getMessage());
        // global is used as given, so isSuccess reflects it and not the mapped reason.
        return new SdkStatusData(global, errorReasonData);
    }

    /**
     * Variant to create a SdkStatus from any plain Throwable.
     *
     * @param global    SdkError (global) the method should return
     * @param throwable Throwable the error is created from
     * @return SdkStatus mapped from the given Throwable
     */
    public static SdkStatus toSdkStatusFromThrowable(SdkError global, Throwable throwable) {

        // check if internal error thrown (needs unwrapping of detail cause)
        OperationResult sdk2Error;
        // SDK exceptions carry their own OperationResult, which keeps kind and code for the mapping.
        if (throwable instanceof BaseException) {
            sdk2Error = ((BaseException) throwable).getError();
        } else {

            // here we need a fallback and create an error detail from the throwable itself
            // default message
            String message = "GENERAL ERROR";
            // A null or empty message keeps the default text. Example: new RuntimeException("")
            // gives the description GENERAL ERROR.
            if (throwable.getMessage() != null && throwable.getMessage().length() > 0) {
                message = throwable.getMessage();
            }
            // The GENERAL_ERROR kind takes the mapper's default branch, which never reads this
            // detail code, so only the message reaches the reason.
            ErrorDetail errorDetail = new ErrorDetail(1, message);
            sdk2Error = new OperationResult(OperationResult.ErrorKind.GENERAL_ERROR, errorDetail);

        }

        // Example: IllegalStateException("busy") becomes kind GENERAL_ERROR. It then maps to an
        // SDK_ERROR reason with the general code and the description busy, under the caller's
        // global error.
        return toSdkStatusFromResult(global, sdk2Error);

    }

}
