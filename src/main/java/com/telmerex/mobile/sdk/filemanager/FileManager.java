package com.telmerex.mobile.sdk.filemanager;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.file2.FileDefinitionIdentifier;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.PluginType;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.file2.SdkFileException;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.model.NeonFileConverter;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileManager
 *
 * keeps the local file records and synchronizes them with the SDK controller
 */
public class FileManager {

    /**
     * SDK controller instance
     */
    private SdkController controller;

    /**
     * file records
     */
    private ArrayList<SdkFile> files;

    /**
     * synchronization lock
     */
    private final Object lock;

    /**
     * constructor
     *
     * @param controller SDK controller
     */
    public FileManager(SdkController controller) {
        // The list starts empty; callers see no files until loadFiles or addFile fills it.
        this.controller = controller;
        this.files = new ArrayList<SdkFile>();
        this.lock = new Object();
    }

    /**
     * clear file records
     */
    private void clearFiles() {
        synchronized (lock) {
            this.files.clear();
        }
    }

    /**
     * passes every file reporting a modification to the SDK controller,
     * failures of the SDK controller are ignored
     *
     * @throws FileManagerException declared for callers, not thrown here
     */
    private void applyChanges() throws FileManagerException {
        // Iterates without taking the lock, so callers must already hold it, as setDefault,
        // activateFile and setFileActive do.
        for (SdkFile record : this.files) {
            // consumeModified is called once per record; a record whose controller call fails is
            // skipped and not retried on a later pass unless it is marked modified again.
            if (record.consumeModified()) {
                try {
                    this.controller.applyFileStateInPlugin(record);
                }
                catch (DetailedSdkException lockError) {
                    // A failure for one record does not stop the loop; the remaining modified
                    // records are still passed on.
                    continue;
                }
            }
        }
    }

    /**
     * reset manager
     */
    public void reset() {
        clearFiles();
    }

    /**
     * retrieves the file descriptions loaded by the manager
     *
     * @return copy of the list of files
     * @throws FileManagerException declared for callers, not thrown here
     */
    public List<SdkFile> getFiles() throws FileManagerException {
        synchronized (lock) {
            return new ArrayList<SdkFile>(this.files);
        }
    }

    /**
     * retrieves the valid files that are not flagged as missing SE data
     *
     * @return list of matching files
     */
    public List<SdkFile> getPendingFiles() throws FileManagerException {
        synchronized (lock) {
            // Sized to the full list as an upper bound; the result holds only files that are valid
            // and not flagged as missing SE data.
            ArrayList<SdkFile> pendingFiles = new ArrayList<SdkFile>(files.size());
            for (SdkFile file : files) {
                if (file.isFileValid() && !file.isMissingSeData()) {
                    pendingFiles.add(file);
                }
            }
            return pendingFiles;
        }
    }

    /**
     * flags the matching local file as missing SE data and releases it to the SDK controller
     *
     * @param localFile local file description
     * @throws FileManagerException if the specified file can not be marked
     */
    public void markMissingSeData(SdkFile localFile) throws FileManagerException {
        try {
            // Works on the stored record found by equality, not on the caller's instance, so the
            // flag lands on the tracked entry.
            SdkFile file = this.findFile(localFile);

            file.setMissingSeData(true);

            // The flag is set before the release, so the controller sees the file already marked
            // as missing SE data.
            this.controller.storeSdkFile(file);
        }
        catch (DetailedSdkException e) {
            throw new FileManagerException(e.getError());
        }
    }

    /**
     * clears the default flags of the specified file
     *
     * @param file file whose default flags are cleared
     * @throws FileManagerException declared for callers
     */
    public void clearDefaults(SdkFile file) throws FileManagerException {
        file.clearDefaults();
    }

    /**
     * loads the file records from the SDK controller
     *
     * @throws FileManagerException when loading the file list fails
     */
    public void loadFiles() throws FileManagerException {
        try {
            // Replaces the whole list with the controller's list rather than merging; previous
            // records and their flags are dropped.
            synchronized (lock) {
                this.files = this.controller.loadStoredFiles();
            }
        }
        catch (DetailedSdkException e) {
            throw new FileManagerException(e.getError());
        }
    }

