package com.telmerex.mobile.sdk.file2;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Thrown by file conversions; it carries the SdkError2 that describes the failure.
 */
public class SdkFileException extends SdkException2 {
   public SdkFileException(SdkError2 error) {
      super(error);
   }

   /**
    * Only passes the call on to the superclass.
    */
   @Override
   public SdkError2 getError() {
      return super.getError();
   }
}
