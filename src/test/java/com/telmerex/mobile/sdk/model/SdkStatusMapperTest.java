/*
 * Pins how SdkStatusMapper turns internal results and exceptions into public SdkStatus values: the
 * caller's SdkError is kept, and the reason depends on the result's kind. Backend-remote and HTTP
 * codes pass through under their own reason types. Core, backend and plugin codes map to a
 * specific SDK error code where one exists and to GENERAL_ERROR otherwise. A throwable yields the
 * error of a CoreException, or else a general reason with its message.
 */
package com.telmerex.mobile.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.common.OperationResult.ErrorKind;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.model2.ErrorCode;

import org.junit.Test;

public class SdkStatusMapperTest {

    /**
     * Maps a failure of the given kind and code under GENERAL_ERROR, checks that the public error
     * stays as given, and returns only the reason for the caller to inspect.
     */
    private static SdkErrorReason reason(ErrorKind kind, int code) {
        SdkStatus status = SdkStatusMapper.toSdkStatusFromResult(SdkError.GENERAL_ERROR,
                new OperationResult(kind, new ErrorDetail(code, "m")));
        assertEquals(SdkError.GENERAL_ERROR, status.getError());
        return status.getReason();
    }

    /**
     * Asserts that the reason is an SDK error reason carrying the expected SDK code.
     */
    private static void assertSdkReason(SdkErrorReason.SdkError expected, SdkErrorReason reason) {
        assertEquals(SdkErrorReason.Type.SDK_ERROR, reason.getReasonType());
        assertEquals(expected, reason.getSdkErrorCode());
    }

    @Test
    public void resultsMapToTheirPublicReason() {
        SdkStatus ok = SdkStatusMapper.toSdkStatusFromResult(SdkError.OK, new OperationResult());
        assertTrue(ok.isSuccess());
        assertEquals(SdkErrorReason.Type.OK, ok.getReason().getReasonType());
        // A success reports the numeric value of the OK SDK code.
        assertEquals(SdkErrorReason.SdkError.OK.getValue(), ok.getReason().getErrorCode());

        // backend and HTTP codes are passed on as they are, without an SDK error code
        SdkErrorReason remote = reason(ErrorKind.BACKEND_REMOTE_ERROR, 30007);
        assertEquals(SdkErrorReason.Type.BACKEND_ERROR, remote.getReasonType());
        // 30007 is reported as it is, while the SDK code stays GENERAL_ERROR.
        assertEquals(30007, remote.getErrorCode());
        assertEquals(SdkErrorReason.SdkError.GENERAL_ERROR, remote.getSdkErrorCode());
        SdkErrorReason http = reason(ErrorKind.BACKEND_HTTP_ERROR, 503);
        assertEquals(SdkErrorReason.Type.HTTP_ERROR, http.getReasonType());
        assertEquals(503, http.getErrorCode());

        assertSdkReason(SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND,
                reason(ErrorKind.CORE_ERROR, ResultCode.FILE_NOT_FOUND.getCode()));
        // FILE_INVALID has no specific public code, so it falls back to GENERAL_ERROR.
        assertSdkReason(SdkErrorReason.SdkError.GENERAL_ERROR,
                reason(ErrorKind.CORE_ERROR, ResultCode.FILE_INVALID.getCode()));
        // The same pattern holds across kinds: a backend timeout becomes a communication error,
        // and the plugin's queue-full code becomes a password-queue-full reason.
        assertSdkReason(SdkErrorReason.SdkError.BACKEND_COMMUNICATION_ERROR,
                reason(ErrorKind.BACKEND_ERROR, ErrorCode.HTTP_TIMEOUT.getCode()));
        assertSdkReason(SdkErrorReason.SdkError.PASSWORD_QUEUE_FULL,
                reason(ErrorKind.PLUGIN_ERROR, PluginErrorCode.LC_SERVICE0_QUEUE_FULL.getCode()));
        // A general-kind error maps to GENERAL_ERROR whatever its code, here 3.
        assertSdkReason(SdkErrorReason.SdkError.GENERAL_ERROR, reason(ErrorKind.GENERAL_ERROR, 3));
    }

    @Test
    public void throwablesKeepTheirErrorOrBecomeGeneral() {
        SdkStatus fromSdk = SdkStatusMapper.toSdkStatusFromThrowable(SdkError.SET_NEON_FILE_ACTIVE_FAILED,
                new CoreException(ErrorFactory.create(ResultCode.NOT_STARTED, "not started")));
        assertFalse(fromSdk.isSuccess());
        assertEquals(SdkError.SET_NEON_FILE_ACTIVE_FAILED, fromSdk.getError());
        // The CoreException's result code decides the reason, even though the SdkError passed in
        // is a different one.
        assertSdkReason(SdkErrorReason.SdkError.NOT_STARTED, fromSdk.getReason());
        // The description is the created error's message alone, with nothing appended because no
        // cause was given.
        assertEquals("not started", fromSdk.getReason().getErrorDescription());

        SdkStatus plain = SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR, new IllegalStateException("boom"));
        assertSdkReason(SdkErrorReason.SdkError.GENERAL_ERROR, plain.getReason());
        assertEquals("boom", plain.getReason().getErrorDescription());
        // With no message, the description falls back to the text GENERAL ERROR.
        assertEquals("GENERAL ERROR", SdkStatusMapper.toSdkStatusFromThrowable(SdkError.GENERAL_ERROR,
                new IllegalStateException()).getReason().getErrorDescription());
    }
}
