/*
 * Checks ErrorFactory's byte helpers against fixed values. It also checks that create builds a
 * core-error result whose detail carries the result code's number and a message joined with the
 * cause's message.
 */
package com.telmerex.mobile.sdk.core2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telmerex.mobile.sdk.common.OperationResult;

import org.junit.Test;

public class ErrorFactoryTest {

    @Test
    public void numbersAreBigEndianAndTextIsUtf8() {
        // The result is eight big-endian bytes, and 0x0102030405 fills only the low five, so three
        // zero bytes lead.
        assertArrayEquals(new byte[]{0, 0, 0, 0x01, 0x02, 0x03, 0x04, 0x05}, ErrorFactory.longToBytes(0x0102030405L));
        // As an int, 0xFFFE0001 is negative, yet its four bytes come out in order with the sign
        // bit in the first.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x00, 0x01}, ErrorFactory.intToBytes(0xFFFE0001));
        // project ids above 2^31 keep their four unsigned bytes
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 0, 0x2A}, ErrorFactory.uint32ToBytes(0x8000002AL));
        // U+00E4 takes two bytes in UTF-8, 0xC3 0xA4, after the single byte 0x61 for a.
        assertArrayEquals(new byte[]{0x61, (byte) 0xC3, (byte) 0xA4}, ErrorFactory.stringToBytes("a\u00e4"));
        assertEquals("00FF7F80", ErrorFactory.formatBytes(new byte[]{0, -1, 0x7F, (byte) 0x80}));
        // In standard Base64, the bits of 00 FF 7F 80 split into six-bit groups 0, 15, 61, 63, 32
        // and 0, which give A P 9 / g A, and two pad characters close the last group.
        assertEquals("AP9/gA==", ErrorFactory.encodeToString(new byte[]{0, -1, 0x7F, (byte) 0x80}));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                ErrorFactory.formatBytes(ErrorFactory.hashBytes(ErrorFactory.stringToBytes("abc"))));
    }

    @Test
    public void createdErrorsAreCoreErrorsWithTheResultCode() {
        OperationResult error = ErrorFactory.create(ResultCode.FILE_NOT_FOUND, "File not found", new IllegalStateException("gone"));
        assertEquals(OperationResult.ErrorKind.CORE_ERROR, error.getKind());
        assertEquals(21, error.getDetail().getCode());
        // The detail message is the given text, then a colon and a space, then the cause's
        // message.
        assertEquals("File not found: gone", error.getDetail().getMessage());
    }
}
