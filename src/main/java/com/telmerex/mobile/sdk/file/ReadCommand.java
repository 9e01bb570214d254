/*
 * Handles a read request: it parses the main file name and file list, claims a read-only context
 * for the listed files and, for each file, opens the stored copy, checks the requested slice
 * against its data length and returns its metadata, key hashes, the slice and its precondition.
 * Unlike delete and deploy it runs no transaction and does not block the registry. A failure on
 * any file fails the whole request, and responses are tagged LC_READ_2.
 */
package com.telmerex.mobile.sdk.file;

import com.telmerex.mobile.sdk.control.CommandExecutor.KeyType;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.JsonResponse;
import com.telmerex.mobile.sdk.session.OperationException;
import com.telmerex.mobile.sdk.session.ResultCode;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;
import com.telmerex.mobile.sdk.util.Base64Codec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadCommand extends FileCommandBase {

    /**
     * Requires the stored file's recorded main file name to equal the request's main file name, so
     * reading the main file itself needs it to record its own name. Binary values, including the
     * data read for offset and length, are Base64-encoded; the range must be checked beforehand.
     * OperationException passes through and anything else becomes GENERAL_ERROR.
     */
    private static JSONObject describeFile(FileHandle handle, FileName filename, long offset, long length) throws OperationException {
        JSONObject object = new JSONObject();
        try {
            FileName storedMainFileName = handle.getMainFileName();

            if (!storedMainFileName.equals(filename)) {
                throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, handle.getFileName().getName());
            }

            RfInterfaces fileRfInterfaces = handle.getRfInterfaces();

            object.put("fileName", FileName.toJson(handle.getFileName()));
            object.put("fileType", handle.getFileType());
            object.put("fileSize", handle.getFileSize());

            object.put("rfInterfaces", RfInterfaces.toJson(fileRfInterfaces));

            object.put("keyDeriveInfo", Base64Codec.encode(handle.getKeyDeriveInfo()));

            object.put("keyK2EHash", Base64Codec.encode(handle.getK2EHash()));
            object.put("keyK2ROHash", Base64Codec.encode(handle.getK2ROHash()));
            object.put("keyK2RWHash", Base64Codec.encode(handle.getK2RWHash()));
            object.put("keyK2WOHash", Base64Codec.encode(handle.getK2WOHash()));

            object.put("data", Base64Codec.encode(handle.readData(offset, length)));

            object.put("precondition", Base64Codec.encode(handle.getPrecondition()));

        } catch (OperationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
        }

        return object;
    }

    public static JSONObject read(JSONObject request, FileAccessor accessor, InterfaceRegistry registry, ConnectionContext context) {

        JSONArray ret = new JSONArray();

        try {

            FileName main_filename = null;
            try {
                main_filename = FileName.fromJson(request.getJSONObject("mainFileName"));
            } catch (JSONException ex) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage());
            }

            HashMap<FileName, JSONObject> file_objects = parseFileList(request);

            if (file_objects == null) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "no file list");
            }

            if (file_objects.size() < 1) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "empty fileList");
            }

            // The session lists every requested file, and the read-only key type is chosen because
            // this command only reads.
            context.setSessionFiles(new LinkedList<FileName>(file_objects.keySet()));

            context.setKeyType(KeyType.eLC_KeyType_RO);

            if (!registry.waitForContext(context, 0.0)) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
            }

            // Files are described in HashMap order, not request order, so callers match results by
            // fileName.
            Set<Map.Entry<FileName, JSONObject>> set = file_objects.entrySet();

            for (Map.Entry<FileName, JSONObject> entry : set) {
                FileName filename = entry.getKey();

                JSONObject sub = entry.getValue();

                // Both values are read with getInt and widened to long; a missing key raises
                // JSONException, answered below as INVALID_PARAMETER.
                long dataLength = sub.getInt("dataLength");

                long dataOffset = sub.getInt("dataOffset");

                FileHandle file_handle_object = openFile(filename, accessor);

                // The range is checked against the stored data length before any data is read.
                checkDataRange(dataLength, dataOffset, file_handle_object.getDataLength());

                ret.put(describeFile(file_handle_object, main_filename, dataOffset, dataLength));
            }

            JSONObject response = JsonResponse.buildSuccess("LC_READ_2");

            response.put("fileList", ret);

            return response;

        } catch (JSONException ex) {
            return JsonResponse.buildError("LC_READ_2", new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage()));
        } catch (Exception ex) {
            return JsonResponse.buildError("LC_READ_2", ex);
        }

    }

}
