/*
 * Builds JSON replies shaped as operation plus a status object of code, description and optional
 * info. Both public builders go through buildStatus: success uses SUCCESS with an empty
 * description and no info, while an error takes its fields from an OperationException or falls
 * back to GENERAL_ERROR with the exception's message as info. buildSuccess turns JSON failures
 * into OperationException, whereas buildError swallows every failure and can return an empty
 * object.
 */
package com.telmerex.mobile.sdk.session;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse
{
    public static JSONObject buildSuccess(String method) throws OperationException
    {
        JSONObject response = new JSONObject();
        // Empty info makes buildStatus leave the info key out.
        JSONObject status = buildStatus(ResultCode.SUCCESS, "", "");
        try
        {
            response.
                    put("operation", method).
                    put("status", status);
        }
        catch (JSONException ex)
        {
            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
        }
        return response;
    }

    public static JSONObject buildError(String method, Exception inputError)
    {
        JSONObject response = new JSONObject();
        ResultCode code = ResultCode.GENERAL_ERROR;
        String description = "";
        String info = "";

        if (inputError instanceof OperationException)
        {
            // An OperationException's description comes from describeError of its code, so it is
            // always one of the fixed texts.
            code = ((OperationException) inputError).getErrorCode();
            description = ((OperationException) inputError).getDescription();
            info = ((OperationException) inputError).getInfo();
        }
        else
        {
            // Any other exception is described as General Error, with its localized message,
            // possibly null, as info.
            description = OperationException.describeError(code);
            info = inputError.getLocalizedMessage();
        }

        // Any exception thrown while truncating or building the status is swallowed; since status
        // is built before either key is put, a failure there leaves the response empty.
        try
        {
            // ensure OperationException description and info have maximum length of 4000 characters
            if (description != null )
            {
                // For example, a 4500-character string keeps its first 4000 characters, and
                // shorter strings are copied unchanged.
                if (description.length() > 4000)
                {
                    description = String.copyValueOf(description.toCharArray(), 0, 4000);
                }
                else
                {
                    description = String.copyValueOf(description.toCharArray(), 0, description.length());
                }
            }
            if (info != null)
            {
                if (info.length() > 4000)
                {
                    info = String.copyValueOf(info.toCharArray(), 0, 4000);
                }
                else
                {
                    info = String.copyValueOf(info.toCharArray(), 0, info.length());
                }
            }
            JSONObject status = buildStatus(code, description, info);
            response.
                    put("operation", method).
                    put("status", status);
        }
        catch (Exception ignore)
        {
        }

        return response;
    }


    private static JSONObject buildStatus(ResultCode code, String description, String inputInfo) throws OperationException
    {
        JSONObject status = new JSONObject();
        String info = "";
        try
        {
            status.put("code", code.getCode());
            status.put("description", description);
            // Description is always put, but info is added only when it is non-null and non-empty.
            if (inputInfo != null && inputInfo.length() > 0)
            {
                info = inputInfo;
                status.put("info", info);
            }
        }
        catch (JSONException e)
        {
            throw new OperationException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return status;
    }

}
