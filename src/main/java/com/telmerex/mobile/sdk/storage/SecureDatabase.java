/*
 * Wraps a SQLite record store so the SDK can keep settings, key material, certificates, files and
 * message counts as named records. Callers must run open before anything else, and setKeyStore
 * before any access with a non-zero table index, since that path encrypts and decrypts through the
 * key store. Keyed values go through put or get, then home, which picks the key's table or falls
 * back to SDK config. The private write or read then looks up the record name, applies encoding
 * and encryption when the index is not 0, and touches the store. Failures come back as
 * StorageException, mostly with INVALID_STORAGE_DATA.
 */
package com.telmerex.mobile.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmerex.mobile.sdk.card.CardChannel;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.RecordStoreException;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.plugindb.SimpleRecord;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.storage.StorageKeys.TableId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The SDK's secure database: the tables of the legacy layout in one SQLite database. Values are
 * records encrypted by the key store (setKeyStore) under the index of their table, so a value that
 * was altered, or read with other keys, is refused. The key material of every table (IV, key, key
 * version, table secret) and the protection level are stored unencrypted, since they are needed
 * before the key store holds the keys; they and the versions and magic words of all tables are
 * kept in the SDK config table. A value whose own table does not exist (the legacy tables hold
 * only SDK config, files and messages) is kept in the SDK config table.
 */
public class SecureDatabase {
    /**
     * Names both the SQLite database and the SharedPreferences file that holds the legacy-hardware
     * flag.
     */
    private static final String DATABASE_NAME = "sdkstorage.db";
    private final Context context;
    /**
     * The storage layout: table names, table indices, record names for keys, expected magic words
     * and the encoding applied around encryption.
     */
    private final StorageKeys keys = new LegacyStorageKeys();
    /**
     * Handed to SqliteRecordStore; this class does not synchronize on it directly.
     */
    private final Object lock = new Object();
    private DatabaseHelper helper;
    private SqliteRecordStore store;
    /**
     * Null until setKeyStore. An encrypted write or read before then fails with a
     * NullPointerException, which write and open report as StorageException.
     */
    private CardChannel keyStore;

    public SecureDatabase(Context context) {
        this.context = context;
    }

    public void open() throws StorageException {
        try {
            // Version 1 of the secondary database instance. The store stays null until this runs,
            // so every other data method depends on open having succeeded.
            helper = DatabaseHelper.getSecondaryInstance(context, DATABASE_NAME, 1);
            store = new SqliteRecordStore(lock);
            store.attachSecondary(helper);
        } catch (RuntimeException e) {
            throw error(e);
        }
    }

    /**
     * Ends the stored state: the tables go, and the next initialisation writes their defaults.
     */
    public void empty() {
        wipe();
    }

    public void setKeyStore(CardChannel keyStore) {
        this.keyStore = keyStore;
    }

    // Whether the device only has the legacy key hardware; kept apart from the tables, which a
    // wipe removes.
    public boolean isLegacyHardware() {
        // Defaults to false when never set.
        return preferences().getBoolean("legacyHardware", false);
    }

