/*
 * Keeps the reader library's interface registrations in step with which deployed and activated
 * files exist, for each of three roles: BLE peripheral, BLE central and HCE. For each role it
 * holds a map from display id to project id. A project id is registered with the reader when its
 * first file appears and unregistered when its last file goes. setStarted, register, unregister
 * and refreshDevice all pass through updateIdentifier, under syncLock and a busy flag that
 * acquireBusy sets and releaseBusy clears, while controller calls are serialized on readerLock.
 * setState only records the hardware state reported for each role, which isHwEnabled and
 * isActivated read back.
 */
package com.telmerex.mobile.sdk.activation;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;

import java.util.HashMap;

public class ActivationManager {
	private SdkController controller;

	/**
	 * All state flags start false and the three identifier maps start empty.
	 */
	public ActivationManager(SdkController controller) {
		this.controller = controller;
		blePeripheralActivated = false;
		bleCentralActivated = false;
		hceActivated = false;
		blePeripheralHwEnabled = false;
		bleCentralHwEnabled = false;
		hceHwEnabled = false;
		blePeripheralAppIdMode = false;
		bleCentralAppIdMode = false;
		hceAppIdMode = false;
		started = false;
		hceIdentifiers = new HashMap<String, Long>(10);
		blePeripheralIdentifiers = new HashMap<String, Long>(10);
		bleCentralIdentifiers = new HashMap<String, Long>(10);
		syncLock = new Object();
		readerLock = new Object();

		// no interactions in the beginning
		busy = false;
	}

	/**
	 * Called after started has been set false; if started is true again it does nothing, otherwise
	 * deactivateAll removes every registration.
	 */
	private void stopActivations() throws DetailedSdkException {
		if (started) {
			return;
		}

		deactivateAll();
	}

	/**
	 * Re-evaluates every deployed file for all three roles with the configured app-id-mode flags.
	 * started is checked again under syncLock because it can change while acquireBusy waits, and
	 * on failure busy is cleared before the exception escapes.
	 */
	private void startActivations() throws DetailedSdkException {
		acquireBusy();

		synchronized (syncLock) {
			if (started == false) {
				// aborted in between
				busy = false;
				return;
			}

			try {
				for (SdkFile mobileCard : controller.getAllFiles()) {
					if (mobileCard.getFileStatus() != FileState.deployed) {
						// not deployed: no BLE
						continue;
					}

					// A file stays registered for a role only if it is activated and that role's
					// app-id-mode flag is set; otherwise its entry is dropped.
					updateIdentifier(mobileCard, BleRole.BLE_PERIPHERAL, blePeripheralAppIdMode);
					updateIdentifier(mobileCard, BleRole.BLE_CENTRAL, bleCentralAppIdMode);
					updateIdentifier(mobileCard, BleRole.HCE, hceAppIdMode);
				}
			} catch (Exception e) {
				busy = false;
				throw e;
			}
		}

		releaseBusy();
	}

	private void releaseBusy() {
		synchronized (syncLock) {
			busy = false;
		}
	}

	/**
	 * Passes false for every role of every deployed file, so each project id is unregistered from
	 * the reader once its last file has been removed from the map.
	 */
	private void deactivateAll() throws DetailedSdkException {
		acquireBusy();

		synchronized (syncLock) {
			if (started) {
				// aborted in between
				busy = false;
				return;
			}

			try {
				for (SdkFile mobileCard : controller.getAllFiles()) {
					if (mobileCard.getFileStatus() != FileState.deployed) {
						// not deployed: no BLE
						continue;
					}

					updateIdentifier(mobileCard, BleRole.BLE_PERIPHERAL, false);
					updateIdentifier(mobileCard, BleRole.BLE_CENTRAL, false);
					updateIdentifier(mobileCard, BleRole.HCE, false);
				}
			} catch (DetailedSdkException e) {
				busy = false;
				throw e;
			}
		}

		releaseBusy();
	}

