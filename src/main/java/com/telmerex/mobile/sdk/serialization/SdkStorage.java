/*
 * Manages the SDK's persistent state on top of two stores: a SecureDatabase whose tables are tied
 * to key material held in a key store, and a CardStore whose card data can be copied across.
 * open() must run first, because it creates secureDb and every delegate dereferences that field.
 * It picks a protection level, installs a matching key store shared with the secure database,
 * makes sure the tables exist with matching magic words, and refreshes the stored certificates.
 * New tables get fresh key material through writeTableKeys, and existing tables have theirs loaded
 * into numbered key store slots by verifyTableKeys. open() also inspects the card store and sets
 * databaseValid and migrated, which backupAll and resetMigrated later read and change; most other
 * public methods forward one read or write to the secure database.
 */
package com.telmerex.mobile.sdk.serialization;

import android.content.Context;

import com.elrevia.params.WalletApplication;
import com.telmerex.mobile.sdk.card.CardChannel;
import com.telmerex.mobile.sdk.card.CardException;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.file2.SdkFileException;
import com.telmerex.mobile.sdk.keystore.HardwareKeyStore;
import com.telmerex.mobile.sdk.keystore.KeyStoreNone;
import com.telmerex.mobile.sdk.keystore.KeyStoreSc23;
import com.telmerex.mobile.sdk.storage4.CardStore;
import com.telmerex.mobile.sdk.storage4.StoreException;
import com.telmerex.mobile.sdk.storage.DataKey;
import com.telmerex.mobile.sdk.storage.StorageKeys.TableId;
import com.telmerex.mobile.sdk.storage.SecureDatabase;
import com.telmerex.mobile.sdk.storage.StorageException;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SdkStorage {
    /**
     * Application context used to construct both the SecureDatabase and the CardStore inside
     * open().
     */
    private Context context;
    // Storage
    private SecureDatabase secureDb;
    /**
     * Card store opened in open(); it stays null if its constructor throws, so code that uses it
     * later either checks for null or catches the failure.
     */
    private CardStore localDb;
    /**
     * True only when the card store opened without an init failure and reported a
     * storage-converted value of 0; backupAll does nothing while this is false.
     */
    private boolean databaseValid;
    /**
     * Set by open() when the card store's device-info-converted value is 0, set again after a
     * successful backupAll, and cleared by resetMigrated.
     */
    private boolean migrated;
    /**
     * Key store built for the chosen protection level by installKeyStore; the same instance is
     * handed to secureDb, and writeTableKeys and verifyTableKeys read and fill its slots.
     */
    private CardChannel keyStore;
    /**
     * Asked for the current device info whenever default values for configuration or device info
     * are written.
     */
    private SdkController deviceInfoSource;
    /**
     * Cached protection level; it starts as NONE and open() sets it before ensureDatabase, because
     * the default writers save this field rather than any level passed to ensureDatabase.
     */
    private ProtectionLevel protectionLevel;

    /**
     * Only stores its collaborators; no database or key store exists until open() is called, so
     * calling any delegate first fails on the null secureDb.
     */
    public SdkStorage(Context _context, SdkController _deviceInfoSource) {
        this.context = _context;
        this.deviceInfoSource = _deviceInfoSource;
        this.databaseValid = false;
        this.migrated = false;
        this.protectionLevel = ProtectionLevel.NONE;
    }

    /**
     * Forwards to the secure database; throws if the stored value cannot be read.
     */
    public RfInterfaces readRfInterfaces() throws StorageException { return secureDb.readRfInterfaces(); }

    /**
     * Reads the level through the secure database on each call, unlike getCachedProtectionLevel,
     * which returns the field chosen in open() without touching storage.
     */
    public ProtectionLevel getProtectionLevel() throws StorageException { return secureDb.getProtectionLevel(); }

    /**
     * Maps a protection level to a key store type: NONE uses KeyStoreNone, NO_PROTECTION and
     * SW_PROTECTION share KeyStoreSc23, and HW_PROTECTION and OS_PROTECTION share
     * HardwareKeyStore. Any other level, UNKNOWN included, throws. The new store is initialized
     * for core key use before it is returned, so callers get a store that is ready to use.
     */
    private CardChannel createKeyStore(ProtectionLevel protectionLevel) throws CardException {
        CardChannel result;
        switch (protectionLevel) {
            case NONE: {
                result = new KeyStoreNone();
                break;
            }
            case NO_PROTECTION:
            case SW_PROTECTION: {
                result = new KeyStoreSc23();
                break;
            }
            case HW_PROTECTION:
            case OS_PROTECTION: {
                result = new HardwareKeyStore();
                break;
            }
            default:
                // open() replaces a stored or defaulted UNKNOWN before it installs a key store, so
                // this branch is reached only if some other unmapped level is passed in.
                throw new CardException("Unable to init keystore");
        }
        result.initialize(protectionLevel, KeyUsage.CORE);
        return result;
    }

    public boolean isDatabaseValid() {
        return this.databaseValid;
    }

    public boolean isMigrated() {
        return this.migrated;
    }

    /**
     * The order below matters: the secure database opens first, the key store is installed before
     * any table keys are touched, the level is cached before defaults are written, and the card
     * store is inspected last.
     */
    public void open() throws StorageException {
        // Open and init if necessary
        secureDb = new SecureDatabase(context);
        // The legacy hardware flag read here is written straight back and also decides the
        // fallback protection level below.
        secureDb.open();
        boolean hasOldHw = secureDb.isLegacyHardware();
        secureDb.setLegacyHardware(hasOldHw);

        ProtectionLevel currentProtectionLevel;
        // Starts as UNKNOWN so that a failed read goes through the same fallback as a stored
        // UNKNOWN.
        ProtectionLevel savedProtectionLevel = ProtectionLevel.UNKNOWN;
        boolean hasStoredSecurityLevel;
        // Read stored protection level
        try {
            // A throw here means no level could be read; hasStoredSecurityLevel then stays false
            // and the chosen level is saved after the tables are ready. A successful read of
            // UNKNOWN still counts as stored, so the substituted level is not saved in that case.
            savedProtectionLevel = readProtectionLevel();
            hasStoredSecurityLevel = true;
        } catch (Exception e) {
            hasStoredSecurityLevel = false;
        }

        if (savedProtectionLevel == ProtectionLevel.UNKNOWN) {
            // Fallback: legacy hardware always gets NONE; otherwise the level reported by a fresh
            // KeyStoreNone is used.
            if (hasOldHw) {
                savedProtectionLevel = ProtectionLevel.NONE;
            } else {
                savedProtectionLevel = new KeyStoreNone().getSupportedProtectionLevel();
            }
        }
        currentProtectionLevel = savedProtectionLevel;

        // Install keys
        installKeyStore(currentProtectionLevel);

        // For NONE, the SDK config and registration keys are loaded into the key store and the
        // registered flag is read before the tables are checked; the returned flag is not used, so
        // only a StorageException from these calls has an effect, and it ends open().
        if (currentProtectionLevel == ProtectionLevel.NONE) {
            verifyTableKeys(TableId.TABLE_SDK_CONFIG);
            verifyTableKeys(TableId.TABLE_REGISTRATION);
            secureDb.readRegistered();
        }

        // Cache protection level
        this.protectionLevel = currentProtectionLevel;

        // Throws when initialization fails both before and after wiping, which leaves
        // databaseValid and migrated false.
        ensureDatabase(currentProtectionLevel);

        // Saves only when no level could be read, so a level that was read successfully is never
        // overwritten here.
        if (!hasStoredSecurityLevel) {
            // Save protection level
            secureDb.saveProtectionLevel(currentProtectionLevel);
        }

        // Runs after the tables exist so the default certificates can be compared and written.
        syncCertificates();

        // Open database
        try {
            // Any exception from constructing or opening the card store lands in the catch below
            // and leaves databaseValid false; if the constructor itself threw, localDb remains
            // null.
            this.localDb = new CardStore(this.context, "helix.db", 1);
            this.localDb.open();
            if (this.localDb.isInitFailed()) {
                this.databaseValid = false;
            } else {
                // Determine database version
                switch (this.localDb.getStorageConverted()) {
                    case 0: {
                        this.databaseValid = true;
                        break;
                    }
                    case 1: {
                        this.databaseValid = false;
                        break;
                    }
                    case 2: {
                        this.databaseValid = false;
                        break;
                    }
                    default: {
                        this.databaseValid = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            this.databaseValid = false;
        }
        // Get migration status
        if (this.localDb != null && this.localDb.getUpdateDeviceInfoConverted() == 0) this.migrated = true;
    }

    /**
     * Forwards to the secure database; needs open() to have run.
     */
    public int getDatabaseVersion() throws StorageException {
        return this.secureDb.getDatabaseVersion();
    }

    public void setMobileAppInstanceId(String value) throws StorageException {
        this.secureDb.setMobileAppInstanceId(value);
    }

    /**
     * Public entry that may be called again after open(); the argument chooses which table set is
     * built, while the values written as defaults still take the cached protection level.
     */
    public void ensureDatabase(ProtectionLevel protectionLevel) throws StorageException {
        // Init db
        if (initDatabase(protectionLevel)) return;

        // Wipes the secure database before the second attempt, so that attempt starts from
        // whatever state wipe leaves rather than the one that failed.
        wipeDatabase();

        if (initDatabase(protectionLevel)) return;

        // Both attempts failed; the error is reported as GENERAL_ERROR with no underlying cause
        // attached.
        throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Unable to init database"));
    }

    /**
     * Empties the database; ensureDatabase writes its defaults again.
     */
    public void emptyDatabase() {
        // Empty
        secureDb.empty();
    }

    /**
     * Forwards to the secure database; restoreFromBackup and the default writers also store tokens
     * through this method.
     */
    public void savePushToken(String pushToken) throws StorageException {
        secureDb.savePushToken(pushToken);
    }

    /**
     * Clears the flag in memory first, so the field is false even when the card store write below
     * fails.
     */
    public void resetMigrated() {
        this.migrated = false;
        try {
            // If open() never created the card store, the resulting NullPointerException is caught
            // and ignored like any other failure here.
            this.localDb.setUpdateDeviceInfoConverted(false);
        } catch (Exception e) {
        }
    }

    public JSONArray getFilesJson() throws StorageException { return secureDb.getFilesJson(); }

    public ArrayList<SdkFile> readSdkFiles() throws StorageException { return secureDb.readSdkFiles(); }

    /**
     * Returns NONE until open() has run, because the constructor sets that value.
     */
    public ProtectionLevel getCachedProtectionLevel() { return this.protectionLevel; }

    /**
     * open() treats a throw from this read as meaning no level has been saved yet.
     */
    public ProtectionLevel readProtectionLevel() throws StorageException { return secureDb.readProtectionLevel(); }

    public int getLcMessageCount() throws StorageException {
        return secureDb.getLcMessageCount();
    }

    public String getMobileAppInstanceId() throws StorageException { return secureDb.getMobileAppInstanceId(); }

    public boolean readRegistered() throws StorageException { return secureDb.readRegistered(); }

    public long getMobileAppId() throws StorageException { return secureDb.getMobileAppId(); }

    public String readSdkVersion() throws StorageException { return secureDb.readSdkVersion(); }

    /**
     * Returns three entries in a fixed order: the primary non-production certificate, then backup
     * 1, then backup 2. A read or parse failure for any one of them ends the whole call with that
     * exception.
     */
    public Certificate[] getNonProductionCertificates() throws StorageException {
        List<Certificate> result = new ArrayList<>();
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertNonProduction)));
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertNonProduction_Backup_1)));
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertNonProduction_Backup_2)));
        // The zero-length array only gives toArray the element type; the result has the list's
        // size, three here.
        return result.toArray(new Certificate[0]);
    }

    public OsType readOsType() throws StorageException { return secureDb.readOsType(); }

    public String readOsVersion() throws StorageException { return secureDb.readOsVersion(); }

    public String readModel() throws StorageException { return secureDb.readModel(); }

    public String readManufacturer() throws StorageException { return secureDb.readManufacturer(); }

    /**
     * Same layout as getNonProductionCertificates: primary, backup 1, backup 2, with any failure
     * ending the call.
     */
    public Certificate[] getProductionCertificates() throws StorageException {
        List<Certificate> result = new ArrayList<>();
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertProduction)));
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertProduction_Backup_1)));
        result.add(ErrorFactory.parseCertificate(secureDb.readCertificate(DataKey.kCertProduction_Backup_2)));
        return result.toArray(new Certificate[0]);
    }

    public String getServerKey() throws StorageException {
        return secureDb.getServerKey();
    }

    public PushTokenType readPushType() throws StorageException {
        return secureDb.readPushType();
    }

    public String readPushToken() throws StorageException {
        return secureDb.readPushToken();
    }

    /**
     * Deletes four card store tables one at a time; each failure is ignored so the remaining
     * tables are still tried. Only backupAll calls this, after the data has been copied.
     */
    private void dropTempTables() {
        try { this.localDb.deleteTable("TABLE_CONFIG"); } catch (StoreException ignored) { }
        try { this.localDb.deleteTable("TABLE_BLE"); } catch (StoreException ignored) { }
        try { this.localDb.deleteTable("TABLE_CARDS"); } catch (StoreException ignored) { }
        try { this.localDb.deleteTable("TABLE_ACTIVE"); } catch (StoreException ignored) { }
    }

    /**
     * Forwards to the secure database; backupAll calls it with the id it is given, and defaults
     * use -1.
     */
    public void setMobileAppId(long mobileAppId) throws StorageException {
        secureDb.setMobileAppId(mobileAppId);
    }

    /**
     * Writes the level through setProtectionLevel; initDatabase uses this path to store UNKNOWN,
     * while open() and the default writers use saveProtectionLevel.
     */
    public void setProtectionLevel(ProtectionLevel level) throws StorageException {
        secureDb.setProtectionLevel(level);
    }

    /**
     * Called by backupAll once for each converted card.
     */
    public void storeSdkFile(SdkFile emFile) throws StorageException {
        secureDb.storeSdkFile(emFile);
    }

    public void saveSdkVersion(String sdkVersion) throws StorageException {
        secureDb.saveSdkVersion(sdkVersion);
    }

    /**
     * Initializes the database tables for the given protection level.
     *
     * @param protectionLevel - current protection level
     * @return indication of successful initialization
     */
    private boolean initDatabase(ProtectionLevel protectionLevel) {
        try {
            // Everything below runs in one transaction, so a table that is only half created is
            // rolled back instead of left in the database.
            secureDb.beginTransaction();

            // NONE builds the full seven-table layout; every other level uses the three legacy
            // tables.
            if (protectionLevel == ProtectionLevel.NONE) {
                // Init tables
                if (!initTables()) {
                    secureDb.rollback();
                    return false;
                }
            } else {
                // Init legacy tables
                if (!initLegacyTables()) {
                    secureDb.rollback();
                    return false;
                }
            }

            // Validate protection level
            try {
                // Probes the stored protection level; if it cannot be read, UNKNOWN is written so
                // later reads succeed, and the next open() then applies its fallback choice.
                secureDb.getProtectionLevel();
            } catch (Exception e) {
                secureDb.setProtectionLevel(ProtectionLevel.UNKNOWN);
            }

            // Commit
            secureDb.commit();
            return true;
        } catch (Exception e) {
            try {
                secureDb.rollback();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public void saveOsVersion(String osVersion) throws StorageException {
        secureDb.saveOsVersion(osVersion);
    }

    public void saveModel(String model) throws StorageException {
        secureDb.saveModel(model);
    }

    /**
     * Legacy layout: SDK config, files and messages. A missing table is created, given new key
     * material and filled with defaults; an existing table only has its keys loaded. Returns false
     * when a magic word differs from the expected one, and throws on other failures.
     */
    private boolean initLegacyTables() throws StorageException {
        if (!secureDb.tableExists(TableId.TABLE_SDK_CONFIG)) {
            // Set and commit default values
            secureDb.createTable(TableId.TABLE_SDK_CONFIG);
            // Keys are written before the defaults in each branch, so every new table has its IV
            // and key entries stored before any values go in.
            writeTableKeys(TableId.TABLE_SDK_CONFIG);
            setDefaultValues(TableId.TABLE_SDK_CONFIG);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_SDK_CONFIG);
        }

        if (!secureDb.tableExists(TableId.TABLE_FILES)) {
            // Set and commit default values
            secureDb.createTable(TableId.TABLE_FILES);
            writeTableKeys(TableId.TABLE_FILES);
            setDefaultValues(TableId.TABLE_FILES);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_FILES);
        }

        if (!secureDb.tableExists(TableId.TABLE_LC_MESSAGES)) {
            // Set and commit default values
            secureDb.prepareMessageTable();
            secureDb.createIndexedTable(TableId.TABLE_LC_MESSAGES);
            // Create index
            try {
                // A failure to create the index is ignored; the table still gets keys and
                // defaults.
                secureDb.createIndex(TableId.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception ignored) {
            }
            writeTableKeys(TableId.TABLE_LC_MESSAGES);
            setDefaultValues(TableId.TABLE_LC_MESSAGES);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_LC_MESSAGES);
        }

        // Check database integrity
        if (!hasValidLegacyMagicWords()) return false;
        return true;
    }

    /**
     * Full layout for NONE. Registration, files and messages are created when absent; SDK config,
     * BLE config, device info and cert data are never created here, only their keys are loaded, so
     * a failed key load for them throws and makes initDatabase return false.
     */
    private boolean initTables() throws StorageException {
        // Load encryption keys from keystore
        verifyTableKeys(TableId.TABLE_SDK_CONFIG);

        if (!secureDb.tableExists(TableId.TABLE_REGISTRATION)) {
            // Set and commit default values
            secureDb.createTable(TableId.TABLE_REGISTRATION);
            // New keys are written and then loaded back into the key store slot before the
            // defaults are written.
            writeTableKeys(TableId.TABLE_REGISTRATION);
            verifyTableKeys(TableId.TABLE_REGISTRATION);
            writeTableDefaults(TableId.TABLE_REGISTRATION);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_REGISTRATION);
        }

        if (!secureDb.tableExists(TableId.TABLE_FILES)) {
            // Set and commit default values
            secureDb.createTable(TableId.TABLE_FILES);
            writeTableKeys(TableId.TABLE_FILES);
            verifyTableKeys(TableId.TABLE_FILES);
            writeTableDefaults(TableId.TABLE_FILES);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_FILES);
        }

        // Load encryption keys from keystore
        verifyTableKeys(TableId.TABLE_BLE_CONFIG);
        verifyTableKeys(TableId.TABLE_DEVICE_INFO);
        verifyTableKeys(TableId.TABLE_CERT_DATA);

        if (!secureDb.tableExists(TableId.TABLE_LC_MESSAGES)) {
            // Set and commit default values
            secureDb.prepareMessageTable();
            secureDb.createIndexedTable(TableId.TABLE_LC_MESSAGES);
            writeTableKeys(TableId.TABLE_LC_MESSAGES);
            verifyTableKeys(TableId.TABLE_LC_MESSAGES);
            // Create index
            try {
                // As in the legacy path, a failed index creation is ignored.
                secureDb.createIndex(TableId.TABLE_LC_MESSAGES, "index0", "val2");
            } catch (Exception ignored) {
            }
            writeTableDefaults(TableId.TABLE_LC_MESSAGES);
        } else {
            // Load encryption keys from keystore
            verifyTableKeys(TableId.TABLE_LC_MESSAGES);
        }

        // Check database integrity
        if (!checkMagicWords()) return false;

        // A cert data version that cannot be read is written as 1.
        try {
            // Try to get current cert data schema version
            secureDb.readVersion(DataKey.kCertDataVersion);
        } catch (Exception e) {
            secureDb.writeVersion(DataKey.kCertDataVersion, 1);
        }
        // A device info version that cannot be read is written as 1, which then triggers the
        // migration below; for example, a table with no version ends this method at version 2 with
        // the OS type set to UNKNOWN.
        try {
            // Try to get current device info schema version
            secureDb.readVersion(DataKey.kDeviceInfoDataVersion);
        } catch (Exception e) {
            // Add schema version
            secureDb.writeVersion(DataKey.kDeviceInfoDataVersion, 1);
        }
        // Device info version 1 moves to version 2 by resetting the OS type to UNKNOWN.
        // The version is written last, so a failure in between leaves version 1 and the migration
        // runs again on the next open.
        if (secureDb.readVersion(DataKey.kDeviceInfoDataVersion) == 1) {
            // Migrate to latest version
            saveOsType(OsType.UNKNOWN);
            // Update configuration version
            secureDb.writeVersion(DataKey.kDeviceInfoDataVersion, 2);
        }
        // Reached only after all seven magic words matched and the version entries were brought up
        // to date.
        return true;
    }

    /**
     * Defaults for the legacy layout, where SDK config holds everything the newer layout spreads
     * over several tables: magic word, version 1, cached protection level, registration
     * placeholders, device info and six default certificates. Files and messages only get their
     * magic word and version 1. Every failure, the unmatched-table case included, is rethrown as
     * one "Unable to set default values" error that does not carry the cause.
     */
    private void setDefaultValues(TableId tableId) throws StorageException {
        try {
            switch (tableId) {
                case TABLE_SDK_CONFIG: {
                    DataKey key = DataKey.kSdkConfigDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kSdkConfigDataVersion;
                    secureDb.writeVersion(key, 1);
                    // Saves the cached field, which open() set before ensureDatabase ran.
                    secureDb.saveProtectionLevel(this.protectionLevel);
                    saveRegistered(false);
                    // Placeholder values: instance id "NOT SET", app id -1 and a fixed server key
                    // string, to be replaced later through the setters.
                    setMobileAppInstanceId("NOT SET");
                    setMobileAppId(-1L);
                    setServerKey("AAAAAAAAAAA=");
                    saveOsType(Defaults.osType);
                    savePushToken("");
                    savePushType(Defaults.pushType);

                    DeviceInfo deviceInfo;
                    try {
                        // A device info failure is wrapped here but then caught below and replaced
                        // by the generic error, so its detail does not reach the caller.
                        deviceInfo = deviceInfoSource.getCurrentDeviceInfo();
                    } catch (DetailedSdkException ex) {
                        throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error fetching device infos", ex));
                    }
                    saveSdkVersion(deviceInfo.getSdkVersion());
                    saveModel(deviceInfo.getModel());
                    saveManufacturer(deviceInfo.getManufacturer());
                    saveOsVersion(deviceInfo.getOsVersion());
                    setWalletData(deviceInfo.getWalletData());
                    key = DataKey.kCertProduction;
                    // Each of the six certificate slots receives the default certificate the
                    // secure database supplies for that key.
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertProduction_Backup_1;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertProduction_Backup_2;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction_Backup_1;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction_Backup_2;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    return;
                }
                case TABLE_FILES: {
                    DataKey key = DataKey.kFileDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kFileDataVersion;
                    secureDb.writeVersion(key, 1);
                    return;
                }
                case TABLE_LC_MESSAGES: {
                    DataKey key = DataKey.kLcMessageDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kLcMessageDataVersion;
                    secureDb.writeVersion(key, 1);
                    return;
                }
                default:
                    throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error"));
            }
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    public void saveManufacturer(String manufacturer) throws StorageException {
        secureDb.saveManufacturer(manufacturer);
    }

    /**
     * Defaults for the newer split layout, one case per table; as in setDefaultValues, any failure
     * becomes a generic "Unable to set default values" error that does not carry the cause.
     */
    private void writeTableDefaults(TableId TableId) throws StorageException {
        try {
            switch (TableId) {
                case TABLE_REGISTRATION: {
                    DataKey key = DataKey.kRegistrationDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kRegistrationDataVersion;
                    secureDb.writeVersion(key, 1);
                    // Registration placeholders match the legacy ones: not registered, "NOT SET",
                    // -1 and the fixed server key string.
                    saveRegistered(false);
                    setMobileAppInstanceId("NOT SET");
                    setMobileAppId(-1L);
                    setServerKey("AAAAAAAAAAA=");
                    return;
                }
                case TABLE_SDK_CONFIG: {
                    DataKey key = DataKey.kSdkConfigDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kSdkConfigDataVersion;
                    secureDb.writeVersion(key, 1);
                    secureDb.saveProtectionLevel(this.protectionLevel);
                    return;
                }
                case TABLE_BLE_CONFIG: {
                    DataKey key = DataKey.kBleConfigDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kBleConfigDataVersion;
                    secureDb.writeVersion(key, 1);
                    return;
                }
                case TABLE_DEVICE_INFO: {
                    DataKey key = DataKey.kDeviceInfoDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kDeviceInfoDataVersion;
                    // Written directly as version 2, so a table filled here makes initTables read
                    // 2 and skip its 1-to-2 migration.
                    secureDb.writeVersion(key, 2);
                    saveOsType(Defaults.osType);
                    savePushToken("");
                    savePushType(Defaults.pushType);

                    DeviceInfo deviceInfo;
                    try {
                        deviceInfo = deviceInfoSource.getCurrentDeviceInfo();
                    } catch (DetailedSdkException ex) {
                        throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error fetching device infos", ex));
                    }
                    saveSdkVersion(deviceInfo.getSdkVersion());
                    saveModel(deviceInfo.getModel());
                    saveManufacturer(deviceInfo.getManufacturer());
                    saveOsVersion(deviceInfo.getOsVersion());
                    setWalletData(deviceInfo.getWalletData());
                    return;
                }
                // Cert data gets its magic word, version 1 and all six default certificates,
                // primary and backups for both production and non-production.
                case TABLE_CERT_DATA: {
                    DataKey key = DataKey.kCertDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kCertDataVersion;
                    secureDb.writeVersion(key, 1);
                    key = DataKey.kCertProduction;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertProduction_Backup_1;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertProduction_Backup_2;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction_Backup_1;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    key = DataKey.kCertNonProduction_Backup_2;
                    secureDb.writeCertificate(key, this.secureDb.getDefaultCertificate(key));
                    return;
                }
                case TABLE_FILES: {
                    DataKey key = DataKey.kFileDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kFileDataVersion;
                    secureDb.writeVersion(key, 1);
                    return;
                }
                case TABLE_LC_MESSAGES: {
                    DataKey key = DataKey.kLcMessageDataMagicWord;
                    secureDb.writeMagicWord(key, this.secureDb.getMagicWord(key));
                    key = DataKey.kLcMessageDataVersion;
                    secureDb.writeVersion(key, 1);
                    return;
                }
                default:
                    throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error"));
            }
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    /**
     * Creates fresh key material for a new table. Only SDK config (slot 1), registration (2),
     * files (3) and messages (7) are handled; any other table throws. The slot numbers match those
     * used by verifyTableKeys, so keys written here are found again on the next open.
     */
    private void writeTableKeys(TableId TableId) throws StorageException {
        try {
            int keyStoreStorageId;
            DataKey ivKey;
            DataKey keyKey;
            DataKey version;
            DataKey tableKey;
            switch (TableId) {
                case TABLE_SDK_CONFIG: {
                    keyStoreStorageId = 1;
                    ivKey = DataKey.kSdkConfigDataIv;
                    keyKey = DataKey.kSdkConfigDataKey;
                    version = DataKey.kSdkConfigDataKeyVersion;
                    tableKey = DataKey.kSdkConfigDataTableSecret;
                    break;
                }
                case TABLE_REGISTRATION: {
                    keyStoreStorageId = 2;
                    ivKey = DataKey.kRegistrationDataIv;
                    keyKey = DataKey.kRegistrationDataKey;
                    version = DataKey.kRegistrationDataKeyVersion;
                    tableKey = DataKey.kRegistrationDataTableSecret;
                    break;
                }
                case TABLE_FILES: {
                    keyStoreStorageId = 3;
                    ivKey = DataKey.kFileDataIv;
                    keyKey = DataKey.kFileDataKey;
                    version = DataKey.kFileDataKeyVersion;
                    tableKey = DataKey.kFileDataTableSecret;
                    break;
                }
                case TABLE_LC_MESSAGES: {
                    keyStoreStorageId = 7;
                    ivKey = DataKey.kLcMessageDataIv;
                    keyKey = DataKey.kLcMessageDataKey;
                    version = DataKey.kLcMessageDataKeyVersion;
                    tableKey = DataKey.kLcMessageDataTableSecret;
                    break;
                }
                default:
                    throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error"));
            }
            // The IV always comes from the key store's random source and is stored with the table.
            byte[] iv = keyStore.generateRandom();
            secureDb.writeIv(ivKey, iv);
            // Branches on the key store's isExportable state. When isExportable is false, the key is
            // made by the key store and written to the database with key version 1. A table
            // secret is also derived and stored, but only when the store is not persistent. When
            // isExportable is true, only the table secret is read from the key store slot.
            if (!keyStore.isExportable()) {
                byte[] key = keyStore.generateRandom();
                secureDb.writeKey(keyKey, key);
                secureDb.writeKeyVersion(version, 1);
                if (!keyStore.isPersistent()) {
                    byte[] secret = keyStore.wrapKey(keyStoreStorageId, iv, key);
                    secureDb.writeTableSecret(tableKey, secret);
                }
            } else {
                byte[] secret = keyStore.deriveKey(keyStoreStorageId, iv);
                secureDb.writeTableSecret(tableKey, secret);
            }
        } catch (Exception e) {
            // Wraps any failure as GENERAL_ERROR and keeps the cause, both inside the error and as
            // the exception's cause.
            throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e), e);
        }
    }

    /**
     * Replaces the current key store and gives the same instance to the secure database; it must
     * run before any table keys are written or loaded.
     */
    private void installKeyStore(ProtectionLevel protectionLevel) throws StorageException {
        try {
            this.keyStore = createKeyStore(protectionLevel);
        } catch (CardException ex) {
            // The CardException is turned into a generic storage error without its cause.
            throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Unable to init keystore"));
        }
        secureDb.setKeyStore(keyStore);
    }

    /**
     * Copies card store data into the secure database. It does nothing unless open() found a valid
     * card store. If anything fails before every card is stored, the SDK is unregistered, storage is
     * marked as not converted, and the method returns without setting the migrated flag or
     * dropping the card store's tables.
     */
    public void backupAll(long mobileAppId) {
        // Returns at once when open() did not find a valid card store, so nothing is copied and no
        // flags change.
        if (!this.databaseValid) return;

        try {
            // Attempt restore
            restoreFromBackup();
            // Store the mobile app id
            setMobileAppId(mobileAppId);
            // Get current cards
            List<WalletApplication> cards = localDb.loadApplications();
            // Get wallet cards
            ArrayList<SdkFile> emCards = toWalletCards(cards);
            // Add to backup
            for (SdkFile emCard : emCards) {
                storeSdkFile(emCard);
            }
        } catch (Exception e) {
            // On failure the SDK is marked not registered and the card store not converted; errors
            // from these two writes are ignored.
            try {
                saveRegistered(false);
                this.localDb.setStorageConverted(false);
            } catch (Exception ignored) {
            }
            return;
        }
        try {
            // Done
            this.localDb.setStorageConverted(true);
            try {
                // The flag is set in memory before the card store write, so it stays true even if
                // that write fails.
                this.migrated = true;
                this.localDb.setUpdateDeviceInfoConverted(true);
            } catch (Exception ignored) {
            }
            // Runs only after the converted marks are set, so the card store tables are dropped
            // only once their data has been copied.
            dropTempTables();
        } catch (Exception ignored) {
        }
    }

    /**
     * Forwards to the secure database; backupAll writes false through this method when copying
     * fails.
     */
    public void saveRegistered(boolean registered) throws StorageException {
        secureDb.saveRegistered(registered);
    }

    public void setServerKey(String serverKey) throws StorageException {
        secureDb.setServerKey(serverKey);
    }

    public void savePushType(PushTokenType mode) throws StorageException {
        secureDb.savePushType(mode);
    }

    public void saveRfInterfaces(RfInterfaces info) throws StorageException {
        secureDb.saveRfInterfaces(info);
    }

    /**
     * Forwards to the secure database; initTables stores UNKNOWN through this method when moving
     * device info from version 1 to 2.
     */
    public void saveOsType(OsType state) throws StorageException {
        secureDb.saveOsType(state);
    }

    /**
     * Forwards to putSdkFile on the secure database, a different call from the storeSdkFile that
     * backupAll uses.
     */
    public void putSdkFile(SdkFile emFile) throws StorageException {
        secureDb.putSdkFile(emFile);
    }

    public void setWalletData(WalletData data) throws StorageException {
        secureDb.setWalletData(data);
    }

    /**
     * Reads a version by integer key, unlike the DataKey-based version reads used during
     * initialization.
     */
    public int readTableVersion(int key) throws StorageException {
        return secureDb.readTableVersion(key);
    }

    /**
     * Loads a table's key material from the database into the key store slot. Slots 1 to 7 are, in
     * order: SDK config, registration, files, cert data, BLE config, device info, messages. When
     * the key store is persistent, an empty secret is passed instead of reading the stored one. Any
     * failure is rethrown as GENERAL_ERROR with its cause.
     */
    private void verifyTableKeys(TableId TableId) throws StorageException {
        try {
            int keyStoreStorageId;
            DataKey ivKey;
            DataKey keyKey;
            DataKey version;
            DataKey tableKey;
            switch (TableId) {
                case TABLE_SDK_CONFIG: {
                    keyStoreStorageId = 1;
                    ivKey = DataKey.kSdkConfigDataIv;
                    keyKey = DataKey.kSdkConfigDataKey;
                    version = DataKey.kSdkConfigDataKeyVersion;
                    tableKey = DataKey.kSdkConfigDataTableSecret;
                    break;
                }
                case TABLE_REGISTRATION: {
                    keyStoreStorageId = 2;
                    ivKey = DataKey.kRegistrationDataIv;
                    keyKey = DataKey.kRegistrationDataKey;
                    version = DataKey.kRegistrationDataKeyVersion;
                    tableKey = DataKey.kRegistrationDataTableSecret;
                    break;
                }
                case TABLE_FILES: {
                    keyStoreStorageId = 3;
                    ivKey = DataKey.kFileDataIv;
                    keyKey = DataKey.kFileDataKey;
                    version = DataKey.kFileDataKeyVersion;
                    tableKey = DataKey.kFileDataTableSecret;
                    break;
                }
                case TABLE_CERT_DATA: {
                    keyStoreStorageId = 4;
                    ivKey = DataKey.kCertDataIv;
                    keyKey = DataKey.kCertDataKey;
                    version = DataKey.kCertDataKeyVersion;
                    tableKey = DataKey.kCertDataTableSecret;
                    break;
                }
                case TABLE_BLE_CONFIG: {
                    keyStoreStorageId = 5;
                    ivKey = DataKey.kBleConfigDataIv;
                    keyKey = DataKey.kBleConfigDataKey;
                    version = DataKey.kBleConfigDataKeyVersion;
                    tableKey = DataKey.kBleConfigDataTableSecret;
                    break;
                }
                case TABLE_DEVICE_INFO: {
                    keyStoreStorageId = 6;
                    ivKey = DataKey.kDeviceInfoDataIv;
                    keyKey = DataKey.kDeviceInfoDataKey;
                    version = DataKey.kDeviceInfoDataKeyVersion;
                    tableKey = DataKey.kDeviceInfoDataTableSecret;
                    break;
                }
                case TABLE_LC_MESSAGES: {
                    keyStoreStorageId = 7;
                    ivKey = DataKey.kLcMessageDataIv;
                    keyKey = DataKey.kLcMessageDataKey;
                    version = DataKey.kLcMessageDataKeyVersion;
                    tableKey = DataKey.kLcMessageDataTableSecret;
                    break;
                }
                default:
                    throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error"));
            }
            // The IV is read for every table, whichever branch follows.
            byte[] iv = this.secureDb.readIv(ivKey);
            byte[] key;
            byte[] secret;
            if (this.keyStore.isPersistent()) {
                secret = new byte[0];
            } else {
                // Read encryption key from DB
                secret = this.secureDb.readTableSecret(tableKey);
            }
            // Without an exportable key store, the raw key and its version come from the database
            // and are stored into the slot; with one, only the secret and IV are imported and no
            // key is read.
            if (!this.keyStore.isExportable()) {
                // Read version and encryption key from DB
                this.secureDb.readKeyVersion(version);
                key = this.secureDb.readKey(keyKey);
                // Update keystore
                this.keyStore.storeKey(keyStoreStorageId, secret, iv, key);
            } else {
                // Sync key store
                this.keyStore.importKey(keyStoreStorageId, secret, iv);
            }
        } catch (Exception e) {
            throw new StorageException(ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error", e), e);
        }
    }

    /**
     * Compares the stored magic words of the three legacy tables with the expected ones, in the
     * same order they are created, and returns false at the first mismatch.
     */
    private boolean hasValidLegacyMagicWords() throws StorageException {
        DataKey key = DataKey.kSdkConfigDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kFileDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kLcMessageDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        return true;
    }

    /**
     * Same check for all seven tables of the full layout: SDK config, registration, files, BLE
     * config, device info, cert data and messages.
     */
    private boolean checkMagicWords() throws StorageException {
        DataKey key = DataKey.kSdkConfigDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kRegistrationDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kFileDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kBleConfigDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kDeviceInfoDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kCertDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        key = DataKey.kLcMessageDataMagicWord;
        if (!this.secureDb.readMagicWord(key).equals(this.secureDb.getMagicWord(key))) return false;

        return true;
    }

    /**
     * Called only from ensureDatabase, between the two initialization attempts.
     */
    private void wipeDatabase() {
        this.secureDb.wipe();
    }

    /**
     * Copies the push token, registered flag, instance id and wallet data from the card store. A
     * push token that is missing or cannot be read is skipped. When one is present, the push type
     * is set to GCM before the push token is stored. A failure in any of the other three values aborts
     * the restore.
     */
    private void restoreFromBackup() throws WrappedException {
        try {
            try {
                String secret = this.localDb.getGcmToken();
                // A null token leaves both the push type and the token unchanged.
                if (secret != null) {
                    savePushType(PushTokenType.GCM);
                    savePushToken(secret);
                }
            } catch (StorageException | StoreException ignored) {
            }
            try {
                // Only StoreException is caught here; a StorageException from saving goes to the
                // outer catch, which wraps it the same way.
                saveRegistered(this.localDb.isRegistered());
            } catch (StoreException e) {
                throw new WrappedException(e);
            }
            try {
                setMobileAppInstanceId(this.localDb.getWalletInstanceId());
            } catch (StorageException | StoreException e) {
                throw new WrappedException(e);
            }
            try {
                // The card store's device key is parsed into wallet data before it is saved.
                setWalletData(ErrorFactory.parseWalletData(this.localDb.getDeviceKey()));
            } catch (StorageException | StoreException e) {
                throw new WrappedException(e);
            }
        } catch (Exception e) {
            // Every failure leaves this method as a WrappedException, which backupAll handles as a
            // failed copy.
            throw new WrappedException(e);
        }
    }

    /**
     * Converts card store applications to SDK files. A null list gives an empty result. Only
     * top-level entries, those whose parent id is null or empty, that are not media definitions
     * are converted; for example, an app with parent "A" and a media definition are both skipped.
     * An entry that fails conversion is dropped, while any other exception is wrapped.
     */
    private ArrayList<SdkFile> toWalletCards(List<WalletApplication> cardApps) throws WrappedException {
        ArrayList<SdkFile> result = new ArrayList<>(0);
        if (cardApps == null) return result;
        try {
            for (WalletApplication app : cardApps) {
                // Only if top level and not media definitions
                if ((app.getParentId() == null || app.getParentId().isEmpty()) && !app.isMediaDefinition()) {
                    SdkFile file;
                    try {
                        file = SdkFile.fromWalletApplication(app);
                    } catch (SdkFileException ignored) {
                        // A conversion failure skips only this entry; the loop goes on with the
                        // rest.
                        continue;
                    }
                    result.add(file);
                }
            }
            return result;
        } catch (Exception e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Brings all six stored certificates in line with the defaults the secure database supplies.
     * Each slot is read and written on its own, and every failure is ignored, so one bad slot does
     * not stop the others. A value is written only when the stored one differs from the default.
     */
    private void syncCertificates() {
        // Read stored production certificates
        String internalProd = "";
        try {
            internalProd = this.secureDb.readCertificate(DataKey.kCertProduction);
        } catch (Exception ignored) {
        }
        String internalProdBack1 = "";
        try {
            internalProdBack1 = this.secureDb.readCertificate(DataKey.kCertProduction_Backup_1);
        } catch (Exception ignored) {
        }
        String internalProdBack2 = "";
        try {
            internalProdBack2 = this.secureDb.readCertificate(DataKey.kCertProduction_Backup_2);
        } catch (Exception ignored) {
        }

        // Read stored non-production certificates
        String internalNonProd = "";
        try {
            internalNonProd = this.secureDb.readCertificate(DataKey.kCertNonProduction);
        } catch (Exception ignored) {
        }
        String internalNonProdBack1 = "";
        try {
            internalNonProdBack1 = this.secureDb.readCertificate(DataKey.kCertNonProduction_Backup_1);
        } catch (Exception ignored) {
        }
        String internalNonProdBack2 = "";
        try {
            internalNonProdBack2 = this.secureDb.readCertificate(DataKey.kCertNonProduction_Backup_2);
        } catch (Exception ignored) {
        }

        // Store production certificates
        try {
            // Writes only on a difference, so a slot that already holds the default is left
            // untouched.
            DataKey key = DataKey.kCertProduction;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalProd.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }
        try {
            DataKey key = DataKey.kCertProduction_Backup_1;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalProdBack1.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }
        try {
            DataKey key = DataKey.kCertProduction_Backup_2;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalProdBack2.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }

        // Store non production certificates
        try {
            // The non-production slots follow the same compare-then-write pattern as the
            // production ones.
            DataKey key = DataKey.kCertNonProduction;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalNonProd.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }
        try {
            DataKey key = DataKey.kCertNonProduction_Backup_1;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalNonProdBack1.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }
        try {
            DataKey key = DataKey.kCertNonProduction_Backup_2;
            String prod = this.secureDb.getDefaultCertificate(key);
            if (!internalNonProdBack2.equals(prod)) {
                this.secureDb.writeCertificate(key, prod);
            }
        } catch (Exception ignored) {
        }
    }
}
