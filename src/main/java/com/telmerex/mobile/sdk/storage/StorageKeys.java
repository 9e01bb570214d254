/*
 * Declares a storage layout as abstract, package-private operations that a concrete layout in this
 * package supplies: mapping table ids and data keys to table names, key-store indices, key names
 * and magic words, building records for single values, files and wallet data, and encoding or
 * decoding a layout through a byte transfer. The three index lookups declare no checked exception,
 * while the name, magic-word, record and coding operations may throw StorageException.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.serialization.PairedRecord;
import com.telmerex.mobile.sdk.serialization.SimpleRecord;

/**
 * A storage layout: the names and key store indices of the secure database's tables and values,
 * the records they are stored as, and the encoding of stored data.
 */
public abstract class StorageKeys {

    /**
     * Tables a layout must name and index; each constant is resolved through getTableName and
     * getTableIndex.
     */
    public enum TableId {
        TABLE_SDK_CONFIG,
        TABLE_REGISTRATION,
        TABLE_FILES,
        TABLE_BLE_CONFIG,
        TABLE_DEVICE_INFO,
        TABLE_CERT_DATA,
        TABLE_LC_MESSAGES
    }

    abstract String getTableName(TableId key) throws StorageException;

    abstract int getTableIndex(TableId key);

    abstract int getDataIndex(DataKey key) throws StorageException;

    abstract String getKeyName(DataKey key) throws StorageException;

    abstract int getVersionTableIndex(DataKey key);

    abstract int getMagicWordTableIndex(DataKey key);

    abstract String getMagicWord(DataKey key) throws StorageException;

    abstract SimpleRecord createRecord(DataKey key, byte[] value) throws StorageException;

    abstract EncodedRecord createFileRecord(SdkFile file) throws StorageException;

    abstract PairedRecord createSerializedRecord(WalletData serializer) throws StorageException;

    abstract void encode(ByteTransfer transfer) throws StorageException;

    abstract void decode(ByteTransfer transfer) throws StorageException;
}
