/*
 * Adapts a BluetoothController to a BleLibListener in both directions. The public methods forward
 * SDK requests to the controller while holding the semaphore. The BluetoothCallback methods turn
 * controller events into listener calls and take no permit. initialize must run first, because it
 * creates the controller and sets the listener that every other method dereferences. Scan results
 * that fail the checks in onScanResult, and listener failures in onServiceRequest, are dropped
 * without any report.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.ble2.BluetoothCallback;
import com.telmerex.mobile.sdk.ble2.BluetoothController;
import com.telmerex.mobile.sdk.state.BleErrorType;
import com.telmerex.mobile.sdk.state.BleEvent;
import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.blelib.BleException;
import com.telmerex.mobile.sdk.blelib.BleLibListener;
import com.telmerex.mobile.sdk.blelib.BleLibStateCode;
import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.bluetooth2.BleService;
import com.telmerex.mobile.sdk.model.Environment;
import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bridges the BluetoothController to a BleLibListener callback. Calls into the controller are
 * serialized by a single-permit semaphore, and each locked call waits at most one second for it.
 */
public class BleLibraryWrapper implements BluetoothCallback {
    /**
     * Null until initialize creates it. Before that, the locked calls report GeneralError, because
     * the NullPointerException is caught inside their try, while isReady and checkState throw
     * NullPointerException directly.
     */
    private BluetoothController bleLib;
    /**
     * Stored by initialize and passed to the controller there; nothing else in this class reads
     * it.
     */
    private Context context = null;
    /**
     * Receives every translated event; initialize sets it before the controller is created.
     */
    private BleLibListener callback = null;
    private final Semaphore lock = new Semaphore(1);

    /**
     * Gives back the single permit. Every caller calls acquireLock before its try block, so a
     * timed-out acquire never reaches this finally and never releases a permit it did not take.
     */
    private void releaseLock() throws BleException {
        try {
            lock.release();
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        }
    }