    /**
     * validates the state of the file can be either deployed, deployed in progress or remove requested
     *
     * @param file source file
     * @throws FileManagerException if verification fails
     */
    private void validateState(SdkFile file) throws FileManagerException {
        // Accepts deployed, deploy_in_progress and request_remove; every other state throws
        // WRONG_FILE_STATE.
        if (file.getFileStatus() == FileState.deployed) {
            return;
        }
        else if (file.getFileStatus() == FileState.deploy_in_progress) {
            return;
        }
        else if (file.getFileStatus() == FileState.request_remove) {
            return;
        }
        else {
            OperationResult error = ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "Wrong state " + file.getFileStatus());
            throw new FileManagerException(error);
        }
    }

    /**
     * marks the specified file as activated, applies the changes and
     * refreshes the file's interfaces when LC project addressing mode is active
     *
     * @param localFile file to activate
     * @throws FileManagerException if the file can not be activated
     */
    public void activateFile(SdkFile localFile) throws FileManagerException {
        try {
            // The state check runs on the caller's instance before lookup, so a stale state on
            // that instance decides the outcome.
            this.checkDeployable(localFile);
            SdkFile file;
            synchronized (lock) {
                file = this.findFile(localFile);

                file.setActivated(true);
                // Changes are applied before the refresh, so the controller sees the activated flag
                // first.
                this.applyChanges();
            }

            // When LC project addressing mode is off, the activated flag is still set and applied but
            // the interfaces are not refreshed.
            if (this.controller.isLcProjectAddressingMode()) {
                this.controller.refreshFileInterfaces(file);
            }
        }
        catch (DetailedSdkException e) {
            throw new FileManagerException(e.getError());
        }
    }

    /**
     * retrieves files from the controller converted to neon file records
     *
     * @return list of neon file records
     * @throws FileManagerException if the SDK controller fails
     */
    public List<NeonFile> getNeonFiles() throws FileManagerException {
        synchronized (lock) {
            try {
                // Reads from the controller, not from the local list, so the result reflects the
                // controller's state.
                List<SdkFile> fileRecords = this.controller.getAllFiles();
                List<NeonFile> neonRecords = new ArrayList<NeonFile>(fileRecords.size());

                for (SdkFile record : fileRecords) {
                    neonRecords.add(NeonFileConverter.toNeonFile(record));
                }

                return neonRecords;
            }
            catch (DetailedSdkException e) {
                throw new FileManagerException(e.getError());
            }
        }
    }

    /**
     * checks if the specified information is deployable (deployed or remove requested)
     *
     * @param file file to be checked
     * @throws FileManagerException if the state is neither deployed nor remove requested
     */
    private void checkDeployable(SdkFile file) throws FileManagerException {
        // Stricter than validateState: deploy_in_progress is rejected here.
        if (file.getFileStatus() == FileState.deployed) {
            return;
        }
        else if (file.getFileStatus() == FileState.request_remove) {
            return;
        }
        else {
            OperationResult error = ErrorFactory.create(ResultCode.WRONG_FILE_STATE, "Wrong state " + file.getFileStatus());
            throw new FileManagerException(error);
        }
    }

    /**
     * retrieves SdkFile entities as FileInfo structures
     *
     * @return list of file infos
     * @throws FileManagerException if a conversion fails
     */
    public List<FileInfo> getFileInfos() throws FileManagerException {
        synchronized (lock) {
            ArrayList<FileInfo> fileRecords = new ArrayList<FileInfo>(this.files.size());

            try {
                for (SdkFile fileRecord : files) {
                    // The first record that fails conversion aborts the whole call; no partial
                    // list is returned.
                    fileRecords.add(SdkFile.toRecord(fileRecord));
                }
            }
            catch (SdkFileException e) {
                throw new FileManagerException(e.getError());
            }

            return fileRecords;
        }
    }

    /**
     * finds the local file description matching the specified file
     *
     * @param file file description
     * @return local file description
     * @throws  FileManagerException if the specified file is not found
     */
    private SdkFile findFile(SdkFile file) throws FileManagerException {
        try {
            synchronized (lock) {
                // indexOf uses SdkFile.equals, so any instance equal to a stored record resolves to
                // the stored one.
                int index = this.files.indexOf(file);

                if (index == -1) {
                    OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File not found " + file);
                    throw new FileManagerException(error);
                }

                return this.files.get(index);
            }
        }
        catch (IndexOutOfBoundsException e) {
            OperationResult error = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e);
            throw new FileManagerException(error);
        }
    }

    /**
     * clears the activated flag of a file, applies the changes and
     * refreshes the file's interfaces when LC project addressing mode is active
     *
     * @param file file to be set
     * @param value when false, the file state is validated first
     * @throws FileManagerException if the operation will fail
     */
    public void setFileActive(SdkFile file, boolean value) throws FileManagerException {
        try {
            // The state is validated only when value is false; with true the file is found and
            // updated without a state check.
            if (!value) {
                this.validateState(file);
            }

            SdkFile localFile;
            synchronized (lock) {
                localFile = this.findFile(file);
                localFile.setActivated(false);
                this.applyChanges();
            }

            if (this.controller.isLcProjectAddressingMode()) {
                this.controller.refreshFileInterfaces(localFile);
            }
        }
        catch (DetailedSdkException e) {
            throw new FileManagerException(e.getError());
        }
    }

    /**
     * sets a file as a default or revoke the default state off the file
     *
     * @param file file to be updated
     * @param mode default type
     * @param enable enables or disables the file as default
     * @throws FileManagerException if the info can not be updated
     */
    public void setDefault(SdkFile file, DefaultMode mode, boolean enable) throws FileManagerException {
        synchronized (lock) {
            // Throws before any record changes when the state is neither deployed nor
            // request_remove.
            this.checkDeployable(file);

            if (enable) {
                switch (mode) {
                    case GLOBAL_DEFAULT:
                        // GLOBAL_DEFAULT sets the update flag on the matching record and clears it
                        // on all others, so at most one record keeps it.
                        for (SdkFile record : this.files) {
                            if (record.equals(file)) {
                                record.setGlobalDefault(true);
                            }
                            else {
                                if (record.isGlobalDefault()) {
                                    record.setGlobalDefault(false);
                                }
                            }
                        }
                        break;

                    case PROJECT_DEFAULT:
                        // PROJECT_DEFAULT sets the delete flag on the matching record and clears
                        // it only on others with the same project id, giving one default per
                        // project.
                        for (SdkFile record : this.files) {
                            if (record.equals(file)) {
                                record.setProjectDefault(true);
                            }
                            else {
                                // Compared with ==, so this assumes getProjectId returns a
                                // primitive; with a boxed type this would compare references.
                                if (record.getProjectId() == file.getProjectId()) {
                                    record.setProjectDefault(false);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            else {
                // Disabling requires the file to be tracked, while enabling silently does nothing
                // when no record matches.
                SdkFile localFile = this.findFile(file);

                switch (mode) {
                    case GLOBAL_DEFAULT:
                        localFile.setGlobalDefault(false);
                        break;

                    case PROJECT_DEFAULT:
                        localFile.setProjectDefault(false);
                        break;
                    default:
                        break;
                }
            }

            // Runs for every mode, including the no-op default branch.
            this.applyChanges();
        }
    }

    /**
     * checks if the specified file is set as default
     *
     * @param file file to check
     * @param mode defaulttype to check
     * @return true if file is default false otherwise
     */
    public boolean isDefault(SdkFile file, DefaultMode mode) throws FileManagerException {
        // Throws FILE_NOT_FOUND when the file is not tracked instead of returning false.
        SdkFile localFile = findFile(file);

        switch (mode) {
            case GLOBAL_DEFAULT:
                return localFile.isGlobalDefault();

            case PROJECT_DEFAULT:
                return localFile.isProjectDefault();

            default:
                OperationResult error = ErrorFactory.create(ResultCode.WRONG_PARAMETER, "File state mode unknown");
                throw new FileManagerException(error);
        }
    }

    /**
     * adds the file of the update or merges it into the known local file,
     * then passes the resulting state to the SDK controller
     *
     * @param update file update
     * @throws FileManagerException if the update can not be handled
     */
    public void addFile(FileUpdate update) throws FileManagerException {
        synchronized (lock) {
            SdkFile file;

            try {
                file = SdkFile.fromFileUpdate(update);

                // Only PL1 targets are accepted; anything else throws WRONG_PARAMETER without
                // touching the list.
                if (file.getTargetPlugin() != PluginType.PL1) {
                    OperationResult error = ErrorFactory.create(ResultCode.WRONG_PARAMETER, "Invalid Target Plugin " + file.getTargetPlugin());
                    throw new FileManagerException(error);
                }
                else {
                    boolean valid = false;
                    SdkFile localFile;

                    // New files are released to the controller before they enter the list; a
                    // failure there leaves the list unchanged.
                    if (!files.contains(file)) {
                        this.controller.storeSdkFile(file);
                        this.files.add(file);
                        localFile = file;
                    }
                    else {
                        localFile = this.findFile(file);
                        // valid here means the file was already known, so its update is merged
                        // into the stored record.
                        valid = true;
                    }

                    if (valid) {
                        localFile.mergeFrom(file);
                    }
                    else {
                        // New files are always marked changed, so they reach the release and close
                        // steps below unless removed.
                        localFile.setChanged(true);
                    }

                    switch (localFile.getFileStatus()) {
                        case deployed:
                            if (localFile.isMissingSeData()) {
                                localFile.setMissingSeData(false);
                            }
                            break;

                        case remove_in_progress:
                            this.controller.dismissFile(localFile);

                            if (localFile.isActivated()) {
                                this.controller.setFileActiveState(localFile, true);
                            }
                            break;

                        case removed:
                            if (localFile.isActivated()) {
                                this.controller.setFileActiveState(localFile, true);
                            }

                            this.controller.storeRemovedFile(localFile);
                            // Looked up again by the update's instance; equality makes this
                            // resolve to the stored record.
                            int index = this.files.indexOf(file);
                            this.files.remove(index);
                            break;
                        default:
                            break;
                    }

                    // Removed files skip the second release because they have just been
                    // deactivated and dropped from the list.
                    if (localFile.getFileStatus() != FileState.removed && localFile.isChanged()) {
                        this.controller.storeSdkFile(localFile);
                    }

                    // Close still runs for a removed, changed file even though it is no longer in
                    // the list.
                    if (localFile.isChanged()) {
                        this.controller.onFileChanged(localFile);
                    }
                }
            }
            catch (SdkFileException e) {
                throw new FileManagerException(e.getError());
            }
            catch (DetailedSdkException e) {
                throw new FileManagerException(e.getError());
            }
        }
    }

    public List<NeonFile> getFilesByState(FileState state) throws FileManagerException {
        synchronized (lock) {
            try {
                List<SdkFile> fileRecords = this.controller.getAllFiles();
                List<NeonFile> neonRecords = new ArrayList<NeonFile>(fileRecords.size());

                for (SdkFile record : fileRecords) {
                    // Compared by identity, which matches a single enum constant.
                    if (record.getFileStatus() != state) {
                        continue;
                    }

                    neonRecords.add(NeonFileConverter.toNeonFile(record));
                }

                return neonRecords;
            }
            catch (DetailedSdkException e) {
                throw new FileManagerException(e.getError());
            }
        }
    }

    public SdkFile findByIdentifier(FileDefinitionIdentifier identifier) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileDefinitionIdentifier comparer = file.getFileDefinitionIdentifier();

                // Records without a definition identifier are skipped rather than treated as a
                // mismatch.
                if (comparer == null) {
                    continue;
                }

                // Compared with ==, which assumes a primitive project id.
                if (identifier.getProjectId() != comparer.getProjectId()) {
                    continue;
                }

                // Assumes the requested identifier has a non-null definition name.
                if (!identifier.getFileDefinitionName().equals(comparer.getFileDefinitionName())) {
                    continue;
                }

                return file;
            }
        }

        // Reached only when no record matches; the message includes the identifier's string form.
        OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File for file definition identifier " + identifier + " not found.");
        throw new FileManagerException(error);
    }

    public SdkFile findByName(FileIdentifier name) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile file : files) {
                FileIdentifier comparer = file.getFileIdentifier();

                if (comparer == null) {
                    continue;
                }

                if (name.getProjectId() != comparer.getProjectId()) {
                    continue;
                }

                // Identifier bytes are compared by content, not by array reference.
                if (!Arrays.equals(name.getFileId(), comparer.getFileId())) {
                    continue;
                }

                return file;
            }
        }

        OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File for file name " + name + " not found.");
        throw new FileManagerException(error);
    }

    public SdkFile findByFileName(FileName name) throws FileManagerException {
        synchronized (lock) {
            for (SdkFile file : files) {
                // Files without an identifier are skipped before the null check below.
                if (!file.hasFileIdentifier()) {
                    continue;
                }

                FileIdentifier comparer = file.getFileIdentifier();

                // A file that reports an identifier but returns null aborts the whole search with
                // FILE_NOT_FOUND instead of skipping it.
                if (comparer == null) {
                    OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File not found");
                    throw new FileManagerException(error);
                }

                if (name.getNamespace() != comparer.getProjectId()) {
                    continue;
                }

                if (!Arrays.equals(name.getName(), comparer.getFileId())) {
                    continue;
                }

                return file;
            }
        }

        OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File for filename " + name + " not found.");
        throw new FileManagerException(error);
    }
}
