/*
 * Identifies a file by an unsigned 32-bit namespace and a name byte array, and converts that pair
 * to and from a byte form, a Base64 string and a JSON object. The byte constructor reads the
 * four-byte namespace prefix back from what getBytes writes. fromString Base64-decodes its input
 * and hands it to the byte constructor, and toString encodes getBytes, so the two round-trip. JSON
 * keeps the namespace as a number and the name as its own Base64. Conversion failures surface as
 * the unchecked FileNameException with WRONG_PARAMETER.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

/**
 * Name of a file: a namespace (the LC project id, unsigned 32 bits) and the name bytes (the file
 * id). Its byte form is the namespace big-endian in 4 bytes followed by the name; its string form
 * is the Base64 of the byte form.
 */
public class FileName {

    private final long namespace;
    private final byte[] name;

    /**
     * Keeps the array as given, with no copy and no null check; a null name fails only once
     * getName, getBytes, toString or toJson runs.
     */
    public FileName(long namespace, byte[] name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Reads the byte form.
     */
    public FileName(byte[] bytes) {
        // Four bytes or fewer are refused, so a name read this way always has at least one byte; a
        // namespace-only array of exactly four bytes fails.
        if (bytes == null || bytes.length <= 4) {
            throw invalid("File name too short");
        }
        // ByteBuffer reads big-endian, and the mask widens the signed int so large namespaces stay
        // positive: bytes FF FF FF FF give 4294967295, not -1.
        this.namespace = ByteBuffer.wrap(bytes, 0, 4).getInt() & 0xFFFFFFFFL;
        // Copies the tail, so this name does not share the caller's array.
        this.name = Arrays.copyOfRange(bytes, 4, bytes.length);
    }

    public long getNamespace() {
        return namespace;
    }

    public byte[] getName() {
        if (name == null) {
            throw invalid("File name has no name");
        }
        // Returns a copy, so callers cannot change this name or, through it, its hash code.
        return name.clone();
    }

    public byte[] getBytes() {
        byte[] nameBytes = getName();
        // The buffer holds the four namespace bytes first, which the byte constructor reads back
        // as the prefix.
        return ByteBuffer.allocate(4 + nameBytes.length).put(ErrorFactory.uint32ToBytes(namespace)).put(nameBytes).array();
    }

    public static FileName fromString(String text) {
        try {
            return new FileName(Base64.getDecoder().decode(text));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw invalid("File name is not Base64: " + text);
        }
    }

    public static JSONObject toJson(FileName fileName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("namespace", fileName.getNamespace());
        json.put("name", Base64.getEncoder().encodeToString(fileName.getName()));
        return json;
    }

    public static FileName fromJson(JSONObject json) throws JSONException {
        try {
            // The decoded name goes to the pair constructor, which has no length check, so an
            // empty name is accepted here; a missing key makes getLong or getString throw
            // JSONException.
            return new FileName(json.getLong("namespace"), Base64.getDecoder().decode(json.getString("name")));
        } catch (IllegalArgumentException e) {
            throw invalid("File name is not Base64");
        }
    }

    private static FileNameException invalid(String message) {
        return new FileNameException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, message));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileName)) {
            return false;
        }
        FileName that = (FileName) o;
        // Compares name contents, not array identity, so names decoded separately from the same
        // bytes are equal; hashCode uses the same two fields to stay consistent.
        return namespace == that.namespace && Arrays.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(namespace) + Arrays.hashCode(name);
    }

    /**
     * The string form, which fromString reads back.
     */
    @Override
    public String toString() {
        return Base64.getEncoder().encodeToString(getBytes());
    }
}