    /**
     * A BleException passes through unchanged. Any other exception is wrapped as GeneralError, and
     * the permit, once taken, is released in every case.
     */
    public boolean openService(final long serviceCode, final BleLibRole bleState, final IdMode command) throws BleException {

        acquireLock();
        try {
            return bleLib.openService(serviceCode, bleState, command);
        } catch (BleException be) {
            // Rethrown as it is, so the controller's own error code is not replaced by
            // GeneralError.
            throw be;
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
    }


    /**
     * Not locked and not wrapped: the controller's answer comes back directly.
     */
    public boolean isReady(){
        return bleLib.isSupported();
    }

    /**
     * Stop libray
     * @throws BleException
     */
    public void stopLib() throws BleException {
        // There is no separate BleException branch here, unlike in openService, so the catch-all
        // reports whatever stop throws as GeneralError.
        acquireLock();
        try {
            // Stop library
            bleLib.stop();
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
    }

    /**
     * Locked the same way as openService, but it closes the service.
     */
    public boolean closeService(final long serviceCode, final BleLibRole bleState, final IdMode command) throws BleException {

        acquireLock();
        try {
            // Unlike openService, the only catch is the catch-all, so any exception from the
            // controller reaches the caller as GeneralError.
            return bleLib.closeService(serviceCode, bleState, command);
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
    }

    @Override
    public void onDeviceConnected( UUID peerUuid, BleLibRole linkRole){
        // A link coming up is reported as a reader connection, with the same peer UUID and role.
        callback.onReaderConnected( peerUuid, linkRole );
    }

    @Override
    public void onServiceData( BleService bleService, byte[] response, UUID peerUuid ){
        // Interface, service code and mode are unpacked from the BleService, so the listener never
        // receives the service object itself.
        callback.onDataSent(bleService.getInterface(), bleService.getServiceCode(), bleService.getMode(), response, peerUuid);
    }


    @Override
    public void onDeviceDisconnected( UUID peerUuid, BleLibRole linkRole ){
        callback.onReaderLost(peerUuid, linkRole);
    }

    @Override
    public byte[] onServiceRequest( BleService bleService, byte[] request, UUID peerUuid ){
        // Stays null when the listener throws, so the controller gets a null response instead of
        // an exception.
        byte[] responseFrame = null;

        try {
            responseFrame = callback.exchangeData(bleService.getInterface(), bleService.getServiceCode(), bleService.getMode(), request, peerUuid);
        } catch (Exception e) {
        }
        return responseFrame;
    }

    @Override
    public void onStatusChanged(BleLibRole bleState, BleEvent event) {
        BleLibStateCode result;

        // Several events collapse here. For example, Advertising and Scanning both become
        // LibStateEnabled, and NotAuthorized and any unlisted event both become
        // LibStateErrorGeneral.
        switch (event) {
            case InitDone:
                result = BleLibStateCode.LibStateInitDone;
                break;
            case NotSupported:
                result = BleLibStateCode.LibStateErrorNotSupported;
                break;
            case Advertising:
            case Scanning:
                result = BleLibStateCode.LibStateEnabled;
                break;
            case Idle:
                result = BleLibStateCode.LibStateDisabled;
                break;
            case NotActivated:
                result = BleLibStateCode.LibStateErrorNotActivated;
                break;
            case NotAuthorized:
                result = BleLibStateCode.LibStateErrorGeneral;
                break;
            case Unknown:
                result = BleLibStateCode.LibStateUnknown;
                break;
            default:
                result = BleLibStateCode.LibStateErrorGeneral;
                break;
        }
        callback.onInterfaceStateChanged( bleState, result );
    }

    @Override
    public void onServiceStopped(final BleService service ){
        callback.onServiceStopped( service.getInterface(), service.getServiceCode(), service.getMode() );
    }

    @Override
    public void onServiceRegistered(final BleService service, boolean registered ){
        // Only a registered service is reported as ready; a failed registration is not reported.
        if( registered ) {
            callback.onServiceReady( service.getInterface(), service.getServiceCode(), service.getMode() );
        }
    }

    @Override
    public void onDeviceError(final UUID peerUuid, final BleLibRole state, final BleErrorType error, final String message){

        // Starts as GeneralError, and only Timeout and AbortByApp get their own codes. Any other
        // BleErrorType reaches onConnectionFailed as GeneralError, together with the controller's
        // message.
        BleErrorCode sdkError = BleErrorCode.GeneralError;
        if( error == BleErrorType.Timeout ){
             sdkError = BleErrorCode.Timeout;
        }else if( error == BleErrorType.AbortByApp ){
            sdkError = BleErrorCode.AbortedByApp;
        }

        callback.onConnectionFailed( sdkError, message, peerUuid, state );
    }

    @Override
    public void onScanResult(BleLibRole bleState, SparseArray<byte[]> manufacturerSpecificData, boolean isConnectable, long timestamp, int rssi, int txPower, final UUID deviceUUID, final BluetoothDevice device ){
        byte[] prodData;

        // Each failed check throws a plain Exception that the catch below swallows, so the
        // listener never sees that result.
        try{

            if( deviceUUID == null ){ throw  new Exception(); }
            // An RSSI above 126 is rejected: 127 is dropped, while 126 or -60 pass.
            if( rssi > 0b01111110 ){ throw  new Exception(); }
            // A zero timestamp is rejected.
            if( timestamp == 0 ){ throw  new Exception(); }

            // Only connectable results need manufacturer data. The entry under key 2651 must exist
            // and be at most 20 bytes, so a 21-byte entry drops the result.
            if( isConnectable ){
                if( manufacturerSpecificData == null ){ throw  new Exception(); }

                prodData = manufacturerSpecificData.get( 2651 );
                if( prodData == null ){ throw  new Exception(); }
                if( prodData.length > 20 ){ throw  new Exception(); }
            }else{
                // Non-connectable results skip the manufacturer-data checks and pass an empty
                // array, never null.
                prodData = new byte[0];
            }

            // The listener call is inside the same try, so an exception thrown by the listener is
            // swallowed as well.
            callback.onAdvertisementReceived( bleState, prodData, isConnectable, timestamp, rssi, txPower, deviceUUID, device );
        }catch ( Exception re ){
            ;
        }
    }

    public boolean onLinkStateChanged(BluetoothDevice device, int state) throws BleException {

        // The false default is never returned on its own: either the controller's value comes
        // back, or GeneralError is thrown.
        boolean b = false;

        acquireLock();
        try {
            b = bleLib.onLinkStateChanged( device, state);
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
        return b;
    }

    private void acquireLock() throws BleException {
        try {
            // Waits up to 1000 ms for the permit. An InterruptedException while waiting is also
            // turned into GeneralError by the catch below.
            if (!lock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                throw new BleException(BleErrorCode.GeneralError, "Error while getting the ble lib lock, timeout!");
            }
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        }
    }

    public void initialize(final Context context_,final BleLibListener callback_, final byte[] deviceIdBytes ) throws BleException {

        // The listener is stored before the lock is taken and before the controller exists, so it
        // is already set if the controller reports events through this object during its own
        // initialize. Both fields are set even when acquireLock then times out.
        this.context = context_;
        this.callback = callback_;

        acquireLock();
        try {
            /**
             * First initialize the BLE sdk
             */
            bleLib = new BluetoothController();
            bleLib.initialize( context, this, deviceIdBytes, Environment.isPreLollipop() );

        } catch (BleException be) {
            throw be;
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
    }

    public boolean checkState( final BleLibRole state_) {
        // Not locked: asks whether the transport for the given role is active.
        return bleLib.isTransportActive(state_);
    }

    public boolean connectReader(final UUID _deviceUuid) throws BleException {
        boolean result = false;

        acquireLock();
        try {
            result = bleLib.connectReader( _deviceUuid );
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        } finally {
            releaseLock();
        }
        return result;
    }
}
