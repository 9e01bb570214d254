package com.telmerex.mobile.sdk.database;

/**
 * The tables of the plugin database.
 */
public final class Schema {

    public enum TableName {
        /**
         * Key ids must not be 0, because SecureDatabase stores values under key id 0 unsealed.
         */
        TABLE_PLUGIN_CONFIG("PLUGIN_CONFIG", 10),
        TABLE_PLUGIN_FILES("PLUGIN_FILES", 11);

        private final String table;
        private final int keyId;

        TableName(String table, int keyId) {
            this.table = table;
            this.keyId = keyId;
        }

        String getTable() {
            return table;
        }

        // the key store record that holds the table's key
        int getKeyId() {
            return keyId;
        }
    }

    private Schema() {
    }
}
