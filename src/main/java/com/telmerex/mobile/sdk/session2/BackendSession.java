/*
 * Connects the SDK's backend service calls to a CoreClient. Each call takes its identifiers from
 * the SdkController: the pending registration serial, the app instance id or the current device
 * info. Push token and OS types are converted into the core client's enums before use. initialize
 * creates the client and wires six callback adapters, each built with the controller held at that
 * moment. The URL, username, password and trust settings are kept in fields, and refresh sends
 * them to the client once all three credentials are non-null. Controller and client errors are
 * rethrown as BackendException carrying their error result, so setController must come before
 * initialize, and initialize before the credentials are complete.
 */
package com.telmerex.mobile.sdk.session2;

import com.telmerex.mobile.sdk.adapter.RegistrationForwarder;
import com.telmerex.mobile.sdk.adapter.SyncResultForwarder;
import com.telmerex.mobile.sdk.adapter.FileRepositoryAdapter;
import com.telmerex.mobile.sdk.adapter.SeCommandEncoder;
import com.telmerex.mobile.sdk.adapter.FileRequestForwarder;
import com.telmerex.mobile.sdk.adapter.LcMessageOutboxAdapter;
import com.telmerex.mobile.sdk.backend.BackendException;
import com.telmerex.mobile.sdk.backend.BackendService;
import com.telmerex.mobile.sdk.client.ClientException;
import com.telmerex.mobile.sdk.core.CoreClient;
import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.AddFileParameter;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.FileDefinitionId;
import com.telmerex.mobile.sdk.model2.FileParameter;
import com.telmerex.mobile.sdk.model2.PushChannel;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.OperationResult;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Backend connectivity service of the SDK
 *
 */
public class BackendSession implements BackendService {
	public BackendSession()
	{
		super();
	}

	/**
	 * Connection settings; refresh treats a null in any of these three as "not configured" and
	 * sends nothing to the client.
	 */
	private String serverUrl = null;
	private String username = null;
	private String password = null;
	/**
	 * Set true only after a configuration call to the client succeeds; set false whenever refresh
	 * finds a credential missing.
	 */
	private boolean ready = false;

	/**
	 * Trust defaults are certificate checking on with no pinned certificates; setTrust replaces
	 * both, and they go to the client on every refresh.
	 */
	private boolean checkCertificates = true;
	private Certificate[] pinnedCertificates = new Certificate[0];
	/**
	 * Stored by initialize and passed with every client configuration; null until initialize has
	 * run.
	 */
	private String environment;

	/**
	 * Created in initialize; refresh and every backend call go through it, so initialize must run
	 * before any of them.
	 */
	private CoreClient engine;

