/*
 * Interface to the SDK backend. Apart from setController and getServerUrl, every call returns
 * nothing and may throw BackendException, so results come back only through the SdkController
 * given to setController. The calls cover setup (server URL, credentials, trust, initialize),
 * registration and unregistration, sync, and requests to add or remove files and to send device
 * info.
 */
package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.AddFileParameter;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.FileDefinitionId;

import java.security.cert.Certificate;
import java.util.List;

/**
 * The SDK's connection to its backend: configuration, registration, sync and file requests.
 * Outcomes arrive through the controller.
 */
public interface BackendService {

    void setController(SdkController controller);

    /**
     * The backend URL.
     */
    String getServerUrl();

    void setPassword(String password) throws BackendException;

    void setUsername(String username) throws BackendException;

    void initialize(String sdkVersion) throws BackendException;

    void setServerUrl(String serverUrl) throws BackendException;

    void completeRegistration(String token) throws BackendException;

    void setTrust(boolean checkCertificates, Certificate[] pinnedCertificates) throws BackendException;

    /**
     * Sends the mobile app id, push token and its type, a public registration id, the supported
     * radio interfaces and the confirmation method in one request.
     */
    void requestRegistration(long mobileAppId, String pushToken, PushTokenType pushTokenType, String publicRegistrationId, RfInterfaces interfaces, ConfirmationMethod confirmationMethod) throws BackendException;

    void unregisterInstance() throws BackendException;

    void startSync(boolean forceSync) throws BackendException;

    void requestAddFile(FileDefinitionId fileDefinitionId) throws BackendException;

    /**
     * Same as requestAddFile, but also sends a list of named parameters with the request.
     */
    void requestAddFileWithParameters(FileDefinitionId fileDefinitionId, List<AddFileParameter> addFileParameters) throws BackendException;

    void sendDeviceInfo(DeviceInfo data) throws BackendException;

    void removeFile(FileName file) throws BackendException;
}
