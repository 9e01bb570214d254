/*
 * Shared static helpers for the file commands: a range check on data offsets and lengths in units
 * of 16, a parser that turns the request's fileList into a map keyed by file name, and an opener
 * that reports a file absent from storage as FILE_NOT_FOUND. Each reports bad input as an
 * OperationException with a result code.
 */
package com.telmerex.mobile.sdk.file;

import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.session.OperationException;
import com.telmerex.mobile.sdk.session.ResultCode;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;
import com.telmerex.mobile.sdk.storage.FileNotStoredException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCommandBase {

    /**
     * Accepts a range only if offset is at least 0, length at least 16, both are multiples of 16,
     * and the range ends within filesize. For filesize 64: offset 48 with length 16 passes since
     * 48 is not above 64 - 16, offset 64 with length 16 fails, and length 0 fails the minimum.
     */
    static void checkDataRange(long length, long offset, long filesize) throws OperationException {

        if (offset < 0L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset out of range");
        }

        if (length < 16L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength out of range");
        }

        if (offset % 16L != 0L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset is not page aligned");
        }

        if (length % 16L != 0L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }

        // Compared without the sum, which a write's long offset could overflow.
        if (offset > filesize - length) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataOffset + dataLength out of file range");
        }

    }

    /**
     * Keys rely on FileName equality, so a repeated name fails. Each entry is kept whole so
     * callers can read fields such as precondition, dataLength and dataOffset. Returns a non-empty
     * map or throws, and iteration order does not follow the request.
     */
    static HashMap<FileName, JSONObject> parseFileList(JSONObject request) throws OperationException {

        HashMap<FileName, JSONObject> map = new HashMap<>();

        try {

            JSONArray fileList = request.getJSONArray("fileList");

            int count = fileList.length();

            if (count == 0) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "file list must not be empty");
            }

            for (int i = 0; i < count; i++) {
                JSONObject entry = fileList.getJSONObject(i);

                FileName fileName = FileName.fromJson(entry.getJSONObject("fileName"));

                if (map.containsKey(fileName)) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, "file is only allowed once in file list");
                }

                map.put(fileName, entry);
            }

        } catch (FileNameException | JSONException ex) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage());
        }

        return map;
    }

    /**
     * OperationException passes through, including the FILE_NOT_FOUND built here; a
     * FileNameException from getName while building it, or any other error, becomes GENERAL_ERROR.
     */
    static FileHandle openFile(FileName fileName, FileAccessor accessor) throws OperationException {
        try {
            try {

                return accessor.open(fileName, false);

            } catch (FileNotStoredException ex) {
                throw new OperationException(ResultCode.FILE_NOT_FOUND, fileName.getName());
            }
        } catch (OperationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
        }
    }
}
