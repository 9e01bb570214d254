package com.telmerex.mobile.sdk.file;

import com.telmerex.mobile.sdk.util.Base64Codec;
import com.telmerex.mobile.sdk.util.Base64Exception;
import com.telmerex.mobile.sdk.control.CommandExecutor;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.session.JsonResponse;
import com.telmerex.mobile.sdk.session.OperationException;
import com.telmerex.mobile.sdk.session.ResultCode;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

import org.json.JSONException;
import org.json.JSONObject;

public class FileWriteHandler extends FileCommandBase {
    /**
     * Handles an LC_WRITE request: decodes the parameters, waits for read-write access, checks the
     * write range and the optional precondition, then writes. Every failure is returned as an
     * LC_WRITE error response and never thrown to the caller.
     */
    public static JSONObject writeFile(JSONObject param, FileAccessor accessor, InterfaceRegistry ifReg, ConnectionContext conCtx) {
        try {
            byte[] data, precondition;
            long dataOffset, dataLength, fileSize;
            FileHandle handle;
            try {
                FileName fileName = FileName.fromJson(param.getJSONObject("fileName"));
                data = Base64Codec.decode(param.getString("data"));
                // precondition is optional and may be sent empty
                precondition = Base64Codec.decode(param.optString("precondition"));
                dataLength = data.length;
                dataOffset = param.getLong("dataOffset");

                // The file name and read-write mode must be set on the context before waiting,
                // because the wait is for this context. The wait is given a timeout of 0.0.
                conCtx.replaceSessionFiles(fileName);
                conCtx.setKeyType(CommandExecutor.KeyType.eLC_KeyType_RW);
                if (!ifReg.waitForContext(conCtx, 0.0)) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessable");
                }

                // The file is opened and checked once read-write access is held, so another
                // client's write cannot change it between the checks and this write.
                handle = openFile(fileName, accessor);
                fileSize = handle.getSize();
                // The range is checked against the current file size before the precondition check.
                checkDataRange(dataLength, dataOffset, fileSize);

                // A missing or empty precondition skips the comparison entirely, so the write is
                // unconditional.
                if ((precondition != null) && (precondition.length > 0)) { //verify precondition if neccessary
                    if (!accessor.checkPrecondition(handle.getPrecondition(), precondition)) {
                        // The stored precondition goes back with the error, so the caller can
                        // retry with the current value.
                        throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, handle.getPrecondition());
                    }
                }
            } catch (JSONException | Base64Exception e) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
            try {
                // Any exception from the write, whatever its type, is reported as FILE_SAVE_ERROR.
                accessor.write(handle, dataOffset, data);
            } catch (Exception e) {
                throw new OperationException(ResultCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
            }

            try {
                JSONObject result = JsonResponse.buildSuccess("LC_WRITE");
                // The precondition is read after the write, so the response carries the value that
                // follows this write.
                result.put("precondition", Base64Codec.encode(handle.getPrecondition()));
                return (result);
            } catch (JSONException | Base64Exception e) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }

        } catch (Exception fault) {
            return (JsonResponse.buildError("LC_WRITE", fault));
        }
    }
}
