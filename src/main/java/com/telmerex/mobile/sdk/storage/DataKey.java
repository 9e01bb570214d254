/*
 * Tags each secure-database value with the table it belongs to. SecureDatabase reads that table
 * through getTable to pick where a value lives and which table index encrypts it, and passes the
 * constant to the storage layout to get its record name.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.storage.StorageKeys.TableId;

/**
 * The values of the SDK's secure database, each with the table that holds it.
 */
public enum DataKey {
    /**
     * The first seven groups repeat one pattern per table, in the order version, magic word, IV,
     * key, key version, table secret. SecureDatabase.readTableVersion walks values() in
     * declaration order and takes the first key whose version-table index matches, so reordering
     * constants can change its answer.
     */
    kSdkConfigDataVersion(TableId.TABLE_SDK_CONFIG),
    kSdkConfigDataMagicWord(TableId.TABLE_SDK_CONFIG),
    kSdkConfigDataIv(TableId.TABLE_SDK_CONFIG),
    kSdkConfigDataKey(TableId.TABLE_SDK_CONFIG),
    kSdkConfigDataKeyVersion(TableId.TABLE_SDK_CONFIG),
    kSdkConfigDataTableSecret(TableId.TABLE_SDK_CONFIG),
    kRegistrationDataVersion(TableId.TABLE_REGISTRATION),
    kRegistrationDataMagicWord(TableId.TABLE_REGISTRATION),
    kRegistrationDataIv(TableId.TABLE_REGISTRATION),
    kRegistrationDataKey(TableId.TABLE_REGISTRATION),
    kRegistrationDataKeyVersion(TableId.TABLE_REGISTRATION),
    kRegistrationDataTableSecret(TableId.TABLE_REGISTRATION),
    kFileDataVersion(TableId.TABLE_FILES),
    kFileDataMagicWord(TableId.TABLE_FILES),
    kFileDataIv(TableId.TABLE_FILES),
    kFileDataKey(TableId.TABLE_FILES),
    kFileDataKeyVersion(TableId.TABLE_FILES),
    kFileDataTableSecret(TableId.TABLE_FILES),
    kBleConfigDataVersion(TableId.TABLE_BLE_CONFIG),
    kBleConfigDataMagicWord(TableId.TABLE_BLE_CONFIG),
    kBleConfigDataIv(TableId.TABLE_BLE_CONFIG),
    kBleConfigDataKey(TableId.TABLE_BLE_CONFIG),
    kBleConfigDataKeyVersion(TableId.TABLE_BLE_CONFIG),
    kBleConfigDataTableSecret(TableId.TABLE_BLE_CONFIG),
    kDeviceInfoDataVersion(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoDataMagicWord(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoDataIv(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoDataKey(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoDataKeyVersion(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoDataTableSecret(TableId.TABLE_DEVICE_INFO),
    kCertDataVersion(TableId.TABLE_CERT_DATA),
    kCertDataMagicWord(TableId.TABLE_CERT_DATA),
    kCertDataIv(TableId.TABLE_CERT_DATA),
    kCertDataKey(TableId.TABLE_CERT_DATA),
    kCertDataKeyVersion(TableId.TABLE_CERT_DATA),
    kCertDataTableSecret(TableId.TABLE_CERT_DATA),
    kLcMessageDataVersion(TableId.TABLE_LC_MESSAGES),
    kLcMessageDataMagicWord(TableId.TABLE_LC_MESSAGES),
    kLcMessageDataIv(TableId.TABLE_LC_MESSAGES),
    kLcMessageDataKey(TableId.TABLE_LC_MESSAGES),
    kLcMessageDataKeyVersion(TableId.TABLE_LC_MESSAGES),
    kLcMessageDataTableSecret(TableId.TABLE_LC_MESSAGES),
    /**
     * Protection level that SecureDatabase.saveProtectionLevel keeps unencrypted;
     * kDeviceInfoSecurityCategory below is a separate record written through the encrypted path.
     */
    kCurrentSecurityCategory(TableId.TABLE_SDK_CONFIG),
    /**
     * Production and non-production certificates, each as a main slot and two backups, all tagged
     * with the certificate table.
     */
    kCertProduction(TableId.TABLE_CERT_DATA),
    kCertProduction_Backup_1(TableId.TABLE_CERT_DATA),
    kCertProduction_Backup_2(TableId.TABLE_CERT_DATA),
    kCertNonProduction(TableId.TABLE_CERT_DATA),
    kCertNonProduction_Backup_1(TableId.TABLE_CERT_DATA),
    kCertNonProduction_Backup_2(TableId.TABLE_CERT_DATA),
    kIsRegistered(TableId.TABLE_REGISTRATION),
    kBleRegistered(TableId.TABLE_REGISTRATION),
    kHceRegistered(TableId.TABLE_REGISTRATION),
    kMobileInstanceId(TableId.TABLE_REGISTRATION),
    kMobileAppId(TableId.TABLE_REGISTRATION),
    kDeviceId(TableId.TABLE_DEVICE_INFO),
    kPhoneVendor(TableId.TABLE_DEVICE_INFO),
    kPhoneModel(TableId.TABLE_DEVICE_INFO),
    kOsVersion(TableId.TABLE_DEVICE_INFO),
    kSdkVersion(TableId.TABLE_DEVICE_INFO),
    kPushType(TableId.TABLE_DEVICE_INFO),
    kPushToken(TableId.TABLE_DEVICE_INFO),
    kBleSupported(TableId.TABLE_DEVICE_INFO),
    kHceSupported(TableId.TABLE_DEVICE_INFO),
    kOsType(TableId.TABLE_DEVICE_INFO),
    kDeviceInfoSecurityCategory(TableId.TABLE_DEVICE_INFO),
    kBleRole(TableId.TABLE_BLE_CONFIG),
    kRSSI(TableId.TABLE_BLE_CONFIG),
    kBlePowerLevel(TableId.TABLE_BLE_CONFIG);

    /**
     * SecureDatabase falls back to the SDK config table when this table does not exist, so the
     * value is not always stored here.
     */
    private final TableId table;

    DataKey(TableId table) {
        this.table = table;
    }

    /**
     * Package-private and read by SecureDatabase.put and get. When the layout does not name a
     * constant, SecureDatabase uses name() as the record id, so renaming such a constant leaves
     * its stored value under the old id.
     */
    TableId getTable() {
        return table;
    }
}
