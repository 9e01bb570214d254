/*
 * Handles a deploy request that writes a main file and its subfiles. loadFileList turns each
 * fileList entry into a FileHandle built by the accessor, sets the main file apart from the
 * subfiles and records the names in request order. deploy then claims a read-write context,
 * compares each handle with any stored copy through checkPrecondition, and calls saveFiles, which
 * writes everything in one transaction and is retried while it reports concurrent access. The
 * success response lists each deployed file with its precondition, and the accessor is closed on
 * every path.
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
import com.telmerex.mobile.sdk.util.Base64Codec;
import com.telmerex.mobile.sdk.util.Base64Exception;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeployCommand extends FileCommandBase {

    // state of the request being deployed, filled by loadFileList, one instance per deploy call
    private FileName mainFileName = null;
    /**
     * mainFile stays null when the request does not list the main file itself; deploy uses that to
     * decide whether the main file is written.
     */
    private FileHandle mainFile = null;
    private LinkedList<FileHandle> subFiles = null;
    private LinkedList<FileName> fileNames = null;

    /**
     * The OperationException for a Base64 failure is caught by the outer handler and rewrapped, so
     * every failure here leaves as GENERAL_ERROR with the original message.
     */
    private static JSONObject describeFile(FileHandle handle) throws OperationException {
        JSONObject object = new JSONObject();
        try {
            object.put("fileName", FileName.toJson(handle.getFileName()));

            try {
                object.put("precondition", Base64Codec.encode(handle.getPrecondition()));
            } catch (Base64Exception ex) {
                throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
            }

        } catch (Exception ex) {
            throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
        }

        return object;
    }

    /**
     * handle is the copy from the request and check the stored copy, or null when none is stored.
     * The request's data length must be a multiple of 16: 48 passes, 40 fails. A file with no
     * precondition passes even if new; one with a precondition needs a stored copy whose
     * precondition matches, with the stored value passed to matchesPrecondition first, as in
     * DeleteCommand.
     */
    private static void checkPrecondition(FileHandle handle, FileHandle check, FileAccessor accessor) throws OperationException {

        if (handle.getDataLength() % 16L != 0L) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }

        if (handle.hasPrecondition()) {
            byte[] precondition = handle.getPrecondition();

            if (check == null) {
                throw new OperationException(ResultCode.FILE_NOT_FOUND, "file not deployed, precondition can not be checked");
            } else {

                if (!accessor.matchesPrecondition(check.getPrecondition(), precondition)) {
                    throw new OperationException(ResultCode.FILE_WRONG_PRECONDITION, check.getPrecondition());
                }

            }
        }
    }

    /**
     * Each entry is built by accessor.createFile against the main file name. An entry with that
     * name becomes mainFile and a second one fails; the rest go to the subfile list, where a
     * repeated handle fails. fileNames keeps every entry's name in request order and holds the
     * main file name only if the main file was listed.
     */
    private void loadFileList(JSONObject request, FileAccessor accessor) throws OperationException {

        try {

            mainFileName = FileName.fromJson(request.getJSONObject("mainFileName"));

            JSONArray array = request.getJSONArray("fileList");
            int count = array.length();

            if (count == 0) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "subfile list must not be empty");
            }

            LinkedList<FileHandle> l_subfiles = new LinkedList<>();
            LinkedList<FileName> l_filenames = new LinkedList<>();

            for (int i = 0; i < count; i++) {
                JSONObject entry = array.getJSONObject(i);

                FileHandle handle;

                try {
                    handle = accessor.createFile(entry, mainFileName);
                } catch (FileAccessException ex) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage());
                }

                if (l_subfiles.contains(handle)) {
                    throw new OperationException(ResultCode.INVALID_PARAMETER, "subfile is only allowed once in file list");
                }

                FileName filename = handle.getFileName();

                if (handle.getFileName().equals(mainFileName)) {
                    if (mainFile != null) {
                        throw new OperationException(ResultCode.GENERAL_ERROR, "mainfile object not valid");
                    }
                    mainFile = handle;
                } else {
                    l_subfiles.add(handle);
                }

                l_filenames.add(filename);

            }

            // The lists are set only after every entry passed, so after an exception subFiles and
            // fileNames stay null, though mainFile may already be set.
            subFiles = l_subfiles;
            fileNames = l_filenames;

        } catch (JSONException | FileNameException ex) {
            throw new OperationException(ResultCode.INVALID_PARAMETER, ex.getLocalizedMessage());
        }

    }

    /**
     * Inside the registry block and one transaction, writes the main file only when it was sent,
     * then each subfile, marks the main file name and then each subfile ready, and commits. The
     * main file name is marked ready even when only subfiles were written. checkNotBusy runs
     * before blocking, before each save, after each mark and before commit.
     */
    private static void saveFiles(boolean mainFileSent, FileName l_local_file_main_object, FileHandle file_main_object, LinkedList<FileHandle> file_sub_objects, FileAccessor accessor, InterfaceRegistry registry) throws ConcurrentAccessException, OperationException {

        try {

            registry.checkNotBusy();

            registry.setBlocked(true);

            accessor.beginTransaction();

            if (mainFileSent) {
                registry.checkNotBusy();
                accessor.saveFile(file_main_object);
            }

            for (FileHandle file_sub_object : file_sub_objects) {
                registry.checkNotBusy();
                accessor.saveFile(file_sub_object);
            }

            registry.markContextReady(l_local_file_main_object);

            for (FileHandle file_sub_object : file_sub_objects) {

                registry.markContextReady(file_sub_object.getFileName());

                registry.checkNotBusy();

            }

            registry.checkNotBusy();

            accessor.commit();

            registry.setBlocked(false);

        } catch (Exception ex) {

            try {
                accessor.rollback();
            } catch (FileAccessException itt_is_already_failsafe) {
            }

            registry.setBlocked(false);

            if (ex instanceof ConcurrentAccessException) {
                throw new ConcurrentAccessException(ex);
            }

            throw new OperationException(ResultCode.FILE_SAVE_ERROR, ex.getLocalizedMessage());
        }

    }

    /**
     * All checks run before saveFiles and outside its transaction, so a request they reject never
     * reaches saveFiles.
     */
    public static JSONObject deploy(JSONObject request, FileAccessor accessor, InterfaceRegistry registry, ConnectionContext context) {

        try {
            boolean mainFileSent = false;

            // A new instance per call, so concurrent deploys do not share the request's state.
            DeployCommand call = new DeployCommand();

            JSONArray ret = new JSONArray();

            call.loadFileList(request, accessor);

            if (call.subFiles == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "subfile list not valid");
            }

            if (call.fileNames == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "filename list not valid");
            }

            // The session covers fileNames, so it includes the main file only when the request
            // listed it.
            context.setSessionFiles(call.fileNames);

            context.setKeyType(KeyType.eLC_KeyType_RW);

            if (!registry.waitForContext(context, 0.0)) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "File not accessible");
            }

            FileHandle check_main_file_object = null;

            // When the main file is not listed it must already be stored and be a main file; its
            // FILE_NOT_FOUND is not caught here and fails the request.
            if (call.mainFile == null) {

                if (call.mainFileName == null) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, "mainfilename not valid");
                }

                check_main_file_object = openFile(call.mainFileName, accessor);

                if (!check_main_file_object.isMainFile()) {
                    throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, check_main_file_object.getFileName().getName());
                }

                mainFileSent = false;

            } else {

                // When the main file is listed its stored copy may be missing: FILE_NOT_FOUND is
                // swallowed and check_main_file_object stays null. A stored copy that is not a
                // main file raises a different code and is rethrown by the catch below.
                try {
                    check_main_file_object = openFile(call.mainFileName, accessor);

                    if (!check_main_file_object.isMainFile()) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, check_main_file_object.getFileName().getName());
                    }

                } catch (OperationException ex) {

                    if (ex.getErrorCode() != ResultCode.FILE_NOT_FOUND) {
                        throw ex;
                    }

                } catch (Exception ex) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
                }

                checkPrecondition(call.mainFile, check_main_file_object, accessor);

                mainFileSent = true;

            }

            // Each subfile's stored copy, if any, must be a subfile of this main file; a missing
            // copy is allowed as a new subfile, and checkPrecondition decides whether its
            // precondition permits that.
            for (FileHandle file_sub_object : call.subFiles) {

                FileHandle check_file_object = null;

                try {

                    check_file_object = openFile(file_sub_object.getFileName(), accessor);

                    if (check_file_object.isMainFile()) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, check_file_object.getFileName().getName());
                    }

                    if (!call.mainFileName.equals(check_file_object.getMainFileName())) {
                        throw new OperationException(ResultCode.INVALID_MAIN_OR_SUBFILE_USAGE, check_file_object.getFileName().getName());
                    }

                } catch (OperationException ex) {

                    if (ex.getErrorCode() != ResultCode.FILE_NOT_FOUND) {
                        throw ex;
                    }

                } catch (Exception ex) {
                    throw new OperationException(ResultCode.GENERAL_ERROR, ex.getLocalizedMessage());
                }

                checkPrecondition(file_sub_object, check_file_object, accessor);

            }

            // Loops without a limit, sleeping 5 s between attempts, while saveFiles reports
            // concurrent access and the thread is not interrupted.
            while (true) { // retry while another thread accesses the files

                try {
                    saveFiles(
                            mainFileSent,
                            call.mainFileName,
                            call.mainFile,
                            call.subFiles,
                            accessor,
                            registry);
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

            // Entries list the main file first, only if it was sent, then the subfiles in request
            // order, each with the precondition its handle holds after saving.
            JSONObject response = JsonResponse.buildSuccess("LC_DEPLOY_2");

            if (call.mainFile != null) {
                ret.put(describeFile(call.mainFile));
            }
            for (FileHandle file_sub_object : call.subFiles) {
                ret.put(describeFile(file_sub_object));
            }

            response.put("fileList", ret);

            return response;

        } catch (Exception ex) {
            return JsonResponse.buildError("LC_DEPLOY_2", ex);
        } finally {
            accessor.close();
        }

    }

}
