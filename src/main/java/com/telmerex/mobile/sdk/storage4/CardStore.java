/*
 * Persists wallet configuration and card records in a SQLite-backed record store, with most
 * payloads encrypted by a CryptoHelper. open() must run first: it creates the store, reads the IV
 * record from TABLE_CONFIG and, only when one exists, initialises the cipher with that IV and the
 * secretKey field. The config getters fetch a record, decrypt its payload and sometimes
 * deserialize it, wrapping any failure in StoreException. The conversion flags in TABLE_CONVERTED
 * are single unencrypted bytes, and loadApplications decrypts every TABLE_CARDS entry into a
 * WalletApplication.
 */
package com.telmerex.mobile.sdk.storage4;

import android.content.Context;

import com.elrevia.params.WalletApplication;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.RecordStoreException;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.serialization.Serializer;
import com.telmerex.mobile.sdk.serializer.SerializerException;
import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.serialization.SimpleRecord;

import java.util.ArrayList;
import java.util.List;

public class CardStore {
    private final byte[] secretKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] iv;
    private String storeName;
    private int storeVersion;
    private SqliteRecordStore database;
    private CryptoHelper cipher;
    private Context context;
    private boolean initFailed;
    /**
     * Created once per CardStore and passed to the SqliteRecordStore that open() builds.
     */
    private Object lock;

    public CardStore(Context context, String storeName, int storeVersion) {
        this.context = context;
        this.storeName = storeName;
        this.storeVersion = storeVersion;
        this.database = null;
        // Stays true until open() finds an IV record, so a store that was never opened reports
        // failure.
        this.initFailed = true;
        this.lock = new Object();
    }

    /**
     * A null IV marks initialisation as failed, and any error while reading it becomes a
     * StoreException, which open() catches and also turns into initFailed.
     */
    private void loadIv() throws StoreException {
        try {
            iv = getIv();
            if (iv != null)
                initFailed = false;
            else
                initFailed = true;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public void deleteTable(String table) throws StoreException {
        try {
            database.dropTable(table);
        } catch (RecordStoreException e) {
            throw new StoreException(e);
        }
    }

    public byte[] getDeviceKey() throws StoreException {
        try {
            SimpleRecord tmpRecord = database.getRecord("TABLE_CONFIG", "KEY_DEVICEID");
            // Any failure here, including one from calling before a successful open(), is wrapped
            // in StoreException.
            return cipher.decrypt(tmpRecord.getPayload());
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public byte[] getIv() throws StoreException {
        try {
            SimpleRecord tmpRecord = database.getRecord("TABLE_CONFIG", "IV");
            return tmpRecord.getPayload();
        } catch (RecordStoreException e) {
            throw new StoreException(e);
        }
    }

    public String getGcmToken() throws StoreException {
        try {
            SimpleRecord tmpRecord = database.getRecord("TABLE_CONFIG", "GCM_TOKEN");
            return (String) Serializer.deserialize(cipher.decrypt(tmpRecord.getPayload()));
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Never throws: a missing record, an empty payload or any error all read as 0, so 0 means the
     * flag was never set.
     */
    public byte getStorageConverted() {
        try {
            SimpleRecord record = database.getRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED");
            if (record == null) {
                return 0;
            }
            if (record.getPayload().length <= 0) {
                return 0;
            }
            return record.getPayload()[0];
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Unlike getStorageConverted, the result for a missing record, an empty payload or an error is
     * 1.
     */
    public byte getUpdateDeviceInfoConverted() {
        try {
            SimpleRecord record = database.getRecord("TABLE_CONVERTED", "KEY_UPDATE_DEVICE_INFO_CONVERTED");
            if (record == null) {
                return 1;
            }
            if (record.getPayload().length <= 0) {
                return 1;
            }
            return record.getPayload()[0];
        } catch (Exception e) {
        }
        return 1;
    }

    public boolean isRegistered() throws StoreException {

        try {
            SimpleRecord tmpRecord = database.getRecord("TABLE_CONFIG", "KEY_REGISTERED");
            byte[] decoded = cipher.decrypt(tmpRecord.getPayload());
            // True when the first decrypted byte is non-zero; a null result reads as false, and an
            // empty result throws and is wrapped.
            return decoded != null && decoded[0] != 0;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public String getWalletInstanceId() throws StoreException {
        try {
            SimpleRecord tmpRecord = database.getRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID");
            byte[] decoded = cipher.decrypt(tmpRecord.getPayload());
            if (decoded != null) {
                return (String) Serializer.deserialize(decoded);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Errors are not thrown here but recorded in initFailed, so callers must check isInitFailed()
     * afterwards; the cipher is initialised only when an IV was found.
     */
    public void open() throws StoreException {
        try {
            DatabaseHelper primaryHelper = DatabaseHelper.getPrimaryInstance(context, storeName, storeVersion);
            database = new SqliteRecordStore(lock);
            database.attachPrimary(primaryHelper);
            cipher = new CryptoHelper();
            loadIv();
            if (!initFailed) {
                cipher.init(getIv(), secretKey);
            }
        } catch (Exception e) {
            initFailed = true;
        }
    }

    public boolean isInitFailed() {
        return initFailed;
    }

    public List<WalletApplication> loadApplications() throws StoreException {
        List<WalletApplication> apps = new ArrayList<WalletApplication>();

        try {
            ArrayList<EncodedRecord> keys;

            byte[] key;

            keys = database.listEntries("TABLE_CARDS");

            // A null listing returns null rather than an empty list.
            if (keys == null) {
                return null;
            }

            for (EncodedRecord record : keys) {

                key = cipher.decrypt(record.getPayload());

                // Each payload is first parsed with WalletApplication.deserialise and, if that
                // leaves tmp null, with the generic Serializer; when both fail, null is added, so
                // the returned list can hold null entries.
                WalletApplication tmp = null;
                try {
                    tmp = WalletApplication.deserialise(key);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        e.getMessage();
                    }
                }
                // fall back to the generic deserializer
                try {
                    if (tmp == null)
                        tmp = (WalletApplication) Serializer.deserialize(key);
                } catch (SerializerException e) {
                }

                apps.add(tmp);
            }

        } catch (RecordStoreException e) {
            throw new StoreException(e);
        } catch (CryptoException e) {
            throw new StoreException(e);
        } catch (Exception e) {
            throw new StoreException(e);
        }

        return apps;
    }

    public void setUpdateDeviceInfoConverted(boolean flag) throws StoreException {
        try {
            // The table is created on first use, so this works on a store that has never held a
            // conversion flag.
            if (!database.hasTable("TABLE_CONVERTED")) {
                database.createTable("TABLE_CONVERTED");
            }
            byte[] payload = new byte[1];
            // true is stored as 0 and false as 1; since the getter also returns 1 when nothing is
            // stored, false and never set read back the same.
            if (flag == true) {
                payload[0] = (byte) 0x00;
            } else {
                payload[0] = (byte) 0x01;
            }


            SimpleRecord record = new SimpleRecord("KEY_UPDATE_DEVICE_INFO_CONVERTED", payload);
            database.putRecord("TABLE_CONVERTED", record);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public void setStorageConverted(boolean flag) throws StoreException {
        try {
            if (!database.hasTable("TABLE_CONVERTED")) {
                database.createTable("TABLE_CONVERTED");
            }
            byte[] payload = new byte[1];
            // true is stored as 1 and false as 2, so with the getter's default of 0 all three
            // states (true, false, never set) stay distinct.
            if (flag == true) {
                payload[0] = (byte) 0x01;
            } else {
                payload[0] = (byte) 0x02;
            }


            SimpleRecord record = new SimpleRecord("KEY_STORAGE_CONVERTED", payload);
            database.putRecord("TABLE_CONVERTED", record);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
}