	/**
	 * Waits in steps of 10 ms, up to ten times (about 100 ms), for another holder to clear busy.
	 * wait releases syncLock meanwhile so that releaseBusy can run, and an interrupted wait does
	 * not count toward the ten tries. If busy is still set after the last try, it returns without
	 * claiming it, and the caller proceeds.
	 */
	private void acquireBusy() {
		// acquire the lock for manipulating the communication with the reader
		// library
		synchronized (syncLock) {
			// somebody else is active
			int trycount = 0;

			while (busy && trycount < 10) {
				try {
					syncLock.wait(10);
					trycount++;
				} catch (InterruptedException e) {
				}
			}

			if (busy) {
				// timeout
				return;
			}

			// acquired
			busy = true;
		}
	}

	/**
	 * Only a change of value does anything: true re-registers files through startActivations,
	 * false removes them through stopActivations. started is assigned before either call because
	 * both check it again.
	 */
	public void setStarted(boolean started) throws DetailedSdkException {
		synchronized (syncLock) {
			if (started == this.started) {
				// nothing happening
				return;
			}

			this.started = started;

			if (started) {
				startActivations();
			} else {
				stopActivations();
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Serializes the controller call on readerLock and rethrows a controller failure as an
	 * ActivationError carrying the same OperationResult.
	 */
	private boolean unregisterFromReader(long fileId, IdMode idMode, BleRole bleRole) throws ActivationError {
		boolean result = false;
		synchronized (readerLock) {
			try {
				result = controller.deactivatePluginInterface(fileId, idMode, bleRole);
			} catch (DetailedSdkException e) {
				// convert
				throw new ActivationError(e.getError());
			}
		}
		return result;
	}

	/**
	 * Returns the hardware-enabled flag last set by setState for the role; any other role gives
	 * false.
	 */
	public boolean isHwEnabled(BleRole bleRole) throws ActivationError {
		switch (bleRole) {
			case BLE_PERIPHERAL:
				return blePeripheralHwEnabled;
			case BLE_CENTRAL:
				return bleCentralHwEnabled;
			case HCE:
				return hceHwEnabled;
			default:
				return false;
		}
	}

	private boolean registerWithReader(long fileId, IdMode idMode, BleRole bleRole) throws ActivationError {
		boolean result = false;
		synchronized (readerLock) {
			try {
				result = controller.activatePluginInterface(fileId, idMode, bleRole);
			} catch (DetailedSdkException e) {
				// convert
				throw new ActivationError(e.getError());
			}
		}
		return result;
	}

	/**
	 * Re-evaluates one file for all three roles with the current app-id-mode flags, whether or not
	 * started is set; busy is released even when updateIdentifier throws.
	 */
	public void refreshDevice(SdkFile sdkFile) throws DetailedSdkException {
		acquireBusy();

		try {
			synchronized (syncLock) {
				updateIdentifier(sdkFile, BleRole.BLE_PERIPHERAL, blePeripheralAppIdMode);
				updateIdentifier(sdkFile, BleRole.BLE_CENTRAL, bleCentralAppIdMode);
				updateIdentifier(sdkFile, BleRole.HCE, hceAppIdMode);
			}
		} finally {
			releaseBusy();
		}
	}

	/**
	 * Clears the mode flags and all identifier maps; only local state changes and no reader call
	 * is made.
	 */
	public void reset() {
		synchronized (syncLock) {
			blePeripheralAppIdMode = false;
			bleCentralAppIdMode = false;
			hceAppIdMode = false;

			blePeripheralIdentifiers.clear();
			bleCentralIdentifiers.clear();
			hceIdentifiers.clear();
		}
	}

	/**
	 * Unregisters with the given mode first. Only MobileAppIdMode clears the role's flag, and the
	 * pass that follows then drops that role's project-id registrations whether or not the manager
	 * is started.
	 */
	public void unregister(long fileId, IdMode idMode, BleRole bleRole) throws ActivationError, DetailedSdkException {
		unregisterFromReader(fileId, idMode, bleRole);
		if (idMode == IdMode.MobileAppIdMode) {
			if (bleRole == BleRole.BLE_PERIPHERAL) {
				blePeripheralAppIdMode = false;
			} else if (bleRole == BleRole.BLE_CENTRAL) {
				bleCentralAppIdMode = false;
			} else if (bleRole == BleRole.HCE) {
				hceAppIdMode = false;
			}
		}

		if (started) {
			startActivations();
		} else {
			stopActivations();
		}
	}

	/**
	 * Registers with the given mode first. For MobileAppIdMode it then sets the role's flag, so
	 * when started, the following pass registers the project id of each activated, deployed file
	 * for that role.
	 */
	public void register(long fileId, IdMode idMode, BleRole bleRole) throws ActivationError, DetailedSdkException {
		registerWithReader(fileId, idMode, bleRole);

		if (idMode == IdMode.MobileAppIdMode) {
			if (bleRole == BleRole.BLE_PERIPHERAL) {
				blePeripheralAppIdMode = true;
			} else if (bleRole == BleRole.BLE_CENTRAL) {
				bleCentralAppIdMode = true;
			} else if (bleRole == BleRole.HCE) {
				hceAppIdMode = true;
			}
		}

		if (started) {
			startActivations();
		} else {
			stopActivations();
		}
	}

	/**
	 * Maps a reported state onto the role's two flags: HW_ENABLED sets only hw-enabled and leaves
	 * activated as it was, ACTIVATED sets both, DEACTIVATED clears activated but keeps hw-enabled,
	 * and NOT_HW_ENABLED, NOT_SUPPORTED or UNKNOWN clear both. No lock is taken and the reader is
	 * not called.
	 */
	public void setState(BleRole bleRole, InterfaceState newState) {

		if (bleRole == BleRole.BLE_PERIPHERAL) {
			switch (newState) {
				case NOT_HW_ENABLED:
				case NOT_SUPPORTED:
				case UNKNOWN:
					blePeripheralActivated = false;
					blePeripheralHwEnabled = false;
					break;
				case HW_ENABLED:
					blePeripheralHwEnabled = true;
					break;
				case ACTIVATED:
					blePeripheralActivated = true;
					blePeripheralHwEnabled = true;
					break;
				case DEACTIVATED:
					blePeripheralActivated = false;
					blePeripheralHwEnabled = true;
					break;
				default:
					break;
			}
		} else if (bleRole == BleRole.BLE_CENTRAL) {
			switch (newState) {
				case NOT_HW_ENABLED:
				case NOT_SUPPORTED:
				case UNKNOWN:
					bleCentralActivated = false;
					bleCentralHwEnabled = false;
					break;
				case HW_ENABLED:
					bleCentralHwEnabled = true;
					break;
				case ACTIVATED:
					bleCentralActivated = true;
					bleCentralHwEnabled = true;
					break;
				case DEACTIVATED:
					bleCentralActivated = false;
					bleCentralHwEnabled = true;
					break;
				default:
					break;
			}
		} else if (bleRole == BleRole.HCE) {
			switch (newState) {
				case NOT_HW_ENABLED:
				case NOT_SUPPORTED:
				case UNKNOWN:
					hceActivated = false;
					hceHwEnabled = false;
					break;
				case HW_ENABLED:
					hceHwEnabled = true;
					break;
				case ACTIVATED:
					hceActivated = true;
					hceHwEnabled = true;
					break;
				case DEACTIVATED:
					hceActivated = false;
					hceHwEnabled = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the activated flag last set by setState for the role; any other role gives false.
	 */
	public boolean isActivated(BleRole bleRole) throws ActivationError {
		switch (bleRole) {
			case BLE_PERIPHERAL:
				return blePeripheralActivated;
			case BLE_CENTRAL:
				return bleCentralActivated;
			case HCE:
				return hceActivated;
			default:
				return false;
		}
	}

	/**
	 * Counts files per project id so the reader sees each project once per role. Example: files A
	 * and B share project id 7. Activating A puts A->7 and registers 7, while activating B only
	 * adds B->7. Deactivating A removes A, but 7 is still a value, so nothing is unregistered.
	 * Deactivating B leaves no 7, so 7 is unregistered.
	 */
	private void updateIdentifier(SdkFile sdkFile, BleRole interfaceType, boolean appIdMode) throws DetailedSdkException {
		synchronized (syncLock) {
			HashMap<String, Long> identifiers;
			boolean activate;

			// Both the file's own activation and the role's app-id-mode flag are needed.
			activate = (sdkFile.isActivated() && appIdMode);

			if (interfaceType == BleRole.BLE_PERIPHERAL) {
				identifiers = blePeripheralIdentifiers;
			} else if (interfaceType == BleRole.BLE_CENTRAL) {
				identifiers = bleCentralIdentifiers;
			} else if (interfaceType == BleRole.HCE) {
				identifiers = hceIdentifiers;
			} else {
				// shall never happen in practice, paranoia spot hard exit
				return;
			}

			if (identifiers == null) {
				// no activation globally
				return;
			}

			// add or remove identifier from table
			if (!activate) {
				// only remove the identifier when it was added activated and
				// stopped
				if (identifiers.containsKey(sdkFile.getDisplayId()) == false) {
					// not in the map
					return;
				}

				try {
					String id=sdkFile.getDisplayId();
					if (id == null) {
						return;
					}

					// remember the project id of this entry
					long currentAppId = identifiers.get(id);

					// remove the entry from the list
					identifiers.remove(sdkFile.getDisplayId());

					if (identifiers.containsValue(currentAppId)) {
						// if still some cards active, do not remove
						return;
					}

					// no cards with the wanted fileid activated. So deregister
					try {
						// unregister in correct mode
						unregisterFromReader(sdkFile.getProjectId(), IdMode.ProjectIdMode, interfaceType);
					} catch (ActivationError e) {
						// keep the entry, so that the unregistration is tried again
						identifiers.put(id, currentAppId);
						throw new DetailedSdkException(e.getError(), "Error while deactivating the interface", e);
					}
				} catch (RuntimeException e) {
					// silent catch
				}
			} else {
				// Another file already registered this project id, so only this file's entry is
				// added and the reader is not called.
				if (identifiers.containsValue(sdkFile.getProjectId())) {
					// already in the list: append in the map and exit
					identifiers.put(sdkFile.getDisplayId(), sdkFile.getProjectId());
					return;
				}

				// check, whether we have to register
				if (identifiers.get(sdkFile.getDisplayId()) == null) {
					// first to register

					// save in the map
					try {
						// The entry is put before the reader call and removed again if that call
						// fails, so a later pass tries the registration again.
						identifiers.put(sdkFile.getDisplayId(), sdkFile.getProjectId());

						registerWithReader(sdkFile.getProjectId(), IdMode.ProjectIdMode, interfaceType);
					} catch (ActivationError e) {
						// remove from the map again
						identifiers.remove(sdkFile.getDisplayId());
						throw new DetailedSdkException(e.getError(), "Error while activating the interface", e);
					}
				}
			}
		}
	}

	/**
	 * Whether registrations should be held; set by setStarted and checked again inside
	 * startActivations and deactivateAll.
	 */
	private boolean started;

	// current hardware state
	private boolean blePeripheralActivated;
	private boolean bleCentralActivated;
	private boolean hceActivated;
	private boolean blePeripheralHwEnabled;
	private boolean bleCentralHwEnabled;
	private boolean hceHwEnabled;

	// configured mode
	private boolean blePeripheralAppIdMode;
	private boolean bleCentralAppIdMode;
	private boolean hceAppIdMode;

	// currently registered identifiers per interface, mapped to their project id
	private final HashMap<String, Long> blePeripheralIdentifiers;
	private final HashMap<String, Long> bleCentralIdentifiers;
	private final HashMap<String, Long> hceIdentifiers;

	// protects storing the file identifiers with the actual operation
	private final Object syncLock;

	// protects the access of the reader library
	private final Object readerLock;

	/**
	 * True while one caller runs a batch of updateIdentifier calls; set in acquireBusy and cleared
	 * by releaseBusy or on a failure path.
	 */
	private boolean busy;
}