    public void setLegacyHardware(boolean legacy) {
        // apply writes to disk asynchronously; isLegacyHardware sees the new value at once.
        preferences().edit().putBoolean("legacyHardware", legacy).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE);
    }

    public void beginTransaction() throws StorageException {
        try {
            store.beginTransaction();
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    public void commit() throws StorageException {
        try {
            store.commitTransaction();
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    public void rollback() throws StorageException {
        try {
            store.endTransaction();
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    public boolean tableExists(TableId table) throws StorageException {
        try {
            // Asked on every keyed put and get through home, so a value's location depends on
            // which tables exist at that moment.
            return store.hasTable(keys.getTableName(table));
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    public void createTable(TableId table) throws StorageException {
        try {
            store.createTable(keys.getTableName(table));
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    /**
     * The messages table: numeric ids in insertion order, with a sort key.
     */
    public void createIndexedTable(TableId table) throws StorageException {
        createTable(table);
    }

    public void prepareMessageTable() throws StorageException {
        try {
            store.enableAutoVacuum();
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    public void createIndex(TableId table, String indexName, String column) throws StorageException {
        try {
            store.createIndex(keys.getTableName(table), indexName, column);
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    /**
     * Drops every table; a table that is not there is passed over.
     */
    public void wipe() {
        // Layout and store errors are both swallowed per table, so one missing or failing table
        // does not stop the others from being dropped.
        for (TableId table : TableId.values()) {
            try {
                store.dropTable(keys.getTableName(table));
            } catch (StorageException | RecordStoreException ignored) {
            }
        }
    }

    // Key material and the protection level, unencrypted

    public void writeIv(DataKey key, byte[] iv) throws StorageException {
        // Index 0 skips encryption. All key material lands in the SDK config table, whatever table
        // the key describes.
        write(TableId.TABLE_SDK_CONFIG, 0, key, iv);
    }

    public byte[] readIv(DataKey key) throws StorageException {
        return read(TableId.TABLE_SDK_CONFIG, 0, key);
    }

    public void writeKey(DataKey key, byte[] value) throws StorageException {
        write(TableId.TABLE_SDK_CONFIG, 0, key, value);
    }

    public byte[] readKey(DataKey key) throws StorageException {
        return read(TableId.TABLE_SDK_CONFIG, 0, key);
    }

    public void writeKeyVersion(DataKey key, int version) throws StorageException {
        // Stored as intToBytes output. readKeyVersion decodes the first four bytes in ByteBuffer's
        // default big-endian order; fewer than four bytes throw the unchecked
        // BufferUnderflowException, which is not turned into StorageException.
        write(TableId.TABLE_SDK_CONFIG, 0, key, ErrorFactory.intToBytes(version));
    }

    public int readKeyVersion(DataKey key) throws StorageException {
        return ByteBuffer.wrap(read(TableId.TABLE_SDK_CONFIG, 0, key)).getInt();
    }

    public void writeTableSecret(DataKey key, byte[] secret) throws StorageException {
        write(TableId.TABLE_SDK_CONFIG, 0, key, secret);
    }

    public byte[] readTableSecret(DataKey key) throws StorageException {
        return read(TableId.TABLE_SDK_CONFIG, 0, key);
    }

    public void saveProtectionLevel(ProtectionLevel level) throws StorageException {
        // Stores the enum name as UTF-8. readProtectionLevel's valueOf throws
        // IllegalArgumentException for a name the enum lacks.
        write(TableId.TABLE_SDK_CONFIG, 0, DataKey.kCurrentSecurityCategory, text(level.name()));
    }

    public ProtectionLevel readProtectionLevel() throws StorageException {
        return ProtectionLevel.valueOf(text(read(TableId.TABLE_SDK_CONFIG, 0, DataKey.kCurrentSecurityCategory)));
    }

    // Versions and magic words, encrypted under the index of the table they describe

    public void writeVersion(DataKey key, int version) throws StorageException {
        // The record stays in the SDK config table but is encrypted under the index of the table
        // it describes, so reading it needs the key store and the matching keys.
        write(TableId.TABLE_SDK_CONFIG, keys.getVersionTableIndex(key), key, ErrorFactory.intToBytes(version));
    }

    public int readVersion(DataKey key) throws StorageException {
        return ByteBuffer.wrap(read(TableId.TABLE_SDK_CONFIG, keys.getVersionTableIndex(key), key)).getInt();
    }

    public void writeMagicWord(DataKey key, String word) throws StorageException {
        write(TableId.TABLE_SDK_CONFIG, keys.getMagicWordTableIndex(key), key, text(word));
    }

    public String readMagicWord(DataKey key) throws StorageException {
        return text(read(TableId.TABLE_SDK_CONFIG, keys.getMagicWordTableIndex(key), key));
    }

    public String getMagicWord(DataKey key) throws StorageException {
        // Returns the layout's expected word without touching the database; compare it with
        // readMagicWord to check a table's stored marker.
        return keys.getMagicWord(key);
    }

    public int getDatabaseVersion() throws StorageException {
        return readVersion(DataKey.kSdkConfigDataVersion);
    }

    /**
     * The schema version of the table with the given index.
     */
    public int readTableVersion(int index) throws StorageException {
        // Scans DataKey in declaration order and returns the version of the first key whose
        // version-table index equals the argument. No match gives WRONG_PARAMETER instead of the
        // usual INVALID_STORAGE_DATA.
        for (DataKey key : DataKey.values()) {
            if (keys.getVersionTableIndex(key) == index) return readVersion(key);
        }
        throw new StorageException(ErrorFactory.create(ResultCode.WRONG_PARAMETER, "No table " + index));
    }

    // Certificates: the stored ones and the defaults shipped with the SDK

    public void writeCertificate(DataKey key, String certificate) throws StorageException {
        // Goes through put, so it lands in the key's table if that exists, else in SDK config,
        // encrypted under the index of the table used.
        put(key, text(certificate));
    }

    public String readCertificate(DataKey key) throws StorageException {
        return text(get(key));
    }

    /**
     * The PEM text of certificates/{key}.pem beside this class; empty when the SDK ships none.
     */
    public String getDefaultCertificate(DataKey key) throws StorageException {
        // The path is relative to this class's package. Try-with-resources accepts the null stream
        // of a missing resource, and any read failure becomes StorageException.
        try (InputStream in = SecureDatabase.class.getResourceAsStream("certificates/" + key.name() + ".pem")) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return text(out.toByteArray());
        } catch (Exception e) {
            throw error(e);
        }
    }

    // Settings

    public void saveRegistered(boolean registered) throws StorageException {
        // One byte, 1 or 0; readRegistered treats any non-zero first byte as true.
        put(DataKey.kIsRegistered, new byte[]{(byte) (registered ? 1 : 0)});
    }

    public boolean readRegistered() throws StorageException {
        return get(DataKey.kIsRegistered)[0] != 0;
    }

    public void setMobileAppInstanceId(String value) throws StorageException {
        putString(DataKey.kMobileInstanceId, value);
    }

    public String getMobileAppInstanceId() throws StorageException {
        return getString(DataKey.kMobileInstanceId);
    }

    public void setMobileAppId(long value) throws StorageException {
        // Eight bytes from longToBytes; getMobileAppId reads them back with ByteBuffer.getLong,
        // big-endian.
        put(DataKey.kMobileAppId, ErrorFactory.longToBytes(value));
    }

    public long getMobileAppId() throws StorageException {
        return ByteBuffer.wrap(get(DataKey.kMobileAppId)).getLong();
    }

    public void setServerKey(String serverKey) throws StorageException {
        // The literal id is used as the record name with no layout lookup. The value is encrypted
        // under the registration table's index, or SDK config's when that table is missing.
        putString(TableId.TABLE_REGISTRATION, "serverKey", serverKey);
    }

    public String getServerKey() throws StorageException {
        return getString(TableId.TABLE_REGISTRATION, "serverKey");
    }

    public void saveOsType(OsType state) throws StorageException {
        putString(DataKey.kOsType, state.name());
    }

    public OsType readOsType() throws StorageException {
        return OsType.valueOf(getString(DataKey.kOsType));
    }

    public void savePushToken(String pushToken) throws StorageException {
        putString(DataKey.kPushToken, pushToken);
    }

    public String readPushToken() throws StorageException {
        return getString(DataKey.kPushToken);
    }

    public void savePushType(PushTokenType mode) throws StorageException {
        putString(DataKey.kPushType, mode.name());
    }

    public PushTokenType readPushType() throws StorageException {
        return PushTokenType.valueOf(getString(DataKey.kPushType));
    }

    public void saveSdkVersion(String sdkVersion) throws StorageException {
        putString(DataKey.kDeviceId, sdkVersion);
    }

    public String readSdkVersion() throws StorageException {
        return getString(DataKey.kDeviceId);
    }

    /**
     * Distinct from saveProtectionLevel: this copy is encrypted in the device-info table (or SDK
     * config), so the two records can hold different levels.
     */
    public void setProtectionLevel(ProtectionLevel level) throws StorageException {
        putString(DataKey.kDeviceInfoSecurityCategory, level.name());
    }

    public ProtectionLevel getProtectionLevel() throws StorageException {
        return ProtectionLevel.valueOf(getString(DataKey.kDeviceInfoSecurityCategory));
    }

    public void saveRfInterfaces(RfInterfaces interfaces) throws StorageException {
        try {
            // Stored as the JSON text of RfInterfaces.toJson; readRfInterfaces expects the
            // bleCentral, blePeripheral and hce booleans back.
            putString(TableId.TABLE_DEVICE_INFO, "rfInterfaces", RfInterfaces.toJson(interfaces).toString());
        } catch (JSONException e) {
            throw error(e);
        }
    }

    public RfInterfaces readRfInterfaces() throws StorageException {
        try {
            JSONObject json = new JSONObject(getString(TableId.TABLE_DEVICE_INFO, "rfInterfaces"));
            return new RfInterfaces(json.getBoolean("bleCentral"), json.getBoolean("blePeripheral"), json.getBoolean("hce"));
        } catch (JSONException | RuntimeException e) {
            throw error(e);
        }
    }

    public void saveModel(String model) throws StorageException {
        putString(TableId.TABLE_DEVICE_INFO, "refreshToken", model);
    }

    public String readModel() throws StorageException {
        return getString(TableId.TABLE_DEVICE_INFO, "refreshToken");
    }

    public void saveManufacturer(String manufacturer) throws StorageException {
        putString(TableId.TABLE_DEVICE_INFO, "accessToken", manufacturer);
    }

    public String readManufacturer() throws StorageException {
        return getString(TableId.TABLE_DEVICE_INFO, "accessToken");
    }

    public void saveOsVersion(String osVersion) throws StorageException {
        putString(TableId.TABLE_DEVICE_INFO, "userId", osVersion);
    }

    public String readOsVersion() throws StorageException {
        return getString(TableId.TABLE_DEVICE_INFO, "userId");
    }

    public void setWalletData(WalletData data) throws StorageException {
        // A null WalletData is stored as the single-byte null marker.
        putString(TableId.TABLE_DEVICE_INFO, "walletData", data == null ? null : WalletData.toJson(data).toString());
    }

    // Files and messages

    public void storeSdkFile(SdkFile file) throws StorageException {
        putSdkFile(file);
    }

    /**
     * Stores the file under its hash, replacing the one stored before.
     */
    public void putSdkFile(SdkFile file) throws StorageException {
        // The record's handle, the hash, is its id, so storing a file with the same hash
        // overwrites the earlier record.
        EncodedRecord record = keys.createFileRecord(file);
        write(TableId.TABLE_FILES, keys.getTableIndex(TableId.TABLE_FILES), record.getHandle(), record.getPayload());
    }

    public ArrayList<SdkFile> readSdkFiles() throws StorageException {
        ArrayList<SdkFile> files = new ArrayList<>();
        JSONArray array = getFilesJson();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // The list position, not any stored id, is handed to SdkFile.fromJson, so indices
                // follow the store's listing order.
                files.add(SdkFile.fromJson(i, entry.getString("hash"), entry.getJSONObject("file")));
            }
        } catch (JSONException e) {
            throw error(e);
        }
        return files;
    }

    /**
     * The stored files, each as {hash, file}.
     */
    public JSONArray getFilesJson() throws StorageException {
        JSONArray result = new JSONArray();
        try {
            for (EncodedRecord record : store.listEntries(keys.getTableName(TableId.TABLE_FILES))) {
                // Each payload is decrypted under the files table index. One record that fails
                // aborts the whole listing with StorageException.
                byte[] data = open(keys.getTableIndex(TableId.TABLE_FILES), record.getPayload());
                result.put(new JSONObject().put("hash", record.getHandle()).put("file", new JSONObject(text(data))));
            }
        } catch (RecordStoreException | JSONException e) {
            throw error(e);
        }
        return result;
    }

    /**
     * The number of LC messages stored.
     */
    public int getLcMessageCount() throws StorageException {
        try {
            // Counts records in the messages table without decrypting them.
            return store.countRecords(keys.getTableName(TableId.TABLE_LC_MESSAGES));
        } catch (RecordStoreException e) {
            throw error(e);
        }
    }

    // Records

    private void putString(DataKey key, String value) throws StorageException {
        put(key, value == null ? new byte[]{0} : concat(value));
    }

    private String getString(DataKey key) throws StorageException {
        return fromString(get(key));
    }

    private void putString(TableId table, String id, String value) throws StorageException {
        TableId home = home(table);
        // Uses the index of the table actually written. A value that falls back to SDK config is
        // encrypted under SDK config's index and must be read while the fallback still applies.
        write(home, keys.getTableIndex(home), id, value == null ? new byte[]{0} : concat(value));
    }

    private String getString(TableId table, String id) throws StorageException {
        TableId home = home(table);
        return fromString(read(home, keys.getTableIndex(home), id));
    }

    // A string is stored after a 1 byte, null as a single 0 byte.
    private static byte[] concat(String value) {
        byte[] bytes = text(value);
        // Example: "ab" becomes [1, 'a', 'b'] and "" becomes [1]; fromString turns [1] back into
        // "" and [0] into null.
        return ByteBuffer.allocate(1 + bytes.length).put((byte) 1).put(bytes).array();
    }

    private static String fromString(byte[] data) {
        // Needs at least one byte: the marker decides between null and text.
        return data[0] == 0 ? null : new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
    }

    private void put(DataKey key, byte[] value) throws StorageException {
        // The key's table may not exist; home then redirects to SDK config, and the index follows
        // the table actually used, as in get.
        TableId home = home(key.getTable());
        write(home, keys.getTableIndex(home), key, value);
    }

    private byte[] get(DataKey key) throws StorageException {
        TableId home = home(key.getTable());
        return read(home, keys.getTableIndex(home), key);
    }

    private TableId home(TableId table) throws StorageException {
        // Costs one table lookup in the store per keyed access.
        return tableExists(table) ? table : TableId.TABLE_SDK_CONFIG;
    }

    // The layout's name of the value; the values it does not name keep their own.
    private String recordId(DataKey key) {
        // Any StorageException from the layout falls back to the constant's name(), so renaming an
        // unnamed constant changes its record id.
        try {
            return keys.getKeyName(key);
        } catch (StorageException e) {
            return key.name();
        }
    }

    private void write(TableId table, int index, DataKey key, byte[] value) throws StorageException {
        write(table, index, recordId(key), value);
    }

    private byte[] read(TableId table, int index, DataKey key) throws StorageException {
        return read(table, index, recordId(key));
    }

    /**
     * Index 0 stores the value unencrypted.
     */
    private void write(TableId table, int index, String id, byte[] value) throws StorageException {
        try {
            SimpleRecord transfer = new SimpleRecord(id, value);
            // Encoding runs before encryption, and open reverses the order by decrypting first and
            // decoding after; index 0 stores the bytes as given.
            if (index != 0) {
                keys.encode(transfer);
                keyStore.encrypt(index, transfer);
            }
            // The id given here, not anything inside the encrypted data, is the key the record is
            // stored under.
            store.putRecord(keys.getTableName(table), new EncodedRecord(id, transfer.getData()));
        } catch (RecordStoreException | CardException | RuntimeException e) {
            throw error(e);
        }
    }

    private byte[] read(TableId table, int index, String id) throws StorageException {
        EncodedRecord record;
        try {
            record = store.getRecord(keys.getTableName(table), id);
        } catch (RecordStoreException e) {
            throw error(e);
        }
        if (record == null) {
            // A missing value reaches callers as StorageException, not null.
            throw new StorageException(ErrorFactory.create(ResultCode.INVALID_STORAGE_DATA, "No value " + id));
        }
        return index == 0 ? record.getPayload() : open(index, record.getPayload());
    }

    private byte[] open(int index, byte[] sealed) throws StorageException {
        try {
            SimpleRecord transfer = new SimpleRecord("", sealed);
            // A CardException or runtime failure from decrypt or decode becomes StorageException.
            keyStore.decrypt(index, transfer);
            keys.decode(transfer);
            return transfer.getData();
        } catch (CardException | RuntimeException e) {
            throw error(e);
        }
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    private static StorageException error(Exception e) {
        // Every wrapped failure gets code INVALID_STORAGE_DATA and keeps the original exception as
        // its cause.
        return new StorageException(ErrorFactory.create(ResultCode.INVALID_STORAGE_DATA, "Secure database", e), e);
    }
}
