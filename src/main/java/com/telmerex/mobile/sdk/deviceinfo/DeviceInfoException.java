package com.telmerex.mobile.sdk.deviceinfo;

import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.common.OperationResult;

/*
 * This class represents the device info family of exceptions.
 */
public class DeviceInfoException extends CoreException
{
  /**
   * Constructor of our class
   *
   * @param info contains error details of current exception.
   */
  public DeviceInfoException(OperationResult info)
  {
    // The error details are kept by CoreException and read back through getError.
    super(info);
  }

  /**
   * Overridden only to expose the error details as OperationResult through this exception type.
   */
  @Override
  public OperationResult getError()
  {
    return super.getError();
  }
}
