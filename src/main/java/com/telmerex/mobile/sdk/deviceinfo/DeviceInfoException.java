package com.telmerex.mobile.sdk.deviceinfo;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.common.SdkError2;

/*
 * This class represents the device info family of exceptions.
 */
public class DeviceInfoException extends SdkException2
{
  /**
   * Constructor of our class
   *
   * @param info contains error details of current exception.
   */
  public DeviceInfoException(SdkError2 info)
  {
    // The error details are kept by SdkException2 and read back through getError.
    super(info);
  }

  /**
   * Overridden only to expose the error details as SdkError2 through this exception type.
   */
  @Override
  public SdkError2 getError()
  {
    return super.getError();
  }
}
