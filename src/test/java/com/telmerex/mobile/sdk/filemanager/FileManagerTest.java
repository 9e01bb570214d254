/*
 * Checks FileManager's default and activation rules on four files added from minimal backend
 * updates. A project default is unique per project, the global default is unique across all files,
 * and clearing one kind leaves the other in place. An available file is refused both activation
 * and default with WRONG_FILE_STATE. The converter's public view must show the activated and
 * project-default flags set through the manager.
 */
package com.telmerex.mobile.sdk.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.device.DefaultMode;
import com.telmerex.mobile.sdk.file2.FileIdentifier;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.model.NeonFileConverter;
import com.telmerex.mobile.sdk.model2.FileUpdate;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;

public class FileManagerTest {

    /**
     * Adds a file from an update with the given project, Base64 name and state, then looks it up
     * by project and decoded name and returns the manager's entry for it.
     */
    private static SdkFile add(FileManager files, long project, String name, String state) throws Exception {
        files.addFile(FileUpdate.fromJson(new JSONObject("{\"fileInfo\": {\"fileName\": {\"namespace\": " + project
                + ", \"name\": \"" + name + "\"}, \"fileStateSdk\": \"" + state + "\", \"metadataVersion\": 1}, \"targetPlugin\": \"PL1\"}")));
        return files.findByName(new FileIdentifier(project, Base64.getDecoder().decode(name)));
    }

    @Test
    public void defaultAndActiveRulesPerFileAndMode() throws Exception {
        FileManager files = new FileManager(new Recorder().of(SdkController.class));
        SdkFile a = add(files, 1, "AQ==", "deployed");
        SdkFile b = add(files, 1, "Ag==", "deployed");
        // Project 2 holds only c, which is in requestRemove state; the other files share project
        // 1, and d is only available.
        SdkFile c = add(files, 2, "Aw==", "requestRemove");
        SdkFile d = add(files, 1, "BA==", "available");

        // one project default per project
        files.setDefault(a, DefaultMode.PROJECT_DEFAULT, true);
        // b takes project 1's default from a, while c sits in another project and keeps its own
        // default despite its requestRemove state.
        files.setDefault(b, DefaultMode.PROJECT_DEFAULT, true);
        files.setDefault(c, DefaultMode.PROJECT_DEFAULT, true);
        assertFalse(files.isDefault(a, DefaultMode.PROJECT_DEFAULT));
        assertTrue(files.isDefault(b, DefaultMode.PROJECT_DEFAULT));
        assertTrue(files.isDefault(c, DefaultMode.PROJECT_DEFAULT));
        // one mobile app default in all
        files.setDefault(a, DefaultMode.GLOBAL_DEFAULT, true);
        // The global default moves from a to c even though they are in different projects.
        files.setDefault(c, DefaultMode.GLOBAL_DEFAULT, true);
        assertFalse(files.isDefault(a, DefaultMode.GLOBAL_DEFAULT));
        assertTrue(files.isDefault(c, DefaultMode.GLOBAL_DEFAULT));
        // Clearing c's global default leaves its project default in place.
        files.setDefault(c, DefaultMode.GLOBAL_DEFAULT, false);
        assertFalse(files.isDefault(c, DefaultMode.GLOBAL_DEFAULT));
        assertTrue(files.isDefault(c, DefaultMode.PROJECT_DEFAULT));

        files.activateFile(a);
        // The public view shows a as activated but not as project default, because b took that
        // role.
        NeonFile active = NeonFileConverter.toNeonFile(a);
        assertTrue(active.isActivated());
        assertFalse(active.isLcProjectDefault());
        assertTrue(NeonFileConverter.toNeonFile(b).isLcProjectDefault());
        files.setFileActive(a, false);
        assertFalse(NeonFileConverter.toNeonFile(a).isActivated());

        // a file that is not deployed is neither activated nor made a default
        try {
            // d is available rather than deployed, so activation fails with WRONG_FILE_STATE in
            // the error detail.
            files.activateFile(d);
            fail();
        } catch (FileManagerException expected) {
            assertEquals(ResultCode.WRONG_FILE_STATE.getCode(), expected.getError().getDetail().getCode());
        }
        try {
            files.setDefault(d, DefaultMode.GLOBAL_DEFAULT, true);
            fail();
        } catch (FileManagerException expected) {
            assertEquals(ResultCode.WRONG_FILE_STATE.getCode(), expected.getError().getDetail().getCode());
        }
    }
}
