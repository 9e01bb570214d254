/*
 * Fans SDK events out to five kinds of registered application listeners: NEON file, reader, LC
 * message, SDK interface and backend. Each notify method returns at once if its list is empty.
 * Otherwise it converts the internal types (OperationResult, SdkFile, BleRole, FileEncoding,
 * IdMode, InterfaceState) into the public API types and submits one task per listener to a shared
 * cached thread pool. Only the two reader-connect notifications wait for their tasks. All others
 * are fire-and-forget, so listeners may run concurrently and in any order. The controller is read
 * only by the four file read/write notifications, which use it to find the stored file equal to
 * the one reported.
 */
package com.telmerex.mobile.sdk.event;

import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.BaseEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.FileEncoding;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.file2.SubFileHandle;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.model.NeonFileConverter;
import com.telmerex.mobile.sdk.model.ReaderReportConverter;
import com.telmerex.mobile.sdk.model.SdkStatusMapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EventDispatcher {
  /**
   * Set once in the constructor and read only through getAllFiles when a reader reports a file or
   * sub-file transfer.
   */
  private SdkController controller;

  // Copy-on-write lists: each notify call iterates a snapshot, so listeners may be added or removed
  // meanwhile, from another thread or from a callback.
  private CopyOnWriteArrayList<NeonFileEventListener> neonFileListeners;
  private CopyOnWriteArrayList<ReaderEventListener> readerListeners;
  private CopyOnWriteArrayList<LcMessageEventListener> lcMessageListeners;
  private CopyOnWriteArrayList<SdkEventListener> sdkListeners;
  private CopyOnWriteArrayList<BackendEventListener> backendListeners;

  /**
   * A cached pool starts threads on demand and reuses idle ones, so a slow listener does not hold
   * up other listeners' tasks, but nothing keeps listener order between tasks.
   */
  private ExecutorService executor;

  /**
   * All lists start empty, so every notify method does nothing until a listener of the matching
   * kind is added.
   */
  public EventDispatcher(SdkController controller) {
    this.controller = controller;

    this.neonFileListeners = new CopyOnWriteArrayList<>();
    this.readerListeners = new CopyOnWriteArrayList<>();
    this.lcMessageListeners = new CopyOnWriteArrayList<>();
    this.sdkListeners = new CopyOnWriteArrayList<>();
    this.backendListeners = new CopyOnWriteArrayList<>();

    this.executor = Executors.newCachedThreadPool();
  }

  /**
   * Null and unregistered listeners are ignored. Matching uses equals, so an equal but distinct
   * object also removes the registered one.
   */
  public void removeNeonFileListener(NeonFileEventListener listener) {
    if (listener == null) {
      return;
    }

    if (!this.neonFileListeners.contains(listener)) {
      return;
    }

    this.neonFileListeners.remove(listener);
  }

  /**
   * A listener equal to one already present is ignored, so one object receives each NEON file
   * event once, not once per add call.
   */
  public void addNeonFileListener(NeonFileEventListener listener) {
    if (listener == null) {
      return;
    }

    if (this.neonFileListeners.contains(listener)) {
      return;
    }

    // prevent endless adding of listeners
    if (this.neonFileListeners.size() > 50) {
      // Because the test is size() > 50, the list can hold 51 entries. At 50 the new listener is
      // simply appended, giving 51. At 51 the oldest entry, index 0, is evicted first and the new
      // one appended, leaving 51 again. The evicted listener gets no notice.
      this.neonFileListeners.remove(0);
    }

    this.neonFileListeners.add(listener);
  }

  /**
   * Success maps to OK and failure to REQUEST_ADD_NEON_FILE_FAILED. SdkStatusMapper combines that
   * code with the result into one status object that every listener shares. result must be
   * non-null when listeners exist, because isSuccess runs before the try and a
   * NullPointerException would reach the caller.
   */
  public void notifyRequestAddNeonFileDone(final OperationResult result) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.REQUEST_ADD_NEON_FILE_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    // The catch covers only building and submitting tasks, for example a
    // RejectedExecutionException from submit. Such an exception also ends the loop, so the
    // listeners after that point miss the event. Exceptions thrown inside call() never reach this
    // block.
    try {
      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendRequestAddNeonFileDoneEvent(sdkStatus);
                }
                return null;
              }
            };

        // The returned Future is dropped. The caller does not wait, and an exception thrown by the
        // callback is stored in that Future and never seen.
        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Same flow as the add-file notification, with REQUEST_REMOVE_NEON_FILE_FAILED as the failure
   * code.
   */
  public void notifyRequestRemoveNeonFileDone(final OperationResult result) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.REQUEST_REMOVE_NEON_FILE_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    try {
      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendRequestRemoveNeonFileDoneEvent(sdkStatus);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Goes to backend listeners, not NEON file listeners. The failure code is
   * SYNCHRONIZE_WITH_BACKEND_FAILED.
   */
  public void notifySynchronizeDone(final OperationResult result) {
    if (this.backendListeners.isEmpty()) {
      return;
    }

    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.SYNCHRONIZE_WITH_BACKEND_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    try {
      for (final BackendEventListener eventListener : this.backendListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendSynchronizeDoneEvent(sdkStatus);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Goes to backend listeners, with UNREGISTER_WITH_BACKEND_FAILED as the failure code.
   */
  public void notifyUnregisteredDone(final OperationResult result) {
    if (this.backendListeners.isEmpty()) {
      return;
    }

    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.UNREGISTER_WITH_BACKEND_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    try {
      for (final BackendEventListener eventListener : this.backendListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendUnregisteredEvent(sdkStatus);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Same null and membership guards as removeNeonFileListener, applied to the reader list.
   */
  public void removeReaderListener(ReaderEventListener listener) {
    if (listener == null) {
      return;
    }

    if (!this.readerListeners.contains(listener)) {
      return;
    }

    this.readerListeners.remove(listener);
  }

  /**
   * Same guards, applied to the LC message list.
   */
  public void removeLcMessageListener(LcMessageEventListener listener) {
    if (listener == null) {
      return;
    }

    if (!this.lcMessageListeners.contains(listener)) {
      return;
    }

    this.lcMessageListeners.remove(listener);
  }

  /**
   * Duplicate check and the 51-entry cap work exactly as in addNeonFileListener.
   */
  public void addReaderListener(ReaderEventListener listener) {
    if (listener == null) {
      return;
    }

    if (this.readerListeners.contains(listener)) {
      return;
    }

    // prevent endless adding of listeners
    if (this.readerListeners.size() > 50) {
      this.readerListeners.remove(0);
    }

    this.readerListeners.add(listener);
  }

  /**
   * Same guards, applied to the SDK interface list.
   */
  public void removeSdkListener(SdkEventListener listener) {
    if (listener == null) {
      return;
    }

    if (!this.sdkListeners.contains(listener)) {
      return;
    }

    this.sdkListeners.remove(listener);
  }

  /**
   * Same guards, applied to the backend list.
   */
  public void removeBackendListener(BackendEventListener listener) {
    if (listener == null) {
      return;
    }

    if (!this.backendListeners.contains(listener)) {
      return;
    }

    this.backendListeners.remove(listener);
  }

  /**
   * The file is converted as given, with no controller lookup. The conversion happens once, so
   * every listener receives the same NeonFile object. Because it runs inside the try, a conversion
   * exception drops the event for all listeners without telling the caller.
   */
  public void notifyNeonFileChanged(final SdkFile file) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    try {
      final NeonFile neonFile = NeonFileConverter.toNeonFile(file);

      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendNeonFileChangedEvent(neonFile);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  public void addLcMessageListener(LcMessageEventListener listener) {
    if (listener == null) {
      return;
    }

    if (this.lcMessageListeners.contains(listener)) {
      return;
    }

    // prevent endless adding of listeners
    if (this.lcMessageListeners.size() > 50) {
      this.lcMessageListeners.remove(0);
    }

    this.lcMessageListeners.add(listener);
  }

  public void addSdkListener(SdkEventListener listener) {
    if (listener == null) {
      return;
    }

    if (this.sdkListeners.contains(listener)) {
      return;
    }

    // prevent endless adding of listeners
    if (this.sdkListeners.size() > 50) {
      this.sdkListeners.remove(0);
    }

    this.sdkListeners.add(listener);
  }

  public void addBackendListener(BackendEventListener listener) {
    if (listener == null) {
      return;
    }

    if (this.backendListeners.contains(listener)) {
      return;
    }

    // prevent endless adding of listeners
    if (this.backendListeners.size() > 50) {
      this.backendListeners.remove(0);
    }

    this.backendListeners.add(listener);
  }

  /**
   * Listeners get the file the controller holds, not the caller's argument: f is located in
   * getAllFiles() by equals, and that stored element is converted. If no element equals f, indexOf
   * gives -1 and no event is sent.
   */
  public void notifyReaderWriteNeonFile(final SdkFile f, BleRole readerRole, long offset, long length) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    try {
      List<SdkFile> neonFiles = controller.getAllFiles();
      // Example: if getAllFiles() returns three files and the second equals f, pos is 1 and that
      // stored object is converted.
      int pos = neonFiles.indexOf(f);
      if (pos == -1) {
        return;
      }
      final SdkFile file = neonFiles.get(pos);

      final NeonFile neonFile = NeonFileConverter.toNeonFile(file);
      // Here the role conversion runs inside the try, so a null readerRole throws
      // NullPointerException from the switch, which is caught, and the event is dropped.
      final RfInterface rfInterface = toRfInterface(readerRole);

      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerWriteNeonFileEvent(neonFile, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Same lookup and conversion as the write notification, delivered through
   * readerReadNeonFileEvent.
   */
  public void notifyReaderReadNeonFile(final SdkFile f, BleRole readerRole, long offset, long length) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    try {
      List<SdkFile> neonFiles = controller.getAllFiles();
      int pos = neonFiles.indexOf(f);
      if (pos == -1) {
        return;
      }
      final SdkFile file = neonFiles.get(pos);

      final NeonFile neonFile = NeonFileConverter.toNeonFile(file);
      final RfInterface rfInterface = toRfInterface(readerRole);

      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerReadNeonFileEvent(neonFile, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Besides the file lookup, the handle is converted to a NeonSubFile. All three conversions
   * finish before any task is submitted, so a failure in any of them means no listener is called.
   */
  public void notifyReaderWriteNeonSubFile(final SubFileHandle deviceHandle, final SdkFile f, BleRole readerRole,
                                           long offset, long length) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    try {
      List<SdkFile> neonFiles = controller.getAllFiles();
      int pos = neonFiles.indexOf(f);
      if (pos == -1) {
        return;
      }
      final SdkFile file = neonFiles.get(pos);

      final NeonFile neonFile = NeonFileConverter.toNeonFile(file);
      final NeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(deviceHandle);
      final RfInterface rfInterface = toRfInterface(readerRole);

      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerWriteNeonSubFileEvent(neonSubFile, neonFile, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Mirror of the sub-file write notification, delivered through readerReadNeonSubFileEvent.
   */
  public void notifyReaderReadNeonSubFile(final SubFileHandle deviceHandle, final SdkFile f, BleRole readerRole,
                                          long offset, long length) {
    if (this.neonFileListeners.isEmpty()) {
      return;
    }

    try {
      List<SdkFile> neonFiles = controller.getAllFiles();
      int pos = neonFiles.indexOf(f);
      if (pos == -1) {
        return;
      }
      final SdkFile file = neonFiles.get(pos);

      final NeonFile neonFile = NeonFileConverter.toNeonFile(file);
      final NeonSubFile neonSubFile = NeonFileConverter.toNeonSubFile(deviceHandle);
      final RfInterface rfInterface = toRfInterface(readerRole);

      for (final NeonFileEventListener eventListener : this.neonFileListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerReadNeonSubFileEvent(neonSubFile, neonFile, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Sends a connect event with the addressing mode fixed to LC_PROJECT_ID. Unlike most notify
   * methods, this one blocks the caller until every listener has run.
   */
  public void notifyReaderConnectedByProjectId(final UUID readerId, final long readerNr, final int systemId,
                                               BleRole readerRole) {
    if (this.readerListeners.isEmpty()) {
      return;
    }

    // This conversion sits outside the try, so a null readerRole throws NullPointerException out
    // to the caller before any listener runs.
    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final ReaderEventListener eventListener : this.readerListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerConnectEvent(readerNr, AddressingMode.LC_PROJECT_ID, systemId, readerId,
                      rfInterface);
                }
                return null;
              }
            };

        // This blocks until this listener's callback has returned before the next listener is
        // submitted. Connect events are delivered one after another, in list order, and are all
        // finished before this method returns. An exception thrown inside a callback comes back
        // out of get and is dropped, so later listeners are still called for that event.
        Future<Void> res = this.executor.submit(callable);
        try {
          res.get(); // wait for the event handler call to finish
        } catch (ExecutionException e) {
          // the listener's own failure
        }
      }
    } catch (InterruptedException e) {
      // Restoring the interrupt flag lets the caller see the interruption. The loop ends here, so
      // listeners after the interrupted wait get no connect event from this call, although the
      // task already submitted may still run.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * The same payload array object is handed to every listener. Since the tasks may run
   * concurrently, any change one listener makes to its contents can be seen by the others.
   */
  public void notifyReaderLcMessage(final byte[] payload, FileEncoding fileEncoding, BleRole readerRole) {
    if (this.lcMessageListeners.isEmpty()) {
      return;
    }

    final RfInterface rfInterface = toRfInterface(readerRole);
    // Yields null for any FileEncoding other than PLAIN or ENCRYPTED_MACED_FILE_KEYS, and
    // listeners then receive null as the mode. A null fileEncoding throws to the caller, because
    // this runs before the try.
    final LcMessageMode lcMessageMode = toLcMessageMode(fileEncoding);

    try {
      for (final LcMessageEventListener eventListener : this.lcMessageListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerLcMessageEvent(payload, lcMessageMode, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Backend notification with REGISTRATION_WITH_BACKEND_FAILED as the failure code.
   */
  public void notifyRegistrationFinished(final OperationResult result) {
    if (this.backendListeners.isEmpty()) {
      return;
    }

    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.REGISTRATION_WITH_BACKEND_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    try {
      for (final BackendEventListener eventListener : this.backendListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendRegistrationFinishedEvent(sdkStatus);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Despite its name, encryptionMode is a FileEncoding and goes through the same mapping as in
   * notifyReaderLcMessage.
   */
  public void notifyLcMessagePolling(FileEncoding encryptionMode, BleRole readerRole) {
    if (this.lcMessageListeners.isEmpty()) {
      return;
    }

    final RfInterface rfInterface = toRfInterface(readerRole);
    final LcMessageMode lcMessageMode = toLcMessageMode(encryptionMode);

    try {
      for (final LcMessageEventListener eventListener : this.lcMessageListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerLcMessagePollingEvent(lcMessageMode, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * length is forwarded unchanged. No status or payload is built.
   */
  public void notifyLcMessageAdded(final int length, BleRole readerRole) {
    if (this.lcMessageListeners.isEmpty()) {
      return;
    }

    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final LcMessageEventListener eventListener : this.lcMessageListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerAddedLcMessageEvent(length, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * ProjectIdMode becomes LC_PROJECT_ID and every other IdMode becomes LC_MOBILE_APP_ID. Both
   * conversions run before the try, so null arguments throw to the caller.
   */
  public void notifyRfInterfaceDeactivated(final long systemId, IdMode idMode, BleRole readerRole) {
    if (this.sdkListeners.isEmpty()) {
      return;
    }
    final AddressingMode addressingMode = toAddressingMode(idMode);
    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final SdkEventListener eventListener : this.sdkListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.rfInterfaceDeactivatedEvent(systemId, addressingMode, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Password requests go to the LC message listeners, not the SDK listeners. The message array is
   * shared by all of them, as in notifyReaderLcMessage.
   */
  public void notifyPasswordRequest(final byte[] passwordRequestMessage, BleRole readerRole) {
    if (this.lcMessageListeners.isEmpty()) {
      return;
    }
    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final LcMessageEventListener eventListener : this.lcMessageListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerPasswordRequestEvent(passwordRequestMessage, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Same blocking, in-order delivery as notifyReaderConnectedByProjectId, but with
   * LC_MOBILE_APP_ID as the addressing mode.
   */
  public void notifyReaderConnectedByMobileAppId(final UUID readerId, final long readerNr, final int systemId,
                                                 BleRole readerRole) {
    if (this.readerListeners.isEmpty()) {
      return;
    }

    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final ReaderEventListener eventListener : this.readerListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerConnectEvent(readerNr, AddressingMode.LC_MOBILE_APP_ID, systemId, readerId,
                      rfInterface);
                }
                return null;
              }
            };

        Future<Void> res = this.executor.submit(callable);
        try {
          res.get(); // wait for the event handler call to finish
        } catch (ExecutionException e) {
          // the listener's own failure
        }
      }
    } catch (InterruptedException e) {
      // Same interrupt handling as in the project-id variant: the flag is restored and the
      // remaining listeners are skipped.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * A successful result still maps to OK and is delivered through readerConnectFailedEvent. Unlike
   * the connect notifications, delivery is not awaited. All conversions are inside the try, so a
   * null result or role drops the event silently.
   */
  public void notifyReaderConnectFailed(OperationResult result, final UUID readerId, final BleRole readerRole) {
    if (this.readerListeners.isEmpty()) {
      return;
    }

    try {
      final RfInterface rfInterface = toRfInterface(readerRole);
      SdkError code = null;

      if (result.isSuccess()) {
        code = SdkError.OK;
      } else {
        code = SdkError.CONNECT_TO_READER_FAILED;
      }

      final SdkStatus status = SdkStatusMapper.toSdkStatusFromResult(code, result);

      for (final ReaderEventListener eventListener : this.readerListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerConnectFailedEvent(status, readerId, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Not awaited, so a listener may still be running a connect callback from another thread when
   * its disconnect task starts.
   */
  public void notifyReaderDisconnected(final UUID readerId, BleRole readerRole) {
    if (this.readerListeners.isEmpty()) {
      return;
    }

    try {
      final RfInterface rfInterface = toRfInterface(readerRole);

      for (final ReaderEventListener eventListener : this.readerListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerDisconnectEvent(readerId, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * The event is dropped silently if ReaderReportConverter returns null or throws. Otherwise one
   * report object is shared by all listeners.
   */
  public void notifyReaderFound(ReaderAdvertisement credential) {
    if (this.readerListeners.isEmpty()) {
      return;
    }

    try {
      final ReaderFoundReport readerFoundReport = ReaderReportConverter.toFoundReport(credential);
      if (readerFoundReport == null) {
        return;
      }

      for (final ReaderEventListener eventListener : this.readerListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.readerReceivedReaderFoundReportEvent(readerFoundReport);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Uses the same failure code as notifyRegistrationFinished, so listeners tell initialization and
   * completion apart only by which callback fires.
   */
  public void notifyRegistrationInitialized(final OperationResult result) {
    if (this.backendListeners.isEmpty()) {
      return;
    }
    SdkError code = null;

    if (result.isSuccess()) {
      code = SdkError.OK;
    } else {
      code = SdkError.REGISTRATION_WITH_BACKEND_FAILED;
    }

    final SdkStatus sdkStatus = SdkStatusMapper.toSdkStatusFromResult(code, result);

    try {
      for (final BackendEventListener eventListener : this.backendListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendRegistrationInitializedEvent(sdkStatus);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * A bare signal: no result is passed and no status is built.
   */
  public void notifySynchronizeStarted() {
    if (this.backendListeners.isEmpty()) {
      return;
    }

    try {
      for (final BackendEventListener eventListener : this.backendListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.backendSynchronizeStartEvent();
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Mirror of notifyRfInterfaceDeactivated, with the same conversions, delivered through
   * rfInterfaceActivatedEvent.
   */
  public void notifyRfInterfaceActivated(final long systemId, IdMode idMode, BleRole readerRole) {
    if (this.sdkListeners.isEmpty()) {
      return;
    }
    final AddressingMode addressingMode = toAddressingMode(idMode);
    final RfInterface rfInterface = toRfInterface(readerRole);

    try {
      for (final SdkEventListener eventListener : this.sdkListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.rfInterfaceActivatedEvent(systemId, addressingMode, rfInterface);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * Both conversions run before the try. An InterfaceState outside the listed cases becomes
   * UNKNOWN, while a null role or state throws to the caller.
   */
  public void notifyRfInterfaceChanged(BleRole role, InterfaceState state) {
    if (this.sdkListeners.isEmpty()) {
      return;
    }
    final RfInterface rfInterface = toRfInterface(role);
    final RfInterfaceState rfInterfaceState = toRfInterfaceState(state);

    try {
      for (final SdkEventListener eventListener : this.sdkListeners) {
        Callable<Void> callable =
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                if (eventListener != null) {
                  eventListener.rfInterfaceChangeEvent(rfInterface, rfInterfaceState);
                }
                return null;
              }
            };

        this.executor.submit(callable);
      }
    } catch (Exception e) {
      // never mind
    }
  }

  /**
   * This removes the listener from every list that holds it. One object implementing several
   * listener interfaces is detached from all of them in a single call, and a null argument is
   * harmless because the lists accept null in contains.
   */
  public void removeListener(BaseEventListener listener) {
    if (this.neonFileListeners.contains(listener)) {
      this.neonFileListeners.remove(listener);
    }

    if (this.lcMessageListeners.contains(listener)) {
      this.lcMessageListeners.remove(listener);
    }

    if (this.readerListeners.contains(listener)) {
      this.readerListeners.remove(listener);
    }

    if (this.backendListeners.contains(listener)) {
      this.backendListeners.remove(listener);
    }

    if (this.sdkListeners.contains(listener)) {
      this.sdkListeners.remove(listener);
    }
  }

  /**
   * Maps by case name only. Any value without a case leaves the result null, and a null argument
   * makes the switch throw NullPointerException.
   */
  private LcMessageMode toLcMessageMode(FileEncoding fileEncoding) {
    LcMessageMode lcMessageMode = null;
    switch (fileEncoding) {
      case PLAIN: {
        lcMessageMode = LcMessageMode.PLAIN;
        break;
      }
      case ENCRYPTED_MACED_FILE_KEYS: {
        lcMessageMode = LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
        break;
      }
    }
    return lcMessageMode;
  }

  /**
   * The default branch sends every IdMode except ProjectIdMode to LC_MOBILE_APP_ID, so this never
   * returns null for a non-null argument.
   */
  private AddressingMode toAddressingMode(IdMode idMode) {
    AddressingMode addressingMode = null;
    switch (idMode) {
      case ProjectIdMode: {
        addressingMode = AddressingMode.LC_PROJECT_ID;
        break;
      }
      default: {
        addressingMode = AddressingMode.LC_MOBILE_APP_ID;
      }
    }
    return addressingMode;
  }

  /**
   * BLE roles keep their names, and HCE becomes NFC_HCE. Any other BleRole leaves the result null,
   * and a null role throws from the switch.
   */
  private RfInterface toRfInterface(BleRole role) {
    RfInterface rfInterface = null;
    switch (role) {
      case BLE_PERIPHERAL: {
        rfInterface = RfInterface.BLE_PERIPHERAL;
        break;
      }
      case BLE_CENTRAL: {
        rfInterface = RfInterface.BLE_CENTRAL;
        break;
      }
      case HCE: {
        // As the last case, this needs no break: control leaves the switch either way.
        rfInterface = RfInterface.NFC_HCE;
      }
    }
    return rfInterface;
  }

  /**
   * Only this mapper has a default, so a non-null state always yields a value, UNKNOWN when
   * nothing matches. The two hardware states are renamed, for example NOT_HW_ENABLED becomes
   * NOT_HARDWARE_ENABLED.
   */
  private RfInterfaceState toRfInterfaceState(InterfaceState interfaceState) {
    RfInterfaceState rfInterfaceState = null;
    switch (interfaceState) {
      case NOT_HW_ENABLED: {
        rfInterfaceState = RfInterfaceState.NOT_HARDWARE_ENABLED;
        break;
      }
      case HW_ENABLED: {
        rfInterfaceState = RfInterfaceState.HARDWARE_ENABLED;
        break;
      }
      case NOT_SUPPORTED: {
        rfInterfaceState = RfInterfaceState.NOT_SUPPORTED;
        break;
      }
      case ACTIVATED: {
        rfInterfaceState = RfInterfaceState.ACTIVATED;
        break;
      }
      case DEACTIVATED: {
        rfInterfaceState = RfInterfaceState.DEACTIVATED;
        break;
      }
      default: {
        rfInterfaceState = RfInterfaceState.UNKNOWN;
        break;
      }
    }
    return rfInterfaceState;
  }

}
