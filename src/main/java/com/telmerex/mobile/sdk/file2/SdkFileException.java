package com.telmerex.mobile.sdk.file2;

import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Thrown by file conversions; it carries the OperationResult that describes the failure.
 */
public class SdkFileException extends CoreException {
   public SdkFileException(OperationResult error) {
      super(error);
   }

   /**
    * Only passes the call on to the superclass.
    */
   @Override
   public OperationResult getError() {
      return super.getError();
   }
}
