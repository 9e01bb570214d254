/*
 * Round-trips FileName through its byte, string and JSON forms, including a namespace above 2^31.
 * It also checks that malformed string and JSON input is refused with a core-error
 * FileNameException.
 */
package com.telmerex.mobile.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.file2.FileIdentifier;

import org.json.JSONObject;
import org.junit.Test;

public class FileNameTest {

    @Test
    public void stringAndJsonFormsReadBack() throws Exception {
        FileName name = new FileName(0x80000001L, new byte[]{1, 2});
        // The bytes are the four big-endian namespace bytes, with 0x80000001 kept unsigned,
        // followed by the name bytes.
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 1, 1, 2}, name.getBytes());

        FileName fromString = FileName.fromString(name.toString());
        assertEquals(name, fromString);
        // The namespace reads back as the positive long, not as a negative int.
        assertEquals(0x80000001L, fromString.getNamespace());
        assertEquals(name, FileName.fromJson(new JSONObject(FileName.toJson(name).toString())));
        // a deployed file's encoded id is the string form of its file name
        assertEquals(name, FileName.fromString(new FileIdentifier(0x80000001L, new byte[]{1, 2}).getEncodedId()));
    }

    @Test
    public void malformedFormsAreRefused() throws Exception {
        // Each of these strings, the empty one included, must be refused instead of yielding a
        // name.
        String[] malformed = {"%%%", "AQID", ""};
        for (String text : malformed) {
            try {
                FileName.fromString(text);
                fail(text);
            } catch (FileNameException expected) {
                assertEquals(OperationResult.ErrorKind.CORE_ERROR, expected.getError().getKind());
            }
        }
        try {
            // * is outside the Base64 alphabet that the name field uses.
            FileName.fromJson(new JSONObject("{\"namespace\": 1, \"name\": \"*\"}"));
            fail();
        } catch (FileNameException expected) {
        }
    }
}
