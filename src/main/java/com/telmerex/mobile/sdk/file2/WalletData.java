package com.telmerex.mobile.sdk.file2;

import org.json.JSONObject;

/**
 * Data kept in the SDK's storage as a JSON object, such as the wallet data taken over from the
 * legacy store.
 */
public final class WalletData {
   private final JSONObject json;

   public WalletData(JSONObject json) {
      this.json = json;
   }

   /**
    * Returns the held object itself, so changes made to it change this data.
    */
   public static JSONObject toJson(WalletData data) {
      return data.json;
   }
}