	/**
	 * Must be set before initialize, because each adapter receives the controller reference
	 * current at construction; a later setController only changes this field, not the adapters
	 * already created.
	 */
	private SdkController controller;
	/**
	 * Callback adapters created in initialize and registered on the client, one per client
	 * callback slot.
	 */
	private SyncResultForwarder syncResultForwarder;
	private RegistrationForwarder registrationForwarder;
	private FileRequestForwarder fileRequestForwarder;
	private FileRepositoryAdapter fileRepositoryAdapter;
	private SeCommandEncoder commandEncoder;
	private LcMessageOutboxAdapter lcMessageOutboxAdapter;

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#setController(com.telmerex.mobile.sdk.core2.SdkController)
	 */
	@Override
	public void setController(SdkController controller){
		this.controller = controller;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#getServerUrl()
	 */
	@Override
	public String getServerUrl() {
		return this.serverUrl;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) throws BackendException {
		// Each credential setter calls refresh, so the last of server URL, username and password to
		// arrive triggers configure.
		this.password = password;
		this.refresh();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#setUsername(java.lang.String)
	 */
	@Override
	public void setUsername(String username) throws BackendException {
		this.username = username;
		this.refresh();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#initialize(java.lang.String)
	 */
	@Override
	public void initialize(String environment) throws BackendException {
		// Any exception while building or wiring the client is wrapped as GENERAL_ERROR; if it
		// fails partway, engine may already hold the new client while environment keeps its old
		// value.
		try
		{
			/*
			 * Create the client and save the backend environment.
			 */
			this.engine = new CoreClient();

			/*
			 * Create adapter instances for the client callbacks.
			 */
			this.registrationForwarder = new RegistrationForwarder(this.controller);
			this.fileRequestForwarder = new FileRequestForwarder(this.controller);
			this.fileRepositoryAdapter = new FileRepositoryAdapter(this.controller);
			this.commandEncoder = new SeCommandEncoder(this.controller);
			this.syncResultForwarder = new SyncResultForwarder(this.controller);
			this.lcMessageOutboxAdapter = new LcMessageOutboxAdapter(this.controller);

			/*
			 * Assign adapters.
			 */
			this.engine.setRegistrationListener(this.registrationForwarder);
			this.engine.setFileRequestListener(this.fileRequestForwarder);
			this.engine.setFileRepository(this.fileRepositoryAdapter);
			this.engine.setSeOperationRunner(this.commandEncoder);
			this.engine.setSyncListener(this.syncResultForwarder);
			this.engine.setLcMessageOutbox(this.lcMessageOutboxAdapter);

			// The environment is stored but not sent to the client here; it takes effect on the
			// next refresh, so initialize after a complete credential set leaves the new client
			// unconfigured until a setter runs again.
			this.environment = environment;
		}
		catch (Exception e) {
			OperationResult err = ErrorFactory.create(ResultCode.GENERAL_ERROR, "Error while init backend", e);
			throw new BackendException(err);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#setServerUrl(java.lang.String)
	 */
	@Override
	public void setServerUrl(String serverUrl) throws BackendException {
		this.serverUrl = serverUrl;
		this.refresh();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#completeRegistration(java.lang.String)
	 */
	@Override
	public void completeRegistration(String token) throws BackendException {
		String serialNumber;
		try {
			// The serial number comes from the controller's pending registration and is paired
			// with the token supplied by the caller; a DetailedSdkException from either step is
			// rethrown with its error and cause.
			serialNumber = this.controller.getPendingRegistration();
			this.engine.register(serialNumber, token);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/**
	 * Sends the connection configuration to the client once server URL, username and password are set
	 * @throws BackendException
	 */
	private void refresh() throws BackendException {
		// Example: after setServerUrl and setUsername, password is still null, so ready becomes
		// false and nothing is sent; the following setPassword reaches the else branch. Any later
		// setter, setTrust included, configures the client again with the full current set.
		if (serverUrl == null || username == null || password == null) {
			this.ready = false;
		}
		else {
			try {
				// A ClientException becomes a BackendException carrying only its error result;
				// ready keeps its previous value because the assignment below is skipped.
				this.engine.initialize(this.serverUrl, this.username, this.password, this.checkCertificates, this.pinnedCertificates, this.environment);
			} catch (ClientException e) {
				throw new BackendException(e.getError());
			}
			this.ready = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#setTrust(boolean, java.security.cert.Certificate[])
	 */
	@Override
	public void setTrust(boolean checkCertificates, Certificate[] pinnedCertificates) throws BackendException {
		this.checkCertificates = checkCertificates;
		// Cloning means later element changes in the caller's array do not alter the stored pinned
		// set; a null array throws NullPointerException here, before refresh runs.
		this.pinnedCertificates = pinnedCertificates.clone();
		this.refresh();
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#requestRegistration(long, java.lang.String, com.telmerex.mobile.sdk.file2.PushTokenType, java.lang.String, com.telmerex.mobile.sdk.common.RfInterfaces, com.telmerex.mobile.sdk.model2.ConfirmationMethod)
	 */
	@Override
	public void requestRegistration(long mobileAppId, String pushToken, PushTokenType pushTokenType, String publicRegistrationId, RfInterfaces interfaces, ConfirmationMethod confirmationMethod) throws BackendException {
		DeviceInfo deviceInfo;
		try {
			// Device details come from the controller rather than the caller; only the push token,
			// its type, the registration id, interfaces and confirmation method are caller input.
			deviceInfo = this.controller.getCurrentDeviceInfo();

			PushChannel tokenImpl = this.toMessageType(pushTokenType);
			com.telmerex.mobile.sdk.model2.OsType deviceType = this.toTargetType(deviceInfo.getOsType());
			this.engine.initiateRegistration(mobileAppId, pushToken, tokenImpl,
					publicRegistrationId, interfaces, confirmationMethod, deviceInfo
					.getSdkVersion(), deviceType, deviceInfo.getOsVersion(), deviceInfo.getManufacturer(),
					deviceInfo.getModel(), deviceInfo.getProtectionLevel());
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#unregisterInstance()
	 */
	@Override
	public void unregisterInstance() throws BackendException {
		String label;
		try {
			// Unregistering, syncing and adding or removing files all identify the app instance by
			// the id the controller reports at call time.
			label = this.controller.getMobileAppInstanceId();
			this.engine.unregister(label);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#startSync(boolean)
	 */
	@Override
	public void startSync(boolean forceSync) throws BackendException {
		String label;
		try {
			label = this.controller.getMobileAppInstanceId();
			// forceSync is passed straight through; updateState can also throw ClientException,
			// which is wrapped the same way with its error and cause.
			this.engine.updateState(label, forceSync);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		} catch (ClientException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#requestAddFile(com.telmerex.mobile.sdk.model2.FileDefinitionId)
	 */
	@Override
	public void requestAddFile(FileDefinitionId fileDefinitionId) throws BackendException {
		try {
			String label = this.controller.getMobileAppInstanceId();
			// Passes null for the parameter list, whereas requestAddFileWithParameters given an
			// empty list passes an empty list, so the client sees two different inputs.
			this.engine.addFile(label, fileDefinitionId, null);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/**
	 * Each AddFileParameter becomes one key/value FileParameter, in list order; an empty list sends an
	 * empty argument list.
	 */
	@Override
	public void requestAddFileWithParameters(FileDefinitionId fileDefinitionId, List<AddFileParameter> addFileParameters ) throws BackendException {
		try {
			String label = this.controller.getMobileAppInstanceId();
			List<FileParameter> args = new ArrayList<>(addFileParameters.size());
			for(AddFileParameter x: addFileParameters){
				args.add(new FileParameter(x.getKey(), x.getValue()));
			}
			this.engine.addFile(label, fileDefinitionId, args);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#sendDeviceInfo(com.telmerex.mobile.sdk.device.DeviceInfo)
	 */
	@Override
	public void sendDeviceInfo(DeviceInfo data) throws BackendException {

		try {
			String label = this.controller.getMobileAppInstanceId();

			// When hasChanges is false the method only reads the instance id and returns without
			// contacting the backend.
			if (data.hasChanges()) {
				PushChannel tokenImpl = this.toMessageType(data.getPushTokenType());
				com.telmerex.mobile.sdk.model2.OsType deviceType = this.toTargetType(data.getOsType());

				this.engine.updateDeviceInfo(label, data.getRfInterfaces(), data.getPushToken(), tokenImpl,
						data.getSdkVersion(), data.getOsVersion(), data.getManufacturer(), data.getModel(), deviceType,
						data.getProtectionLevel());
			}
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telmerex.mobile.sdk.backend.BackendService#removeFile(com.telmerex.mobile.sdk.model.FileName)
	 */
	@Override
	public void removeFile(FileName file) throws BackendException {
		try{
			String label = this.controller.getMobileAppInstanceId();
			this.engine.removeFile(label, file);
		} catch (DetailedSdkException e) {
			throw new BackendException(e.getError(), e);
		}
	}

	/**
	 * Convert PushTokenType to core type
	 * @param pushTokenType
	 * @return Enum
	 */
	private PushChannel toMessageType(PushTokenType pushTokenType) {
		// Null and any push token type other than GCM or FCM map to NONE.
		if (pushTokenType == null) return PushChannel.NONE;
		switch (pushTokenType) {
			case GCM:
				return PushChannel.GCM;
			case FCM:
				return PushChannel.FCM;
			default:
				return PushChannel.NONE;
		}
	}

	/**
	 * Convert OS type to core type
	 * @param targetType
	 * @return Enum
	 */
	private com.telmerex.mobile.sdk.model2.OsType toTargetType(OsType targetType) {
		// Example: IOS maps to IOS and ANDROID to ANDROID, while null or any other constant maps
		// to NONE.
		if (targetType == null) return com.telmerex.mobile.sdk.model2.OsType.NONE;
		switch (targetType) {
			case ANDROID: return com.telmerex.mobile.sdk.model2.OsType.ANDROID;
			case IOS: return com.telmerex.mobile.sdk.model2.OsType.IOS;
			default: return com.telmerex.mobile.sdk.model2.OsType.NONE;
		}
	}
}
