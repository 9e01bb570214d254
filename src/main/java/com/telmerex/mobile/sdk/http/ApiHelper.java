/*
 * Turns failures and backend replies into SdkException and OperationResult values, and builds and
 * reads the JSON envelopes JsonRequestTask sends. A request body is wrapped as requestType +
 * "Request"; the reply is read from its requestType + "Response" member, whose "status" object
 * unwrapResponse tests against 30000 before returning the object. buildErrorDetails maps other
 * exceptions to codes by their class name.
 */
package com.telmerex.mobile.sdk.http;

import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

    /**
     * Wraps any throwable as BACKEND_ERROR with GENERAL_ERROR code and its localized message,
     * which may be null, keeping it as the cause.
     */
    public static SdkException generalError(Throwable cause) {
        return new SdkException(
            new OperationResult(
                OperationResult.ErrorKind.BACKEND_ERROR,
                new ErrorDetail(
                    ErrorCode.GENERAL_ERROR.getCode(),
                    cause.getLocalizedMessage()
            )
        ), cause);
    }

    public static SdkException backendError(ErrorCode code, String message) {
        return new SdkException(
                new OperationResult(
                        OperationResult.ErrorKind.BACKEND_ERROR,
                    new ErrorDetail(
                        code.getCode(),
                        message
                    )
                )
        );
    }

    public static SdkException fromApiException(BaseException ex) {
        return new SdkException(ex.getError(), ex);
    }

    public static String capitalize(String text) {
        // Locale.ENGLISH keeps the result independent of the device locale, e.g. "info" gives
        // "Info" even under a Turkish locale.
        if(text==null || text.length()==0) return text;
        else return text.substring(0,1).toUpperCase(Locale.ENGLISH)+text.substring(1);
    }

    public static JSONObject wrapJson(String name, JSONObject content) throws JSONException {
        // With requestType "login", JsonRequestTask gets {"loginRequest": body}.
        if(name==null || name.length()==0) throw new JSONException("Name must not be empty or null");
        JSONObject object=new JSONObject();
        object.put(name,content);
        return object;
    }

    public static JSONObject parseJson(String text) {
        try {
            // Unparseable or non-object text yields an empty object, so the missing member is
            // reported later by getNamedObject.
            return new JSONObject(text);
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    public static JSONObject getNamedObject(String name, JSONObject content) throws JSONException {
        if(name==null || name.length()==0) throw new JSONException("Name must not be empty or null");
        // Throws JSONException when the member is absent or not an object; JsonRequestTask reports
        // that as INVALID_RESPONSE.
        return content.getJSONObject(name);
    }

    public static ErrorDetail parseStatus(JSONObject response) {
        ErrorDetail errorDetail;
        try {
            // A missing or non-object "status" falls back to an INVALID_RESPONSE detail instead of
            // propagating the JSONException.
            JSONObject statusObj=response.getJSONObject("status");
            errorDetail=new ErrorDetail(statusObj);
        } catch (JSONException ex) {
            errorDetail=new ErrorDetail(
                    ErrorCode.INVALID_RESPONSE.getCode(),
                    "Invalid response (missing status)"
            );
        }
        return errorDetail;
    }

    // status codes below 30000 count as success
    public static boolean isSuccessStatus(ErrorDetail detail) {
        // E.g. code 29999 gives 1 and succeeds, while 30000 gives 0 and fails.
        return (30000-detail.getCode())>0;
    }

    /**
     * A result without value is thrown as the BaseException's own error, as a mapped BACKEND_ERROR
     * for other exceptions, or as GENERAL_ERROR with an empty message when there is no exception
     * either.
     */
    public static JSONObject unwrapResponse(Result<JSONObject> result) throws SdkException {
        if(!result.hasValue()) {
            OperationResult sdkError;
            if(result.getError()!=null) {
                Exception ex=result.getError();
                if(ex instanceof BaseException) {
                    BaseException e=(BaseException)ex;
                    sdkError=e.getError();
                } else {
                    sdkError=ApiHelper.buildErrorDetails(OperationResult.ErrorKind.BACKEND_ERROR, result.getError());
                }
            } else {
                sdkError=new OperationResult(
                        OperationResult.ErrorKind.BACKEND_ERROR,
                        new ErrorDetail(
                                ErrorCode.GENERAL_ERROR.getCode(),
                                ""
                        )
                );
            }
            throw new SdkException(sdkError);
        }

        JSONObject object=result.getValue();

        ErrorDetail errorDetail=ApiHelper.parseStatus(object);
        if(!isSuccessStatus(errorDetail)) {
            // no need to parse deeper if we had an error
            OperationResult sdkError=new OperationResult(OperationResult.ErrorKind.BACKEND_REMOTE_ERROR, errorDetail);
            throw new SdkException(sdkError);
        }
        return object;
    }

    public static OperationResult buildErrorDetails(OperationResult.ErrorKind sdkErrorKind, Throwable ex) {
        ErrorDetail errorDetail;
        // An SdkException keeps its detail but takes the kind passed in here.
        if(ex instanceof SdkException) {
            SdkException error=(SdkException)ex;
            // use already existing exception
            errorDetail=error.getError().getDetail();
        } else {
            // check for network-specific error causes and report accordingly
            String exceptionClassName=ex.getClass().getName();
            // Patterns are tried in order on the class name, ignoring case:
            // javax.net.ssl.SSLHandshakeException gives HTTP_SSL_PROBLEM,
            // java.net.SocketTimeoutException gives HTTP_TIMEOUT, java.net.UnknownHostException
            // gives HTTP_NETWORK_PROBLEM.
            if(exceptionClassName.matches("(?i).*net.*ssl.*")) {
                errorDetail=new ErrorDetail(
                        ErrorCode.HTTP_SSL_PROBLEM.getCode(),
                        ex.getLocalizedMessage()
                );
            } else if(exceptionClassName.matches("(?i).*net.*timeout.*")) {
                errorDetail=new ErrorDetail(
                        ErrorCode.HTTP_TIMEOUT.getCode(),
                        ex.getLocalizedMessage()
                );
            } else if(exceptionClassName.matches("(?i).*net.*")) {
                errorDetail=new ErrorDetail(
                        ErrorCode.HTTP_NETWORK_PROBLEM.getCode(),
                        ex.getLocalizedMessage()
                );
            } else {
                // an actual unknown exception
                errorDetail=new ErrorDetail(
                        ErrorCode.GENERAL_ERROR.getCode(),
                        ex.getLocalizedMessage()
                );
            }
        }
        return new OperationResult(sdkErrorKind, errorDetail);
    }

}
