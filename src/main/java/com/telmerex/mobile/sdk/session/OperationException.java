/*
 * Checked exception carrying a ResultCode and an info string, which JsonResponse turns into an
 * error status. The byte-array constructor stores the data Base64-encoded as info, and falls back
 * to GENERAL_ERROR with the encoder's message if encoding throws. The description is never stored;
 * getDescription maps the code through describeError on each call.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.util.Base64Codec;

public class OperationException extends Exception
{
    private ResultCode code;
    /**
     * Holds the text returned by getInfo; with the String constructor it equals getMessage(), but
     * with the byte-array constructor the two differ.
     */
    private String message;

    public OperationException(ResultCode errorCode, String info)
    {
        super(info);
        code = errorCode;
        message = info;
    }

    public OperationException(ResultCode errorCode, byte[] info)
    {
        // The superclass message is empty here, so the encoded bytes are reachable only through
        // getInfo.
        super("");
        String local_info;
        ResultCode local_code = errorCode;

        try
        {
            local_info = Base64Codec.encode(info);
        }
        catch (Exception ex)
        {
            local_code = ResultCode.GENERAL_ERROR;
            local_info = ex.getLocalizedMessage();
        }

        code = local_code;
        message = local_info;
    }

    public static String describeError(ResultCode code)
    {
        String message;

        switch (code)
        {
            case SUCCESS:
                message = "Success";
                break;
            case UNKNOWN_OPERATION:
                message = "Unknown Operation";
                break;
            case WRONG_API_VERSION:
                message = "Wrong API version";
                break;
            case INVALID_PARAMETER:
                message = "Invalid Parameter";
                break;
            case FILE_NOT_FOUND:
                message = "File not found";
                break;
            case FILE_LOCKED_FOR_WRITING:
                message = "File locked for writing";
                break;
            case FILE_SAVE_ERROR:
                message = "Error while saving file data";
                break;
            case FILE_WRONG_PRECONDITION:
                message = "Wrong Precondition";
                break;
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                message = "Invalid main- or subfile usage";
                break;
            // Codes without their own text, GENERAL_ERROR among them, map to General Error.
            default:
                message = "General Error";
        }

        return message;
    }

    public ResultCode getErrorCode()
    {
        return code;
    }

    public String getDescription()
    {
        return describeError(code);
    }

    public String getInfo()
    {
        return message;
    }
}
