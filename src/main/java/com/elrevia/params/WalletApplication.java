package com.elrevia.params;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A wallet application record of the legacy store: its info, its parent (for a media definition)
 * and its metadata.
 */
public class WalletApplication extends WalletApplicationInfo {
  private String parentId;
  private boolean mediaDefinition;
  private WalletMetadata metadata;

  public WalletApplication(String walletAppId, String metadataVersion, AppStatus status, int qualifier,
                           String parentId, boolean mediaDefinition, WalletMetadata metadata) {
    super(walletAppId, metadataVersion, status, qualifier);
    this.parentId = parentId;
    this.mediaDefinition = mediaDefinition;
    this.metadata = metadata;
  }

  public String getParentId() {
    return parentId;
  }

  public boolean isMediaDefinition() {
    return mediaDefinition;
  }

  public WalletMetadata getMetadata() {
    return metadata;
  }

  /**
   * Reads a record stored as UTF-8 JSON: walletAppId, metadataVersion, appStatus, qualifier,
   * optional parentId and mediaDefinition, and metadata {name, icon, description,
   * customParameters}.
   */
  public static WalletApplication deserialise(byte[] data) throws Exception {
    // Malformed JSON, or a missing walletAppId, metadataVersion, appStatus, qualifier or metadata,
    // throws a JSONException.
    JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
    JSONObject meta = json.getJSONObject("metadata");
    Map<String, Object> custom = new HashMap<>();
    // customParameters is optional; without it the map is empty, never null.
    JSONObject params = meta.optJSONObject("customParameters");
    if (params != null) {
      for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // Values are kept as org.json returns them, so nested objects stay JSONObject or
        // JSONArray.
        custom.put(key, params.get(key));
      }
    }
    // Absent display fields become null rather than an empty string.
    WalletMetadata metadata = new WalletMetadata(meta.optString("name", null), meta.optString("icon", null),
        meta.optString("description", null), custom);
    // An appStatus that is not an exact constant name makes valueOf throw
    // IllegalArgumentException.
    return new WalletApplication(json.getString("walletAppId"), json.getString("metadataVersion"),
        AppStatus.valueOf(json.getString("appStatus")), json.getInt("qualifier"), json.optString("parentId", null),
        json.optBoolean("mediaDefinition", false), metadata);
  }
}
