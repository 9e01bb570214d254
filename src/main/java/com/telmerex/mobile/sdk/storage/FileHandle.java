/*
 * Holds one plugin file in memory and converts it to and from its stored JSON. FileAccessor builds
 * handles with fromJson for a deploy entry or with parse for stored bytes. It changes them with
 * write and setPrecondition, and turns them back into bytes with serialize before storing. Byte
 * arrays leave the handle as clones, so callers cannot alter its data or hashes in place.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.util.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A plugin file: its name, the main file it belongs to (a main file names itself), its type,
 * declared size, RF interfaces, key derivation info and key hashes, its data and its
 * precondition (the value a change must present; it follows the data). Its stored form is the
 * JSON of a deploy request's file entry, with the main file's name and a status added.
 */
public class FileHandle {
    private FileName fileName;
    private FileName mainFileName;
    /**
     * Zero for a handle from fromJson; only parse sets it, from the stored JSON.
     */
    private int status;
    private int fileType;
    /**
     * Declared size from the entry; write does not change it, so it can differ from data.length.
     */
    private long fileSize;
    private RfInterfaces rfInterfaces;
    private byte[] keyDeriveInfo;
    private byte[] k2eHash;
    private byte[] k2roHash;
    private byte[] k2rwHash;
    private byte[] k2woHash;
    private byte[] data;
    private byte[] precondition;

    /**
     * A file from a deploy request's entry; its precondition is the one the stored file must have.
     */
    static FileHandle fromJson(JSONObject entry, FileName mainFileName) throws JSONException {
        FileHandle handle = new FileHandle();
        // Every field read with a get method is required: a missing or mistyped one throws
        // JSONException, which createFile and parse turn into FileAccessException.
        handle.fileName = FileName.fromJson(entry.getJSONObject("fileName"));
        handle.mainFileName = mainFileName;
        handle.fileType = entry.getInt("fileType");
        handle.fileSize = entry.getLong("fileSize");
        JSONObject interfaces = entry.getJSONObject("rfInterfaces");
        handle.rfInterfaces = new RfInterfaces(interfaces.getBoolean("bleCentral"), interfaces.getBoolean("blePeripheral"),
                interfaces.getBoolean("hce"));
        handle.keyDeriveInfo = Base64Codec.decode(entry.getString("keyDeriveInfo"));
        handle.k2eHash = Base64Codec.decode(entry.getString("keyK2EHash"));
        handle.k2roHash = Base64Codec.decode(entry.getString("keyK2ROHash"));
        handle.k2rwHash = Base64Codec.decode(entry.getString("keyK2RWHash"));
        handle.k2woHash = Base64Codec.decode(entry.getString("keyK2WOHash"));
        handle.data = Base64Codec.decode(entry.getString("data"));
        // The precondition is the one optional field, read with optString; hasPrecondition tells
        // whether the decoded value has any bytes.
        handle.precondition = Base64Codec.decode(entry.optString("precondition"));
        return handle;
    }

    public static FileHandle parse(byte[] bytes) throws FileAccessException {
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The main file name is read before fromJson and the status after it, so stored bytes
            // must carry both keys beyond a deploy entry's fields.
            FileHandle handle = fromJson(json, FileName.fromJson(json.getJSONObject("mainFileName")));
            handle.status = json.getInt("status");
            return handle;
        } catch (JSONException | RuntimeException e) {
            throw new FileAccessException(e);
        }
    }

    public static byte[] serialize(FileHandle handle) throws FileAccessException {
        try {
            JSONObject json = new JSONObject()
                    .put("fileName", FileName.toJson(handle.fileName))
                    .put("mainFileName", FileName.toJson(handle.mainFileName))
                    .put("status", handle.status)
                    .put("fileType", handle.fileType)
                    .put("fileSize", handle.fileSize)
                    .put("rfInterfaces", RfInterfaces.toJson(handle.rfInterfaces))
                    .put("keyDeriveInfo", Base64Codec.encode(handle.keyDeriveInfo))
                    .put("keyK2EHash", Base64Codec.encode(handle.k2eHash))
                    .put("keyK2ROHash", Base64Codec.encode(handle.k2roHash))
                    .put("keyK2RWHash", Base64Codec.encode(handle.k2rwHash))
                    .put("keyK2WOHash", Base64Codec.encode(handle.k2woHash))
                    .put("data", Base64Codec.encode(handle.data))
                    .put("precondition", Base64Codec.encode(handle.precondition));
            // The output carries every key that parse reads back, including precondition and
            // status.
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            throw new FileAccessException(e);
        }
    }

    public FileName getFileName() {
        return fileName;
    }

    public FileName getMainFileName() {
        return mainFileName;
    }

    /**
     * The main file, whose keys the file uses.
     */
    public FileName getKeyName() {
        return mainFileName;
    }

    public void setNames(FileName fileName, FileName keyName) {
        this.fileName = fileName;
        // The second argument becomes the main file name, so passing the same name twice makes
        // isMainFile true.
        this.mainFileName = keyName;
    }

    public boolean isMainFile() {
        return fileName.equals(mainFileName);
    }

    public int getStatus() {
        return status;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * The size that writes may fill.
     */
    public long getSize() {
        // Same as getFileSize: the declared size, not getDataLength, which counts the bytes
        // actually held.
        return fileSize;
    }

    public long getDataLength() {
        return data.length;
    }

    public RfInterfaces getRfInterfaces() {
        return rfInterfaces;
    }

    public byte[] getKeyDeriveInfo() {
        return keyDeriveInfo.clone();
    }

    public byte[] getK2EHash() {
        return k2eHash.clone();
    }

    public byte[] getK2ROHash() {
        return k2roHash.clone();
    }

    public byte[] getK2RWHash() {
        return k2rwHash.clone();
    }

    public byte[] getK2WOHash() {
        return k2woHash.clone();
    }

    public byte[] readData(long offset, long length) {
        // Offsets are cast to int. Arrays.copyOfRange pads with zero bytes past the end of data
        // and throws when offset exceeds data.length or length is negative. Example: with 4 bytes
        // held, readData(2, 4) returns bytes 2 and 3 followed by two zeros.
        return Arrays.copyOfRange(data, (int) offset, (int) (offset + length));
    }

    public boolean hasPrecondition() {
        return precondition.length > 0;
    }

    public byte[] getPrecondition() {
        return precondition.clone();
    }

    byte[] getData() {
        return data.clone();
    }

    void setPrecondition(byte[] precondition) {
        // FileAccessor.saveFile sets it to the first 16 bytes of the data's hash just before
        // storing, which keeps it in step with the data.
        this.precondition = precondition.clone();
    }

    /**
     * Writes the bytes at the offset, extending the data when they end past it.
     */
    void write(long offset, byte[] bytes) {
        // Example: with 4 bytes held, write(6, two bytes) grows data to 8, leaves bytes 4 and 5
        // zero and fills 6 and 7; a write that ends inside the data just overwrites.
        if (offset + bytes.length > data.length) data = Arrays.copyOf(data, (int) offset + bytes.length);
        System.arraycopy(bytes, 0, data, (int) offset, bytes.length);
    }
}
