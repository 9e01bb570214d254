package com.cynefen.sdk.onair.model;

/**
 * Confirms to the server that a control lock took its configuration: the encrypted configuration
 * and, when it had additional payloads, the whole configuration echoed back.
 */
public class CynefenControlLockConfigSaveRequestBody {
    private String encryptedConfig;
    /**
     * Set only when the configuration had additional payloads; otherwise it stays null and only
     * encryptedConfig is sent.
     */
    private CynefenControlLockConfigResponse configEcho;

    public String getEncryptedConfig() {
        return encryptedConfig;
    }

    public void setEncryptedConfig(String encryptedConfig) {
        this.encryptedConfig = encryptedConfig;
    }

    public CynefenControlLockConfigResponse getConfigEcho() {
        return configEcho;
    }

    public void setConfigEcho(CynefenControlLockConfigResponse configEcho) {
        this.configEcho = configEcho;
    }
}
