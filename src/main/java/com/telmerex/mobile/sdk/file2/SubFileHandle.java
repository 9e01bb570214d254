package com.telmerex.mobile.sdk.file2;

/**
 * A sub file that a reader wrote or read, by its file identifier.
 */
public final class SubFileHandle {
   private final FileIdentifier fileIdentifier;

   /**
    * The identifier is kept as given; null is not rejected here.
    */
   public SubFileHandle(FileIdentifier fileIdentifier) {
      this.fileIdentifier = fileIdentifier;
   }

   public FileIdentifier getFileIdentifier() {
      return this.fileIdentifier;
   }
}
