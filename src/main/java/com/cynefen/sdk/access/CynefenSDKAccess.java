/*
 * Coordinates door unlocking behind a lazily created singleton. It finds passes in local storage
 * through CynefenSDKOnair and resolves a CynefenSelectedAccessPoint. It optionally runs a
 * biometric check through CynefenSDKLocalAuthentication, then unlocks either over BLE through
 * CynefenBLEService or over the network through CynefenSDKOnair. The unlock methods report
 * progress and failures to an IOnCommunicateWithAccessPointListener as CynefenResult values with
 * states such as AUTHENTICATE, SHOULD_CONTINUE, CONNECTING or FAILED, instead of returning values.
 * Lookups by id write the shared selectedAccessPoint field, which is reset to null before each
 * scan and read right after it. For BLE doors, the service's credential callbacks are routed back
 * to CynefenSDKOnair control-lock calls, with bodies carried as JSON through Gson.
 */
package com.cynefen.sdk.access;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cynefen.sdk.CynefenErrorCodes;
import com.cynefen.sdk.CynefenErrors;
import com.cynefen.sdk.CynefenSDK;
import com.cynefen.sdk.CynefenSDKInitializationException;
import com.cynefen.sdk.ble.BleConstants;
import com.cynefen.sdk.ble.CynefenBLEService;
import com.cynefen.sdk.ble.models.CynefenBLECredential;
import com.cynefen.sdk.ble.models.ReaderData;
import com.cynefen.sdk.enums.AccessPointCommunicationState;
import com.cynefen.sdk.enums.DoorType;
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsProcessedListener;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsReceivedListener;
import com.cynefen.sdk.interfaces.IOnRequestExternalCredentials;
import com.cynefen.sdk.localauthentication.CynefenSDKLocalAuthentication;
import com.cynefen.sdk.localauthentication.enums.BiometricResult;
import com.cynefen.sdk.localauthentication.interfaces.IOnAuthenticationListener;
import com.cynefen.sdk.localauthentication.interfaces.IOnCanAuthenticateListener;
import com.cynefen.sdk.model.AccessPointPath;
import com.cynefen.sdk.model.CynefenControlLockUnlockRequestBody;
import com.cynefen.sdk.model.CynefenControlLockUnlockStatusRequestBody;
import com.cynefen.sdk.model.CynefenError;
import com.cynefen.sdk.model.CynefenResult;
import com.cynefen.sdk.onair.CynefenOnairErrors;
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockListener;
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockStatusListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSDKLocallyStoredPassesListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSelectedAccessPointListener;
import com.cynefen.sdk.onair.model.CynefenAccessPoint;
import com.cynefen.sdk.onair.model.CynefenControlLockAuthenticationResponse;
import com.cynefen.sdk.onair.model.CynefenOnairPass;
import com.cynefen.sdk.onair.model.CynefenSelectedAccessPoint;
import com.cynefen.sdk.onair.model.CynefenSite;
import com.cynefen.sdk.onair.model.CynefenTokens;
import com.cynefen.sdk.onair.repository.CynefenSDKOnair;
import com.cynefen.sdk.utils.CynefenSDKUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Manages Access Point's.
 */
public class CynefenSDKAccess implements ICynefenSDKAccess {

    /**
     * Monitor used only to serialize creation of the singleton in getInstance; nothing else
     * synchronizes on it.
     */
    private static final Object LOCK = new Object();
    /**
     * volatile so that a thread reading a non-null value on the unlocked first check also sees the
     * fully constructed object.
     */
    private static volatile CynefenSDKAccess instance;

    /**
     * Scratch result shared by every lookup by id on the singleton: each lookup sets it to null,
     * and a match written by constructSelectedAccessPoint replaces it. Concurrent lookups on
     * different threads write the same field.
     */
    private CynefenSelectedAccessPoint selectedAccessPoint = null;

    // We want to ensure the CynefenSDK was initialized before initializing the Access singleton.
    private CynefenSDKAccess() throws CynefenSDKInitializationException {
        // If the SDK context is missing, the exception leaves instance null, so a later call can
        // succeed once CynefenSDK is initialized.
        if (CynefenSDK.getInstance().getContext() == null) {
            throw new CynefenSDKInitializationException("CynefenSDK was not initialized. Please call CynefenSDK.getInstance().init()");
        }
    }

    /**
     * This throws until CynefenSDK.getInstance().init() has set a context. After that it always
     * returns the same instance.
     */
    public static CynefenSDKAccess getInstance() throws CynefenSDKInitializationException {
        // First check without the lock keeps the common case, an instance that already exists,
        // free of synchronization.
        if (instance == null) {
            synchronized (LOCK) {
                // Second check inside the lock stops two threads that both passed the first check
                // from each building an instance.
                if (instance == null) {
                    instance = new CynefenSDKAccess();
                }
            }
        }
        return instance;
    }

    /**
     * Unlocks the access point. This operation performs the
     * Cynefen authentication already, based on the access point provided.
     * In case of distance bound, the authentication or unlock
     * happens the moment the user (and the device) is near the access point's reader.
     * In case of time bound, this call triggers the reading of the door type (BLE vs Internet).
     *
     * @param accessPoint       Selected Access Point
     * @param cancellationSignal optional signal to cancel the communication with BLE in case of biometric authentication. Can be null.
     * @param listener          Listener
     * @see CynefenSelectedAccessPoint
     * @see CancellationSignal
     */
    @Override
    public void unlockAccessPoint(final CynefenSelectedAccessPoint accessPoint,
                                  final CancellationSignal cancellationSignal,
                                  IOnCommunicateWithAccessPointListener listener) {
        // The caller's object decides the path: with two-factor enabled the biometric step runs
        // first and calls unlock on success; otherwise unlock runs at once. accessPoint is
        // dereferenced here, so it must not be null.
        if (accessPoint.isTwoFactorEnabled()) {
            authenticate(cancellationSignal, listener, accessPoint);
        } else {
            //Go straight to the unlock.
            unlock(accessPoint, cancellationSignal, listener);
        }
    }

