/*
 * Filled by WalletApplication.deserialise; name, icon and description are null when the metadata
 * JSON lacks them.
 */
package com.elrevia.params;

import java.util.Map;

/**
 * Display data and custom parameters of a wallet application.
 */
public class WalletMetadata {
  private String name;
  private String icon;
  private String description;
  private Map<String, Object> customParameters;

  public WalletMetadata(String name, String icon, String description, Map<String, Object> customParameters) {
    this.name = name;
    this.icon = icon;
    this.description = description;
    this.customParameters = customParameters;
  }

  public String getName() {
    return name;
  }

  public String getIcon() {
    return icon;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns the very map the constructor received, so changes made through it show in this object.
   */
  public Map<String, Object> getCustomParameters() {
    return customParameters;
  }
}
