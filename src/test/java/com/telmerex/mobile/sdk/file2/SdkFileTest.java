/*
 * Follows one backend file update through the file model. FileUpdate parses the JSON, SdkFile
 * takes state, plugin and metadata version from it, and NeonFileConverter turns it into the public
 * NeonFile, where system parameters become fields and custom ones become meta data. The stored
 * JSON form must read back to an equal SdkFile. A sub-file handle must convert to a NeonSubFile
 * with the same id parts.
 */
package com.telmerex.mobile.sdk.file2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.model.NeonFileConverter;
import com.telmerex.mobile.sdk.model2.FileUpdate;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class SdkFileTest {

    /**
     * The name is the Base64 of bytes 1, 2, 3, and the metadata holds two system parameters and
     * two custom ones, each pair with one string and one long value.
     */
    private static final String UPDATE = "{\"fileInfo\": {\"fileName\": {\"namespace\": 42, \"name\": \"AQID\"},"
            + " \"fileStateSdk\": \"deployed\", \"metadataVersion\": 3}, \"targetPlugin\": \"PL1\","
            + " \"metadata\": {\"meta\": ["
            + "{\"systemParamName\": \"description\", \"value\": {\"stringValue\": \"Front door\"}},"
            + "{\"systemParamName\": \"rfInterfaceBleEnabled\", \"value\": {\"longValue\": 1}},"
            + "{\"customParamName\": \"room\", \"value\": {\"stringValue\": \"12\"}},"
            + "{\"customParamName\": \"level\", \"value\": {\"longValue\": 3}}]}}";

    @Test
    public void backendUpdateBecomesAPublicNeonFile() throws Exception {
        SdkFile file = SdkFile.fromFileUpdate(FileUpdate.fromJson(new JSONObject(UPDATE)));
        assertEquals(FileState.deployed, file.getFileStatus());
        assertEquals(PluginType.PL1, file.getTargetPlugin());
        assertEquals(3, file.getMetadataVersion());

        NeonFile neonFile = NeonFileConverter.toNeonFile(file);
        // fileId is the decoded name, and the namespace becomes the project id.
        assertArrayEquals(new byte[]{1, 2, 3}, neonFile.getFileId());
        assertEquals(42, neonFile.getLcProjectId());
        assertEquals(NeonFileState.DEPLOYED, neonFile.getFileState());
        assertEquals("Front door", neonFile.getDescription());
        // A BLE flag of 1 yields both BLE roles, with peripheral listed first.
        assertEquals(Arrays.asList(RfInterface.BLE_PERIPHERAL, RfInterface.BLE_CENTRAL), neonFile.getActiveRfInterfaces());
        // system parameters fill the fields, custom ones are the public meta data
        assertFalse(neonFile.hasMetaDataValue("description"));
        assertEquals("12", neonFile.getMetaDataStringValue("room"));
        assertEquals(NeonFileMetaValueType.longValue, neonFile.getMetaDataType("level"));
        assertEquals(3, neonFile.getMetaDataLongValue("level"));

        // the stored form reads back to the same file
        SdkFile stored = SdkFile.fromJson(1, file.getHash(), SdkFile.toJson(file));
        // The copy read back from a number, the file's hash and the stored JSON must equal the
        // original and keep all four properties, system and custom alike.
        assertEquals(file, stored);
        assertEquals(4, stored.getProperties().size());

        // A sub-file handle carries only an identifier, and both of its parts come through
        // unchanged.
        NeonSubFile subFile = NeonFileConverter.toNeonSubFile(new SubFileHandle(new FileIdentifier(42, new byte[]{9})));
        assertArrayEquals(new byte[]{9}, subFile.getFileId());
        assertEquals(42, subFile.getLcProjectId());
    }
}
