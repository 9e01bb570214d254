/*
 * Names the plugin configuration table's records: SecureDatabase uses each constant's name as its
 * record id in that table.
 */
package com.telmerex.mobile.sdk.database;

/**
 * The values of the plugin database's configuration, each for the table it describes.
 */
public enum DbKey {
    kDbConfigDataVersion(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kDbConfigIv(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kDbConfigKey(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kDbConfigKeyVersion(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kDbConfigMagicWord(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kDbConfigTableSecret(Schema.TableName.TABLE_PLUGIN_CONFIG),
    kPluginFilesDataVersion(Schema.TableName.TABLE_PLUGIN_FILES),
    kPluginFilesIv(Schema.TableName.TABLE_PLUGIN_FILES),
    kPluginFilesKey(Schema.TableName.TABLE_PLUGIN_FILES),
    kPluginFilesKeyVersion(Schema.TableName.TABLE_PLUGIN_FILES),
    kPluginFilesMagicWord(Schema.TableName.TABLE_PLUGIN_FILES),
    kkPluginFilesTableSecret(Schema.TableName.TABLE_PLUGIN_FILES);

    /**
     * The table whose key id seals the record's sealed values, so kPluginFilesMagicWord is kept in
     * the configuration table but sealed under key 11.
     */
    private final Schema.TableName table;

    DbKey(Schema.TableName table) {
        this.table = table;
    }

    Schema.TableName getTable() {
        return table;
    }
}
