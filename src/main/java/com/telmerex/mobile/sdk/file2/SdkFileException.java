package com.telmerex.mobile.sdk.file2;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.api.SdkError;

/**
 * Thrown by file conversions; it carries the SdkError that describes the failure.
 */
public class SdkFileException extends SdkException2 {
   public SdkFileException(SdkError error) {
      super(error);
   }

   /**
    * Only passes the call on to the superclass.
    */
   @Override
   public SdkError getError() {
      return super.getError();
   }
}
