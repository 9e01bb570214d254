/*
 * Holds a wallet application's id, metadata version, status and an integer qualifier, all set once
 * by the constructor and read back only through getters.
 */
package com.elrevia.params;

public class WalletApplicationInfo {
  private String walletAppId;
  private String metadataVersion;
  private String appStatus;
  private int qualifier;

  public WalletApplicationInfo(String walletAppId, String metadataVersion, AppStatus status, int qualifier) {
    this.walletAppId = walletAppId;
    this.metadataVersion = metadataVersion;
    // Only the status name is kept, so a null status fails here at construction.
    this.appStatus = status.getName();
    this.qualifier = qualifier;
  }

  public String getAppStatus() {
    return appStatus;
  }

  public String getMetadataVersion() {
    return metadataVersion;
  }

  public int getQualifier() {
    return qualifier;
  }

  public String getWalletAppId() {
    return walletAppId;
  }
}