    /**
     * Unlocks the access point. This operation performs the
     * Cynefen authentication already, based on the access point provided.
     * In case of distance bound, the authentication or unlock
     * happens the moment the user (and the device) is near the access point's reader.
     * In case of time bound, this call triggers the reading of the door type (BLE vs Internet).
     *
     * @param passUid           Pass unique identifier. If the pass cannot be found, fails with error.
     * @param accessPointId     The access point unique identifier. If it cannot be found in local storage, fails with error.
     * @param cancellationSignal optional signal to cancel the communication with BLE in case of biometric authentication. Can be null.
     * @param listener          Listener
     * @see CancellationSignal
     */
    @Override
    public void unlockAccessPoint(final String passUid,
                                  String accessPointId,
                                  final CancellationSignal cancellationSignal,
                                  IOnCommunicateWithAccessPointListener listener) {
        try {
            // The passes arrive in a callback, so this method returns before any result; every
            // outcome, including failure to find the pass, goes through listener.onResult.
            CynefenSDKOnair.getInstance().retrieveSDKLocallyStoredPasses(new IOnRetrieveSDKLocallyStoredPassesListener() {
                @Override
                public void onSuccess(LinkedHashMap<String, CynefenOnairPass> passes) {
                    // With no stored passes there is no site to report, so the path carries an
                    // empty site id.
                    if (passes == null) {
                        AccessPointPath accessPointPath = new AccessPointPath(accessPointId, "", passUid);
                        listener.onResult(
                                new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenErrors.getSdkNoPassesFoundInLocalStorage(),
                                null)
                        );
                        return;
                    }
                    // Stays empty unless a matching access point is found; it is still reported in
                    // the not-found result, which then carries an empty site id.
                    String siteId = "";
                    // The null reset is what lets the check after the loops tell a match from a
                    // leftover of an earlier lookup.
                    selectedAccessPoint = null;
                    for (CynefenOnairPass pass : passes.values()) {
                        // Only the pass with the requested uid is searched; the access point must
                        // belong to that pass, not to any pass.
                        if (pass.getPassId().equals(passUid)) {
                            for (CynefenSite cynefenSite : pass.getSites()) {
                                for (CynefenAccessPoint cynefenAccessPoint : cynefenSite.getAccessPoints()) {
                                    if (cynefenAccessPoint.getId().equals(accessPointId)) {
                                        siteId = String.valueOf(cynefenSite.getId());
                                        // Writes the shared selectedAccessPoint field; the site's
                                        // trusted-network flag is copied into the snapshot for the
                                        // later On-Air unlock.
                                        constructSelectedAccessPoint(pass, cynefenSite, cynefenAccessPoint, accessPointId, cynefenSite.isHasTrustedNetwork());
                                        // Leaves only the innermost loop, so the remaining sites
                                        // are still scanned; if the id occurs in several sites of
                                        // the pass, the last match is the one kept.
                                        break;
                                    }

                                }
                            }
                        }
                    }
                    // Null here means either no pass had passUid or none of its sites held
                    // accessPointId; both report the same not-found error.
                    if (selectedAccessPoint == null) {
                        AccessPointPath accessPointPath = new AccessPointPath(accessPointId, siteId, passUid);
                        listener.onResult(
                                new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenErrors.getSdkAccessPointNotFoundInLocalStorage(),
                                null)
                        );
                    } else {
                        // Same two-factor split as the overload taking a
                        // CynefenSelectedAccessPoint, applied to the snapshot just built from
                        // storage.
                        if (selectedAccessPoint.isTwoFactorEnabled()) {
                            authenticate(cancellationSignal, listener, selectedAccessPoint);
                        } else {
                            //Go straight to the unlock.
                            unlock(selectedAccessPoint, cancellationSignal, listener);
                        }
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    // A storage failure is passed on unchanged, with the ids the caller supplied
                    // and an empty site id.
                    AccessPointPath accessPointPath = new AccessPointPath(accessPointId, "", passUid);
                    listener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, error, null));
                }
            });
        } catch (CynefenSDKInitializationException e) {
            // Reached when CynefenSDKOnair.getInstance throws; the exception message becomes the
            // error text under the SDK_NOT_INITIALIZED code.
            AccessPointPath accessPointPath = new AccessPointPath(accessPointId, "", passUid);
            listener.onResult(new CynefenResult(
                            AccessPointCommunicationState.FAILED,
                            accessPointPath,
                            new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                            null
            ));
        }
    }

    /**
     * Runs the two-factor path in order: door type check, BLE permission check for BLE doors,
     * device capability check, AUTHENTICATE notice, biometric prompt, then unlock. Any failing
     * step reports FAILED with the access point's path and stops.
     */
    private void authenticate(final CancellationSignal cancellationSignal, IOnCommunicateWithAccessPointListener listener, CynefenSelectedAccessPoint selectedAccessPoint) {
        try {
            AccessPointPath accessPointPath = selectedAccessPoint.getAccessPointPath();
            // Checked before the switch below, because switching on a null enum throws
            // NullPointerException.
            if (selectedAccessPoint.getDoorType() == null) {
                listener.onResult(
                                new CynefenResult(
                                    AccessPointCommunicationState.FAILED,
                                    accessPointPath,
                                    CynefenErrors.getSdkAccessPointMissingDoorType(),
                                    null
                                )
                );
                return;
            }
            // Only BLE door types need the permission check; INTERNET and any other type go
            // straight to the biometric step.
            switch (selectedAccessPoint.getDoorType()) {
                case WAVELYNX:
                case ALLEGION:
                    // This service instance is built only to ask about permissions; unlockViaBLE
                    // later builds its own.
                    CynefenBLEService cynefenBLEService = getCynefenBLEService(selectedAccessPoint, listener);
                    // Without permissions this method returns without calling the listener itself;
                    // no biometric prompt is shown.
                    if (!cynefenBLEService.arePermissionsGranted()) {
                        return;
                    }
                    break;
            }
            //Process Biometric authentication first.
            CynefenSDKLocalAuthentication.getInstance().canAuthenticate(new IOnCanAuthenticateListener() {
                @Override
                public void onSuccess(BiometricResult result) {
                    // The inner try covers the second CynefenSDKLocalAuthentication.getInstance
                    // call, which is declared to throw the initialization exception again.
                    try {
                        // AUTHENTICATE is reported before the prompt opens, so the caller knows a
                        // biometric challenge is about to appear.
                        listener.onResult(new CynefenResult(
                                AccessPointCommunicationState.AUTHENTICATE,
                                accessPointPath,
                                null,
                                null));
                        // The same cancellationSignal is passed to the prompt and later to the
                        // unlock, so one signal can cancel either stage.
                        CynefenSDKLocalAuthentication.getInstance().authenticate(cancellationSignal, new IOnAuthenticationListener() {
                            @Override
                            public void onSuccess() {
                                // A passed biometric check leads into the normal unlock, which
                                // picks BLE or On-Air from the door type.
                                unlock(selectedAccessPoint, cancellationSignal, listener);
                            }

                            @Override
                            public void onFailed(CynefenError error) {
                                // A failed or cancelled prompt ends the flow; the error comes from
                                // the authentication layer as is.
                                listener.onResult(
                                                new CynefenResult(
                                                    AccessPointCommunicationState.FAILED,
                                                    accessPointPath,
                                                    error,
                                                    null
                                                )
                                );
                            }
                        });
                    } catch (CynefenSDKInitializationException e) {
                        // Covers the case where the local authentication instance cannot be
                        // obtained inside the capability callback.
                        listener.onResult(
                                        new CynefenResult(
                                        AccessPointCommunicationState.FAILED,
                                        accessPointPath,
                                        new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                                        null
                                        )
                        );
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    // The device cannot authenticate, for example when no biometric is available;
                    // the capability error is passed through and no unlock happens.
                    listener.onResult(
                                    new CynefenResult(
                                    AccessPointCommunicationState.FAILED,
                                    accessPointPath,
                                    error,
                                    null
                                    )

                    );
                }
            });
        } catch (CynefenSDKInitializationException e) {
            // Reached when the first CynefenSDKLocalAuthentication.getInstance call throws; the
            // path is read again because the try block's local is out of scope here.
            AccessPointPath accessPointPath = selectedAccessPoint.getAccessPointPath();
            listener.onResult(
                            new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                                null
                            )
            );
        }
    }

    /**
     * Unlocks the nearest Magic Button (BLE) door based on passed Passes.
     * This function will check all the doors from the passed Passes that are BLE
     * around the user (and the device) and trigger their unlocking process.
     * In case there is at least one door that uses Two Factor Authentication,
     * the Biometric Challenge will happen as well.
     * This call will unlock all the found doors,
     * not just the nearest one.
     *
     * @param passes     The Passes from which to take access points from. Must be ordered by distance from most to least.
     * @param cancellationSignal optional signal to cancel the communication with BLE in case of biometric authentication. Can be null.
     * @param listener   Listener
     * @see CancellationSignal
     */
    @Override
    public void unlockNearestBLEAccessPoint(List<? extends CynefenOnairPass> passes, final CancellationSignal cancellationSignal, IOnCommunicateWithAccessPointListener listener) {
        // The raw cast turns List<? extends CynefenOnairPass> into List<CynefenOnairPass>. The
        // downstream code only reads from the list and never adds to it.
        unlockDoorViaMagicButton((List) passes, cancellationSignal, listener);
    }

    /**
     * Retrieves all the Passes stored in the local storage and unlocks the
     * nearest Magic Button (BLE) door based on the retrieved Passes.
     * This function will check all the doors from the retrieved Passes that are BLE
     * around the user (and the device) and trigger their unlocking process.
     * In case there is at least one door that uses Two Factor Authentication,
     * the Biometric Challenge will happen as well.
     * This call will unlock all the found doors,
     * not just the nearest one.
     *
     * @param cancellationSignal optional signal to cancel the communication with BLE in case of biometric authentication. Can be null.
     * @param listener   Listener
     * @see CancellationSignal
     */
    @Override
    public void unlockNearestBLEAccessPoint(final CancellationSignal cancellationSignal, IOnCommunicateWithAccessPointListener listener) {
        // Loads all stored passes and hands them to the magic-button flow; no single access point
        // is chosen first.
        try {
            CynefenSDKOnair.getInstance().retrieveSDKLocallyStoredPasses(new IOnRetrieveSDKLocallyStoredPassesListener() {
                @Override
                public void onSuccess(LinkedHashMap<String, CynefenOnairPass> passes) {
                    if (passes == null) {
                        // No single door is targeted, so failure results here and in the
                        // magic-button flow carry an empty AccessPointPath.
                        listener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenErrors.getSdkNoPassesFoundInLocalStorage(), null));
                        return;
                    }
                    // Copies the map's values in the LinkedHashMap's insertion order, which
                    // becomes the order in which BLE credentials are built.
                    ArrayList<CynefenOnairPass> retrievedPassesFromLocalStorage = new ArrayList<>(passes.values());
                    unlockDoorViaMagicButton(retrievedPassesFromLocalStorage, cancellationSignal, listener);
                }

                @Override
                public void onFailed(CynefenError error) {
                    // A storage failure is forwarded with its own error and an empty path.
                    listener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), error, null));
                }
            });
        } catch (CynefenSDKInitializationException e) {
            // Reached when CynefenSDKOnair.getInstance throws before storage is read.
            listener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED), null));
        }
    }

    /**
     * Unlocks every BLE door found in the given passes at once. It checks BLE permissions, runs
     * one biometric challenge if any BLE door needs two-factor, and then hands all credentials to
     * a single BLE service.
     */
    private void unlockDoorViaMagicButton(List<CynefenOnairPass> passes, CancellationSignal cancellationSignal, IOnCommunicateWithAccessPointListener listener) {
        // The BLE helpers take an ArrayList, so an ArrayList argument is used directly and any
        // other List is copied.
        ArrayList<CynefenOnairPass> passList = passes instanceof ArrayList ? (ArrayList<CynefenOnairPass>) passes : new ArrayList<>(passes);
        // Built only to test permissions; unlockViaBLE creates another service from the same
        // passes for the actual unlock.
        CynefenBLEService cynefenBLEService = getCynefenBLEService(passList, listener);
        if (!cynefenBLEService.arePermissionsGranted()) {
            return;
        }
        // One two-factor access point with a BLE reader is enough to put the whole batch behind a
        // single biometric prompt.
        if (isMagicDoor2FARequired(passes)) {
            try {
                CynefenSDKLocalAuthentication.getInstance().canAuthenticate(new IOnCanAuthenticateListener() {
                    @Override
                    public void onSuccess(BiometricResult result) {
                        try {
                            // AUTHENTICATE is announced before the prompt, with an empty path
                            // because no single door is targeted.
                            listener.onResult(new CynefenResult(
                                            AccessPointCommunicationState.AUTHENTICATE,
                                            new AccessPointPath(),
                                            null,
                                            null));
                            // One successful prompt unlocks every door in the batch, including
                            // doors that do not have two-factor set.
                            CynefenSDKLocalAuthentication.getInstance().authenticate(cancellationSignal, new IOnAuthenticationListener() {
                                @Override
                                public void onSuccess() {
                                    // Continues with the pass list, not with a selected access
                                    // point.
                                    unlockViaBLE(passList, cancellationSignal, listener);
                                }

                                @Override
                                public void onFailed(CynefenError error) {
                                    // A failed or cancelled prompt stops the whole batch; no door
                                    // is unlocked.
                                    listener.onResult(new CynefenResult(
                                            AccessPointCommunicationState.FAILED,
                                            new AccessPointPath(),
                                            error,
                                            null
                                    ));
                                }
                            });
                        } catch (CynefenSDKInitializationException e) {
                            // Covers the second local authentication getInstance call inside the
                            // capability callback.
                            listener.onResult(new CynefenResult(
                                    AccessPointCommunicationState.FAILED,
                                    new AccessPointPath(),
                                    new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                                    null
                            ));
                        }
                    }

                    @Override
                    public void onFailed(CynefenError error) {
                        // The device cannot perform the biometric check; the batch is abandoned
                        // with the capability error.
                        listener.onResult(new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                new AccessPointPath(),
                                error,
                                null
                        ));
                    }
                });
            } catch (CynefenSDKInitializationException e) {
                // Reached when the first local authentication getInstance call throws.
                listener.onResult(new CynefenResult(
                        AccessPointCommunicationState.FAILED,
                        new AccessPointPath(),
                        new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                        null
                ));
            }
        } else {
            // No BLE door needs two-factor, so the batch goes to BLE without any prompt.
            unlockViaBLE(passList, cancellationSignal, listener);
        }
    }

    /**
     * Returns true at the first access point that has two-factor enabled and a Bluetooth reader.
     * For example, a two-factor door with no Bluetooth reader does not count, and an empty list
     * returns false.
     */
    private boolean isMagicDoor2FARequired(List<CynefenOnairPass> passes) {
        for (CynefenOnairPass pass : passes) {
            for (CynefenSite cynefenSite : pass.getSites()) {
                for (CynefenAccessPoint cynefenAccessPoint : cynefenSite.getAccessPoints()) {
                    if (cynefenAccessPoint.isTwoFactorEnabled() && cynefenAccessPoint.getBluetoothReader() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds one CynefenBLECredential per WAVELYNX or ALLEGION access point in all given passes,
     * each holding exactly one ReaderData. For example, two passes with three BLE doors and one
     * INTERNET door give three credentials.
     */
    private ArrayList<CynefenBLECredential> getAllCynefenBLECredentialsFromPasses(List<CynefenOnairPass> passes) {
        ArrayList<CynefenBLECredential> cynefenBLECredentialList = new ArrayList<>();
        for (CynefenOnairPass cynefenOnairPass : passes) {
            for (CynefenSite site : cynefenOnairPass.getSites()) {
                for (CynefenAccessPoint accessPoint : site.getAccessPoints()) {
                    DoorType doorType = getDoorType(accessPoint);
                    // Only the BLE door types add an entry; every other type falls out of the
                    // switch and adds nothing.
                    switch (doorType) {
                        case WAVELYNX:
                        case ALLEGION:
                            // The time frame is taken from the pass as is.
                            // constructSelectedAccessPoint would replace 0 with the default here,
                            // but this path does not, and it uses the fixed minimum RSSI constant.
                            CynefenBLECredential cynefenBLECredential = new CynefenBLECredential(
                                    cynefenOnairPass.getCynefenOnairPassCredentials().getUserId(),
                                    cynefenOnairPass.getBleCredential(),
                                    new ArrayList<ReaderData>() {{
                                        // Runs as the instance initializer of an anonymous
                                        // ArrayList subclass, so the list is created already
                                        // holding one entry.
                                        String readerUid = "";
                                        // The reader uid is the Bluetooth reader's uid when there
                                        // is one, otherwise the control lock serial number,
                                        // otherwise an empty string. For example, no reader and
                                        // serial "X" give "X".
                                        if (accessPoint.getBluetoothReader() == null) {
                                            if (accessPoint.getControlLockSerialNumber() != null) {
                                                readerUid = accessPoint.getControlLockSerialNumber();
                                            }
                                        } else {
                                            readerUid = accessPoint.getBluetoothReader().getReaderUid();
                                        }
                                        // The path carries all three ids, so each reader can be
                                        // traced back to its pass and site; a null device type
                                        // becomes an empty string.
                                        add(new ReaderData(
                                                readerUid,
                                                new AccessPointPath(accessPoint.getId(), String.valueOf(site.getId()), cynefenOnairPass.getPassId()),
                                                doorType, accessPoint.getControlLockDeviceType() != null ? accessPoint.getControlLockDeviceType() : ""));
                                    }},
                                    cynefenOnairPass.getBleAuthTimeFrame(),
                                    BleConstants.MINIMUM_ALLOWED_RSSI
                            );
                            cynefenBLECredentialList.add(cynefenBLECredential);
                            break;
                    }
                }
            }
        }
        return cynefenBLECredentialList;
    }

    /**
     * Returns a list of one credential for a WAVELYNX or ALLEGION access point and an empty list
     * for any other door type.
     */
    private ArrayList<CynefenBLECredential> getCynefenBLECredentialsFromSelectedAccessPoint(CynefenSelectedAccessPoint selectedAccessPoint) {
        ArrayList<CynefenBLECredential> cynefenBLECredentialList = new ArrayList<>();
        // For the same door types as the switch in getAllCynefenBLECredentialsFromPasses, but here
        // the values come from the snapshot.
        if (selectedAccessPoint.getDoorType() == DoorType.WAVELYNX || selectedAccessPoint.getDoorType() == DoorType.ALLEGION) {
            CynefenBLECredential cynefenBLECredential = new CynefenBLECredential(
                    selectedAccessPoint.getPassCredentials().getUserId(),
                    selectedAccessPoint.getBleCredentials(),
                    new ArrayList<ReaderData>() {{
                        // Reader uid, door type and device model come from the snapshot that
                        // constructSelectedAccessPoint built, including the serial number and
                        // device type it uses for ALLEGION.
                        add(new ReaderData(
                                selectedAccessPoint.getReaderUid(),
                                selectedAccessPoint.getAccessPointPath(),
                                selectedAccessPoint.getDoorType(), selectedAccessPoint.getDeviceModelId()));
                    }},
                    selectedAccessPoint.getTimeFrame(),
                    selectedAccessPoint.getMinimumAllowedRssi()
            );
            cynefenBLECredentialList.add(cynefenBLECredential);
        }

        return cynefenBLECredentialList;
    }

    /**
     * Final step of both unlockAccessPoint paths: sends BLE door types to unlockViaBLE and
     * INTERNET doors to On-Air, optionally after the user confirms the door.
     */
    private void unlock(final CynefenSelectedAccessPoint accessPoint, final CancellationSignal cancellationSignal, final IOnCommunicateWithAccessPointListener listener) {
        final AccessPointPath accessPointPath = accessPoint.getAccessPointPath();
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (accessPoint.getDoorType() == null) {
            listener.onResult(
                            new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenErrors.getSdkAccessPointMissingDoorType(),
                                null
                )
            );
            return;
        }
        switch (accessPoint.getDoorType()) {
            case WAVELYNX:
                //Connect via BLE
            case ALLEGION:
                // Reached by WAVELYNX through fall-through as well as by ALLEGION.
                unlockViaBLE(accessPoint, cancellationSignal, listener);
                break;

            // If the configuration asks for door verification, the result carries a callback, and
            // the unlock waits until the caller invokes it with a yes or no.
            case INTERNET:
                //Authenticate with On-Air
                if (CynefenSDK.getInstance().getCynefenConfiguration().getShouldVerifyDoor()) {
                    //Continue with the unlock only if
                    //the user indicated the correct door.
                    listener.onResult(new CynefenResult(
                            AccessPointCommunicationState.SHOULD_CONTINUE,
                            accessPointPath,
                            null,
                            shouldContinue -> {
                                // The boolean comes from the caller through the callback passed as
                                // the fourth argument of the SHOULD_CONTINUE result.
                                if (shouldContinue) {
                                    //If the user allowed it, continue the unlocking process.
                                    listener.onResult(new CynefenResult(
                                            AccessPointCommunicationState.CONNECTING,
                                            accessPointPath,
                                            null,
                                            null));
                                    // CONNECTING is reported just before this call only in the
                                    // confirmed branch; the branch without verification calls
                                    // unlockViaOnair without that notice.
                                    unlockViaOnair(accessPoint, listener);
                                } else {
                                    //If the user did not allow it, fail.
                                    listener.onResult(new CynefenResult(
                                            AccessPointCommunicationState.FAILED,
                                            accessPointPath,
                                            CynefenErrors.getSdkNotAllowedToContinue(),
                                            null));
                                }
                            }));
                } else {
                    //just continue with the unlock.
                    unlockViaOnair(accessPoint, listener);
                }
                // Ends the INTERNET case before the default branch.
                break;
            // Any door type not handled above gets the same missing-door-type error as a null
            // type.
            default:
                listener.onResult(
                                new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenErrors.getSdkAccessPointMissingDoorType(),
                                null
                                )
                );
                break;
        }
    }

    /**
     * Asks CynefenSDKOnair to unlock with the pass's tokens and the site's trusted-network flag;
     * the listener is passed through, so On-Air reports the remaining states.
     */
    private void unlockViaOnair(CynefenSelectedAccessPoint accessPoint, IOnCommunicateWithAccessPointListener listener) {
        final AccessPointPath accessPointPath = accessPoint.getAccessPointPath();
        try {
            // Only CynefenSDKOnair.getInstance can throw the initialization exception here.
            CynefenSDKOnair.getInstance().unlockAccessPoint(accessPoint.getPassCredentials().getTokens(), accessPointPath, accessPoint.isHasTrustedNetwork(), listener);
        } catch (CynefenSDKInitializationException e) {
            listener.onResult(
                            new CynefenResult(
                            AccessPointCommunicationState.FAILED,
                            accessPointPath,
                            new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED),
                            null
                            )
            );
        }
    }

    private void unlockViaBLE(CynefenSelectedAccessPoint accessPoint, final CancellationSignal cancellationSignal, final IOnCommunicateWithAccessPointListener listener) {
        // True only for ALLEGION. It drives both the network check below and the first argument to
        // unlockDoor, which is true for WAVELYNX and false for ALLEGION.
        boolean legacyDevice = accessPoint.getDoorType() == DoorType.ALLEGION;
        AccessPointPath accessPointPath = accessPoint.getAccessPointPath();
        // This service only answers the permission question; the unlock below builds a fresh one
        // from the same access point.
        CynefenBLEService cynefenBLEService = getCynefenBLEService(accessPoint, listener);
        // Without permissions the method returns without a listener result of its own.
        if (!cynefenBLEService.arePermissionsGranted()) {
            return;
        }

        //Allegion doors require remote authentication.
        if (legacyDevice && !CynefenSDKUtils.isNetworkAvailable()) {
            // Checked before any BLE work starts, so an ALLEGION door fails at once when no
            // network is available.
            listener.onResult(new CynefenResult(
                            AccessPointCommunicationState.FAILED,
                            accessPointPath,
                            CynefenErrors.getSdkRequiresNetworkConnection(),
                            null
            ));
            return;
        }

        //Check if we're running on the main thread. If so, don't create any new threads.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // On the main thread the unlock starts directly on it.
            getCynefenBLEService(accessPoint, listener).unlockDoor(!legacyDevice, cancellationSignal, listener);
        } else {
            //In case of background thread, create a thread.
            HandlerThread handlerThread = new HandlerThread("HandlerThread");
            // The thread must be started before getLooper returns a usable looper.
            handlerThread.start();
            // Binding the Handler to the new thread's looper makes the posted runnable run on that
            // thread, not on the caller's background thread.
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(() -> {
                // A new service is built on the handler thread, so nothing is shared with the
                // permission-check instance.
                getCynefenBLEService(accessPoint, listener).unlockDoor(!legacyDevice, cancellationSignal, listener);
            });
            // The unlock posted above runs before the thread stops; BLE callbacks run on the main
            // looper.
            handlerThread.quitSafely();
        }
    }

    /**
     * Batch counterpart of the single access point unlockViaBLE. It uses the same main-thread
     * check, has no network check and no permission check of its own, and always passes false as
     * the first unlockDoor argument.
     */
    private void unlockViaBLE(ArrayList<CynefenOnairPass> passes, final CancellationSignal cancellationSignal, final IOnCommunicateWithAccessPointListener listener) {
        //Check if we're running on the main thread. If so, don't create any new threads.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Rebuilds the credentials from the passes; the permission-check service from
            // unlockDoorViaMagicButton is not reused.
            CynefenBLEService cynefenBLEService = getCynefenBLEService(passes, listener);
            boolean remoteAuthRequired = false;
            // Passes false for every door in the batch, whatever the door types of the passes.
            cynefenBLEService.unlockDoor(remoteAuthRequired, cancellationSignal, listener);
        } else {
            //In case of background thread, create a thread.
            HandlerThread handlerThread = new HandlerThread("HandlerThread");
            // Started before getLooper so that the Handler below gets a live looper.
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // Runs on the handler thread, like the single access point path.
            handler.post(() -> getCynefenBLEService(passes, listener).unlockDoor(false, cancellationSignal, listener));
            // quitSafely still delivers messages already queued, so the runnable posted just above
            // runs before the looper stops.
            handlerThread.quitSafely();
        }
    }

    /**
     * Builds a BLE service for one access point. Its credential callbacks always go to On-Air with
     * this pass's tokens and this access point's full path, whatever requester id the service
     * reports.
     */
    private CynefenBLEService getCynefenBLEService(final CynefenSelectedAccessPoint selectedAccessPoint, final IOnCommunicateWithAccessPointListener listener) {
        ArrayList<CynefenBLECredential> cynefenBLECredentials = getCynefenBLECredentialsFromSelectedAccessPoint(selectedAccessPoint);
        // The listener goes both to the service and to the On-Air helpers, so BLE and network
        // failures reach the same caller.
        return new CynefenBLEService(cynefenBLECredentials, listener, new IOnRequestExternalCredentials() {
            // The request JSON is passed on unchanged to requestExternalCredentialsFromOnAir.
            @Override
            public void requestCredentials(String requester, String request, IOnExternalCredentialsReceivedListener receivedListener) {
                //The SDK will use the credentials from the pass of the selected access point.
                requestExternalCredentialsFromOnAir(selectedAccessPoint.getPassCredentials().getTokens(), selectedAccessPoint.getAccessPointPath(), request, listener, receivedListener);
            }

            // Passes the request string into the helper's response parameter; the response
            // argument is not forwarded.
            @Override
            public void provideResponse(String requester, String request, String response, IOnExternalCredentialsProcessedListener processedListener) {
                //The SDK will use the credentials from the pass of the selected access point.
                provideExternalCredentialsResponseToOnAir(selectedAccessPoint.getPassCredentials().getTokens(), selectedAccessPoint.getAccessPointPath(), request, listener, processedListener);
            }
        });
    }

    /**
     * Batch version of the service factory: credential callbacks choose tokens by looking up the
     * requester id among the passes.
     */
    private CynefenBLEService getCynefenBLEService(final ArrayList<CynefenOnairPass> passes, final IOnCommunicateWithAccessPointListener listener) {
        ArrayList<CynefenBLECredential> cynefenBLECredentials = getAllCynefenBLECredentialsFromPasses(passes);
        return new CynefenBLEService(cynefenBLECredentials, listener, new IOnRequestExternalCredentials() {
            // The requester is treated as an access point id; the path sent to On-Air has empty
            // site and pass ids because only that id is known here.
            @Override
            public void requestCredentials(String requester, String request, IOnExternalCredentialsReceivedListener receivedListener) {
                //The SDK will use the credentials from the matching pass according to the requester.
                requestExternalCredentialsFromOnAir(getCynefenTokensByAccessPointId(requester, passes), new AccessPointPath(requester, "", ""), request, listener, receivedListener);
            }

            // Same token lookup as requestCredentials; the request string fills the helper's
            // response parameter.
            @Override
            public void provideResponse(String requester, String request, String response, IOnExternalCredentialsProcessedListener processedListener) {
                //The SDK will use the credentials from the matching pass according to the requester.
                provideExternalCredentialsResponseToOnAir(getCynefenTokensByAccessPointId(requester, passes), new AccessPointPath(requester, "", ""), request, listener, processedListener);
            }
        });
    }

    /**
     * Returns the tokens of the pass that contains an access point with this id, or null if none
     * does. For example, an id found in passes A and C yields C's tokens, because the scan goes on
     * after a match.
     */
    private CynefenTokens getCynefenTokensByAccessPointId(String accessPointId, ArrayList<CynefenOnairPass> passes) {
        CynefenTokens tokens = null;
        for (CynefenOnairPass pass : passes) {
            for (CynefenSite cynefenSite : pass.getSites()) {
                for (CynefenAccessPoint cynefenAccessPoint : cynefenSite.getAccessPoints()) {
                    // getId is called on each stored access point, so a stored null id would
                    // throw, while a null accessPointId simply never matches.
                    if (cynefenAccessPoint.getId().equals(accessPointId)) {
                        tokens = pass.getCynefenOnairPassCredentials().getTokens();
                        // Leaves only the access point loop; later sites and passes are still
                        // scanned and can overwrite tokens.
                        break;
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Parses the BLE service's request JSON into a CynefenControlLockUnlockRequestBody, sends it
     * to On-Air for the access point, and returns the response to the service as JSON. On any
     * failure it reports FAILED to the listener and does not call receivedListener.
     */
    private void requestExternalCredentialsFromOnAir(CynefenTokens credentials, AccessPointPath accessPointPath, String request, IOnCommunicateWithAccessPointListener listener, IOnExternalCredentialsReceivedListener receivedListener) {
        try {
            // Null tokens, for example when no pass matched the requester, end with a missing-data
            // error and no network call.
            if (credentials != null) {
                // Gson maps the JSON fields onto the body class; a malformed string makes Gson
                // throw, and this method does not catch that.
                CynefenControlLockUnlockRequestBody requestBody = new Gson().fromJson(request, CynefenControlLockUnlockRequestBody.class);
                CynefenSDKOnair.getInstance().controlLockUnlock(credentials, accessPointPath.getAccessPointId(), requestBody, new IOnControlLockUnlockListener() {
                    @Override
                    public void onSuccess(CynefenControlLockAuthenticationResponse response) {
                        // The typed response is turned back into JSON, because the BLE service
                        // receives credentials as a string.
                        receivedListener.onReceived(new Gson().toJson(response));
                    }

                    @Override
                    public void onFailed(CynefenError error) {
                        // On-Air rejected or failed the request; the service is not told, and only
                        // the caller's listener sees the error.
                        listener.onResult(new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                error,
                                null
                        ));
                    }
                });
            } else {
                listener.onResult(
                                new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenOnairErrors.getOnAirAuthenticationMissingData(),
                                null
                                )
                );
            }
        } catch (CynefenSDKInitializationException e) {
            // Reached when CynefenSDKOnair.getInstance throws; reports the same missing-data error
            // as the null-tokens case.
            listener.onResult(
                            new CynefenResult(
                            AccessPointCommunicationState.FAILED,
                            accessPointPath,
                            CynefenOnairErrors.getOnAirAuthenticationMissingData(),
                            null
                            )
            );
        }
    }

    /**
     * Parses the string given as response into a CynefenControlLockUnlockStatusRequestBody, posts
     * it to On-Air as the unlock status, and calls processedListener once On-Air accepts it. On
     * failure only the caller's listener is notified.
     */
    private void provideExternalCredentialsResponseToOnAir(CynefenTokens credentials,
                                                           AccessPointPath accessPointPath,
                                                           String response,
                                                           IOnCommunicateWithAccessPointListener listener,
                                                           IOnExternalCredentialsProcessedListener processedListener) {
        try {
            // Null tokens end the exchange with a missing-data error and no network call.
            if (credentials != null) {
                CynefenControlLockUnlockStatusRequestBody requestBody = new Gson().fromJson(response, CynefenControlLockUnlockStatusRequestBody.class);
                // Only the access point id of the path is sent; site and pass ids are used only in
                // failure results.
                CynefenSDKOnair.getInstance().controlLockUnlockStatus(credentials, accessPointPath.getAccessPointId(), requestBody, new IOnControlLockUnlockStatusListener() {
                    @Override
                    public void onSuccess() {
                        // Signals the BLE service that the status report went through.
                        processedListener.onProcessed();
                    }

                    @Override
                    public void onFailed(CynefenError error) {
                        // processedListener is not called on this path.
                        listener.onResult(new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                error,
                                null
                        ));
                    }
                });
            } else {
                listener.onResult(
                                new CynefenResult(
                                AccessPointCommunicationState.FAILED,
                                accessPointPath,
                                CynefenOnairErrors.getOnAirAuthenticationMissingData(),
                                null
                                )
                );
            }
        } catch (CynefenSDKInitializationException e) {
            // Unlike requestExternalCredentialsFromOnAir, this catch reports the
            // SDK-not-initialized error.
            listener.onResult(
                            new CynefenResult(
                            AccessPointCommunicationState.FAILED,
                            accessPointPath,
                            CynefenErrors.getSdkNotInitialized(),
                            null
                            )
            );
        }
    }

    /**
     * Builds a CynefenSelectedAccessPoint from a pass, site and access point and stores it in the
     * shared selectedAccessPoint field instead of returning it; the lookups read the field after
     * their loops.
     */
    private void constructSelectedAccessPoint(CynefenOnairPass pass, CynefenSite site, CynefenAccessPoint accessPoint, String accessPointId, boolean hasTrustedNetwork) {
        // Without a Bluetooth reader the reader id is null, unless the ALLEGION branch below
        // replaces it.
        String readerId = accessPoint.getBluetoothReader() != null ? accessPoint.getBluetoothReader().getReaderUid() : null;
        int timeFrame = BleConstants.DEFAULT_BLE_AUTH_TIME_FRAME;
        // A pass time frame of 0 means not set and keeps the default; any other value, for example
        // 30, is used as is.
        if (pass.getBleAuthTimeFrame() != 0) {
            timeFrame = pass.getBleAuthTimeFrame();
        }

        // Check if is a legacy device and take its reader data if so.
        DoorType doorType = getDoorType(accessPoint);
        // Every non-ALLEGION door type, INTERNET included, keeps this device model id.
        String deviceModelId = "Wavelynx";
        if (doorType == DoorType.ALLEGION) {
            // For Allegion, we use the Serial Number as the reader UID.
            readerId = accessPoint.getControlLockSerialNumber();
            // Overwrites the default model id with the control lock device type, which may be null
            // for an ALLEGION door.
            deviceModelId = accessPoint.getControlLockDeviceType();
        }
        // The path uses the requested accessPointId and the site id as a string, matching the
        // paths built in getAllCynefenBLECredentialsFromPasses.
        selectedAccessPoint = new CynefenSelectedAccessPoint(
                new AccessPointPath(accessPointId, String.valueOf(site.getId()), pass.getPassId()),
                doorType, pass.getCynefenOnairPassCredentials(),
                accessPoint.isTwoFactorEnabled(),
                timeFrame, readerId, pass.getBleCredential(),
                deviceModelId,
                hasTrustedNetwork);
    }

    /**
     * Single point through which door types are read from stored access points, used by both
     * credential building and snapshot construction.
     */
    private DoorType getDoorType(CynefenAccessPoint cynefenAccessPoint) {
        return cynefenAccessPoint.getDoorType();
    }

    /**
     * Fetches from local storage the SelectedAccessPoint object
     * for the passed access point id.
     * If not found, fail with Access Point not found in local storage error.
     *
     * @param accessPointId Access Point ID to retrieve.
     * @param listener      Listener
     */
    public void getSelectedAccessPointFromId(String accessPointId, final IOnRetrieveSelectedAccessPointListener listener) {
        // The passes arrive in a callback, so the selected access point or the error is delivered
        // through the listener after this method returns.
        try {
            CynefenSDKOnair.getInstance().retrieveSDKLocallyStoredPasses(new IOnRetrieveSDKLocallyStoredPassesListener() {
                @Override
                public void onSuccess(LinkedHashMap<String, CynefenOnairPass> passes) {
                    //Construct the selected Access Point model based on the passed passes
                    if (passes == null) {
                        // Null passes give the no-passes error, not the not-found error.
                        listener.onFailed(CynefenErrors.getSdkNoPassesFoundInLocalStorage());
                        return;
                    }
                    // Reset so that a snapshot left by an earlier lookup cannot be mistaken for a
                    // match.
                    selectedAccessPoint = null;
                    for (CynefenOnairPass pass : passes.values()) {
                        for (CynefenSite cynefenSite : pass.getSites()) {
                            for (CynefenAccessPoint cynefenAccessPoint : cynefenSite.getAccessPoints()) {
                                // Unlike unlockAccessPoint, every pass is searched, because no
                                // pass uid narrows the scan.
                                if (cynefenAccessPoint.getId().equals(accessPointId)) {
                                    constructSelectedAccessPoint(pass, cynefenSite, cynefenAccessPoint, accessPointId, cynefenSite.isHasTrustedNetwork());
                                    // Leaves only the access point loop, so if several passes or
                                    // sites hold the id, the last match is the one returned.
                                    break;
                                }
                            }
                        }
                    }
                    // A null field after the scan means no access point in any stored pass has
                    // this id.
                    if (selectedAccessPoint == null) {
                        listener.onFailed(CynefenErrors.getSdkAccessPointNotFoundInLocalStorage());
                    } else {
                        // Hands out the object held in the shared field; a later lookup replaces
                        // the field but not this reference.
                        listener.onSuccess(selectedAccessPoint);
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    // A storage error is forwarded unchanged.
                    listener.onFailed(error);
                }
            });
        } catch (CynefenSDKInitializationException e) {
            // Reached when CynefenSDKOnair.getInstance throws before storage is read.
            listener.onFailed(new CynefenError(e.getLocalizedMessage(), CynefenErrorCodes.SDK_NOT_INITIALIZED));
        }
    }

    /**
     * Fetches from the passIn map of Passes the SelectedAccessPoint object
     * for the given access point id.
     * If not found, fail with Access Point not found in local storage error.
     *
     * @param accessPointId Access Point ID to get/construct
     * @param passes        List of Passes to look for the selected Access Point into.
     * @param listener      Listener
     */
    public void getSelectedAccessPointFromId(String accessPointId, LinkedHashMap<String, CynefenOnairPass> passes, final IOnRetrieveSelectedAccessPointListener listener) {
        //Construct the selected Access Point model based on the passed passes
        if (passes == null) {
            // A null map gets the same no-passes error as the storage-backed overload, although
            // the passes here came from the caller.
            listener.onFailed(CynefenErrors.getSdkNoPassesFoundInLocalStorage());
            return;
        }
        // Reset for the same reason as in the storage-backed overload: the null check after the
        // loops relies on it.
        selectedAccessPoint = null;
        for (CynefenOnairPass pass : passes.values()) {
            for (CynefenSite cynefenSite : pass.getSites()) {
                for (CynefenAccessPoint cynefenAccessPoint : cynefenSite.getAccessPoints()) {
                    if (cynefenAccessPoint.getId().equals(accessPointId)) {
                        // Same search as the storage overload, over the caller's map in its
                        // iteration order; the last match wins.
                        constructSelectedAccessPoint(pass, cynefenSite, cynefenAccessPoint, accessPointId, cynefenSite.isHasTrustedNetwork());
                        break;
                    }
                }
            }
        }
        // Runs on the calling thread, so the listener is called before this method returns.
        if (selectedAccessPoint == null) {
            listener.onFailed(CynefenErrors.getSdkAccessPointNotFoundInLocalStorage());
        } else {
            listener.onSuccess(selectedAccessPoint);
        }
    }

    public static final String PRE_SCREEN_NONE = "None";
    public static final String PRE_SCREEN_ALERT = "Screen with Alert";
    public static final String PRE_SCREEN_LOCKOUT = "Screen with Lockout";
}
