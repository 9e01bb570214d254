/*
 * Handles a delete request: it reads the main file name and the file list, claims a read-write
 * context for the listed files, confirms the main file is stored as a main file, and then deletes
 * every listed file inside one accessor transaction. checkFile vets and deletes a single file,
 * deleteFiles runs the loop inside the registry block and the transaction, and delete retries
 * deleteFiles while it reports concurrent access. Each outcome becomes a JSON response tagged
 * LC_DELETE_2, and the accessor is closed on every path.
 */
package com.telmerex.mobile.sdk.file;

import com.telmerex.mobile.sdk.control.CommandExecutor.KeyType;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.JsonResponse;
import com.telmerex.mobile.sdk.session.OperationException;
import com.telmerex.mobile.sdk.session.ResultCode;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.ConcurrentAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;
import com.telmerex.mobile.sdk.storage.FileNotStoredException;
import com.telmerex.mobile.sdk.util.Base64Codec;
import com.telmerex.mobile.sdk.util.Base64Exception;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommand extends FileCommandBase {

    /**
     * Opens the stored file and requires its recorded main file name to equal mainFileName, so a
     * main file listed in the request must record its own name. When the request gave a
     * precondition, the stored precondition must match before the delete runs; a null precondition
     * skips that test. OperationException passes through unchanged and any other failure becomes
     * GENERAL_ERROR.
     */
    private static void checkFile(FileName fileName, FileName mainFileName, FileAccessor accessor, byte[] precondition) throws OperationException {

        try {

            FileHandle handle = openFile(fileName, accessor);

            FileName storedMainFileName = handle.getMainFileName();

            if (!storedMainFileName.equals(mainFileName)) {
                throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, handle.getFileName().getName());
            }

            if (precondition != null) {
                byte[] prc = handle.getPrecondition();
                if (!accessor.matchesPrecondition(prc, precondition)) {
                    throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, handle.getPrecondition());
                }
            }

            accessor.deleteFile(fileName);

        } catch (FileNotStoredException ex) {
            // getName can fail with FileNameException, so building the FILE_NOT_FOUND error is
            // wrapped and that failure is reported as GENERAL_ERROR.
            try {
                throw new OperationException(ResultCode.FILE_NOT_FOUND, fileName.getName());
            } catch (FileNameException nameEx) {
                throw new OperationException(ResultCode.GENERAL_ERROR, nameEx.getLocalizedMessage());
            }
        } catch (OperationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
        }

    }

    /**
     * Entries are processed in HashMap order, not request order, and prepareCommit and commit run
     * only after every entry has passed checkFile. Only the entry equal to the main file name is
     * also removed from the registry.
     */
    private static void deleteFiles(FileName file_main_object, HashMap<FileName, JSONObject> file_objects, FileAccessor accessor, InterfaceRegistry registry) throws FileAccessException, OperationException {

        try {

            registry.setBlocked(true);

            accessor.beginTransaction();

            Set<Map.Entry<FileName, JSONObject>> set = file_objects.entrySet();

            for (Map.Entry<FileName, JSONObject> entry : set) {
                FileName filename = entry.getKey();

                JSONObject sub = entry.getValue();

                registry.checkNotBusy();

                byte[] precondition = null;

                // A precondition is optional and must be a Base64 string. A bad encoding gives
                // INVALID_PARAMETER, while a non-string value and the null check's own
                // OperationException land in the generic catch and become GENERAL_ERROR with the
                // same message.
                if (sub.has("precondition")) {

                    try {

                        String l_precondition_string = sub.getString("precondition");

                        if ( l_precondition_string == null ) {
                            throw new OperationException(ResultCode.GENERAL_ERROR, "invalid precondition object");
                        }

                        precondition = Base64Codec.decode(l_precondition_string);
                    } catch (Base64Exception ex) {
                        throw new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage());
                    } catch (Exception ex) {
                        throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
                    }

                }

                checkFile(filename, file_main_object, accessor, precondition);

                if (filename.equals(file_main_object)) {
                    registry.removeFile(filename);
                }
            }

            accessor.prepareCommit();

            accessor.commit();

            registry.setBlocked(false);

        } catch (Exception ex) {

            try {
                accessor.rollback();
            } catch (FileAccessException itt_is_already_failsafe) {
            }

            registry.setBlocked(false);

            // ConcurrentAccessException is rethrown as is so delete's loop can sleep and retry;
            // OperationException keeps its result code; anything else becomes GENERAL_ERROR.
            if (ex instanceof ConcurrentAccessException) {
                throw ex;
            }

            if (ex instanceof OperationException) {
                throw ex;
            }

            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());

        }
    }

    /**
     * Input is validated before any registry or storage work: a missing mainFileName gives
     * INVALID_PARAMETER, and parseFileList rejects a missing, empty or duplicate list.
     */
    public static JSONObject delete(JSONObject request, FileAccessor accessor, InterfaceRegistry registry, ConnectionContext context) {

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

            // The session covers only the listed files; if waitForContext returns false the
            // request fails before any file is opened.
            context.setSessionFiles(new LinkedList<FileName>(file_objects.keySet()));

            context.setKeyType(KeyType.eLC_KeyType_RW);

            if (!registry.waitForContext(context, 0.0)) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
            }

            // The main file must be stored and be a main file even when fileList does not name it;
            // in that case it is checked but not deleted.
            FileHandle handle = openFile(main_filename, accessor);

            if (!handle.isMainFile()) {
                throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, handle.getFileName().getName());
            }

            // Loops without a limit, sleeping 5 s between attempts, for as long as deleteFiles
            // reports concurrent access and the thread is not interrupted.
            while (true) { // retry while another thread accesses the files

                try {
                    deleteFiles(main_filename, file_objects, accessor, registry);
                    break;
                } catch (ConcurrentAccessException concurrent_access) {

                    try {

                        Thread.sleep(5000);
                    } catch (InterruptedException ex1) {
                        // an interrupt cancels the retries and is kept for the caller
                        Thread.currentThread().interrupt();
                        throw new OperationException(ResultCode.GENERAL_ERROR, ex1.getLocalizedMessage());
                    }

                }

            }

            return JsonResponse.buildSuccess("LC_DELETE_2");

        } catch (Exception ex) {
            return JsonResponse.buildError("LC_DELETE_2", ex);
        } finally {
            accessor.close();
        }

    }
}
