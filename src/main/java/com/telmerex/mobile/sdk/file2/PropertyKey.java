package com.telmerex.mobile.sdk.file2;

/**
 * Keys of the file properties the SDK itself reads; the backend sends them as system parameter
 * names of the same spelling.
 */
public enum PropertyKey {
   /**
    * Constant names must equal the backend's system parameter names, since FileProperty maps them
    * with valueOf.
    */
   displayName,
   icon,
   description,
   vcp,
   rfInterfaceBleEnabled,
   rfInterfaceHceEnabled;

   public String getName() {
      return this.name();
   }
}
