/*
 * Gathers pending DeviceInfo updates in a deque and merges them into one entry on every enqueue;
 * flush takes that entry, sends it through SdkController and remembers it as the current value.
 * createFromBuild combines live Build fields with controller values, while createFromStorage uses
 * only saved values. A DetailedSdkException from the controller is rethrown as DeviceInfoException
 * carrying the same error.
 */
package com.telmerex.mobile.sdk.deviceinfo;

import android.os.Build;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.util.concurrent.LinkedBlockingDeque;

public class DeviceInfoCache
{
  /**
   * enqueue and enqueueFirst merge down to a single entry after each insert, so the queue holds at
   * most one entry between calls.
   */
  private LinkedBlockingDeque<DeviceInfo> queue;
  private SdkController controller;
  /**
   * Stays null until a flush finds a valid entry.
   */
  private DeviceInfo current;

  public DeviceInfoCache(SdkController controller)
  {
    this.controller = controller;
    queue = new LinkedBlockingDeque<>(11);
    current = null;
  }

  // Collapses all queued entries into one; later non-null values overwrite earlier ones.
  private DeviceInfo mergeQueue()
  {
    // The migration flag is sticky: once any entry has it, the merged entry keeps it, whatever
    // later entries say.
    boolean useMigrationMode = false;
    DeviceInfo qi = null;
    // Fields that are null in every entry keep this new object's values; for example, [A{model=X,
    // osVersion=10}, B{model=Y}] merges to model Y and osVersion 10.
    DeviceInfo merged = new DeviceInfo();
    while(!queue.isEmpty())
    {
      qi = queue.poll();
      if(qi.getManufacturer() != null) merged.setManufacturer(qi.getManufacturer());
      if(qi.getPushTokenType() != null) merged.setPushTokenType(qi.getPushTokenType());
      if(qi.getModel() != null) merged.setModel(qi.getModel());
      if(qi.getOsVersion() != null) merged.setOsVersion(qi.getOsVersion());
      if(qi.getProtectionLevel() != null) merged.setProtectionLevel(qi.getProtectionLevel());
      if(qi.getPushToken() != null) merged.setPushToken(qi.getPushToken());
      if(qi.getRfInterfaces() != null) merged.setRfInterfaces(qi.getRfInterfaces());
      if(qi.getOsType() != null) merged.setOsType(qi.getOsType());
      if(qi.getSdkVersion() != null) merged.setSdkVersion(qi.getSdkVersion());
      if(qi.isMigrationMode()) useMigrationMode = true;
    }
    if(useMigrationMode) merged.setMigrationMode(true);
    return merged;
  }

  public void clear()
  {
    // Only pending updates are dropped; current keeps its last value.
    queue.clear();
  }

  /**
   * Reads live platform values from Build, while createFromStorage reads the values stored
   * earlier.
   */
  public DeviceInfo createFromBuild() throws DeviceInfoException
  {
    try
    {
      // The OS type is fixed to ANDROID, while SDK version, push data, security category and RF
      // interfaces come from the controller.
      return new DeviceInfo(Build.MANUFACTURER,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            controller.getSdkVersion(),
                            controller.getSavedPushType(),
                            controller.getSavedPushToken(),
                            controller.getCachedSecurityCategory(),
                            OsType.ANDROID,
                            controller.getSupportedRfInterfaces());
    }
    catch(DetailedSdkException ex)
    {
      throw new DeviceInfoException(ex.getError());
    }
  }

  public DeviceInfo createFromStorage() throws DeviceInfoException
  {
    try
    {
      return new DeviceInfo(controller.getSavedManufacturer(),
                            controller.getSavedModel(),
                            controller.getSavedOsVersion(),
                            controller.getSavedSdkVersion(),
                            controller.getSavedPushType(),
                            controller.getSavedPushToken(),
                            controller.getSavedSecurityCategory(),
                            controller.getSavedOsType(),
                            controller.getSavedRfInterfaces());
    }
    catch(DetailedSdkException ex)
    {
      throw new DeviceInfoException(ex.getError());
    }
  }

  public DeviceInfo getCurrent() throws DeviceInfoException
  {
    // Throws until a flush has stored a valid entry.
    if(current == null)
    {
      OperationResult err = ErrorFactory.create(ResultCode.GENERAL_ERROR, "device info should not be null");
      throw new DeviceInfoException(err);
    }
    return current;
  }

  public void flush() throws DeviceInfoException
  {
    // An empty queue makes flush a no-op with no error.
    if(queue.isEmpty()) return;
    try
    {
      // The entry is removed before it is checked or sent, so an invalid entry or a failed send is
      // not retried by a later flush.
      DeviceInfo inQueue = queue.poll();
      if(inQueue == null)
      {
        OperationResult err = ErrorFactory.create(ResultCode.GENERAL_ERROR, "device info should not be null");
        throw new DeviceInfoException(err);
      }
      // entries outside migration mode are merged onto the stored device info
      if(!inQueue.isMigrationMode())
      {
        // Entries in migration mode skip this step and are used as they are.
        inQueue = DeviceInfo.merge(controller.getSavedDeviceInfo(), inQueue);
      }
      // An invalid entry is dropped: it neither becomes current nor is sent.
      if(inQueue.isValid())
      {
        // current is set before sending, so a send failure still leaves it updated.
        current = inQueue;
        controller.sendDeviceInfo(inQueue);
      }
    }
    catch(DetailedSdkException ex)
    {
      throw new DeviceInfoException(ex.getError());
    }
  }

  public void enqueue(DeviceInfo info)
  {
    queue.add(info);
    DeviceInfo merged = mergeQueue();
    // The merged result goes back as the only entry.
    queue.add(merged);
  }

  public void enqueueFirst(DeviceInfo info)
  {
    // Placed ahead of pending entries, so queued values overwrite it in the merge; for example, a
    // queued pushToken T1 plus enqueueFirst of {pushToken=T2, model=M} gives token T1 and model M.
    queue.addFirst(info);
    DeviceInfo merged = mergeQueue();
    queue.add(merged);
  }
}
