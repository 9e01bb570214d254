package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.file2.SubFileHandle;
import com.telmerex.mobile.sdk.file2.FileProperty;
import com.telmerex.mobile.sdk.file2.PropertyKey;
import com.telmerex.mobile.sdk.file2.PropertyValue;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.filemanager.FileManagerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class converting internal file models into the public API types
 */
public class NeonFileConverter {

    /**
     * Helper method to convert an SDK file to a NeonFile
     *
     * @param file SDK file
     * @return converted NeonFile
     * @throws FileManagerException
     */
    public static NeonFile toNeonFile(SdkFile file) throws FileManagerException {
        // we unwrap any exception in this method to wrap it into a fileManagerException at the end
        try {
            // Any failure below, including the FileManagerException for an unknown state, is
            // caught at the end and rethrown as a new GENERAL_ERROR FileManagerException with the
            // original as cause.
            NeonFileData data = new NeonFileData();

            // hard map state by switch / case
            switch (file.getFileStatus()) {
                case unknown:
                    // An unknown status cannot be mapped to a public state, so conversion fails
                    // instead of returning a file without a state.
                    OperationResult statusError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                            "Unknown Filestate");
                    throw new FileManagerException(statusError);
                case available:
                    data.setFileState(NeonFileState.AVAILABLE);
                    break;
                case deploy_in_progress:
                    data.setFileState(NeonFileState.DEPLOY_IN_PROGRESS);
                    break;
                case deployed:
                    data.setFileState(NeonFileState.DEPLOYED);
                    break;
                case remove_in_progress:
                    data.setFileState(NeonFileState.REMOVE_IN_PROGRESS);
                    break;
                case removed:
                    data.setFileState(NeonFileState.REMOVED);
                    break;
                case request_add:
                    data.setFileState(NeonFileState.REQUEST_ADD);
                    break;
                case request_remove:
                    data.setFileState(NeonFileState.REQUEST_REMOVE);
                    break;
                case rejected:
                    data.setFileState(NeonFileState.REJECTED);
                    break;
            }

            // map metadata version
            data.setMetadataVersion(file.getMetadataVersion());

            // split the properties into keyed and named meta data maps
            Map<String, NeonFileMetaValue> systemMetaData = new HashMap<>();
            Map<String, NeonFileMetaValue> standardMetaData = new HashMap<>();
            List<FileProperty> metaValues = file.getProperties();
            for (FileProperty metaValue : metaValues) {

                PropertyValue propertyValue = metaValue.getValue();

                NeonFileMetaValueData neonFileMetaValueData = new NeonFileMetaValueData();
                // A property type not listed here leaves the value at its defaults, with type
                // unknownValue and empty strings.
                switch (propertyValue.getType()) {
                    case stringValue:
                        neonFileMetaValueData.setStringValue(propertyValue.getStringValue(),
                                NeonFileMetaValueType.stringValue);
                        break;
                    case longValue:
                        neonFileMetaValueData.setLongValue(propertyValue.getLongValue(),
                                NeonFileMetaValueType.longValue);
                        break;
                    case base64Value:
                        neonFileMetaValueData.setStringValue(propertyValue.getBase64Value(),
                                NeonFileMetaValueType.base64Value);
                        break;

                }
                // A keyed property goes to the system map by its key name, a named one to
                // the public metadata map. A property with neither is dropped, and a later
                // duplicate key or name overwrites the earlier one.
                if (metaValue.hasKey()) {
                    PropertyKey key = metaValue.getKey();
                    if (key == null) {
                        continue;
                    }
                    systemMetaData.put(key.getName(), neonFileMetaValueData);
                } else if (metaValue.hasName()) {
                    String name = metaValue.getName();
                    if (name == null) {
                        continue;
                    }
                    standardMetaData.put(name, neonFileMetaValueData);
                }

            }

            // map file ids
            if (file.getFileIdentifier() != null) {
                data.setFileId(file.getFileIdentifier().getFileId());
                data.setLcProjectId(file.getFileIdentifier().getProjectId());
            }

            // Runs after the file identifier block, so when both identifiers are present the
            // project id from the file definition wins.
            if (file.getFileDefinitionIdentifier() != null) {
                data.setFileDefinitionName(file.getFileDefinitionIdentifier().getFileDefinitionName());

                data.setLcProjectId(file.getFileDefinitionIdentifier().getProjectId());
            }

            // extract custom properties
            if (systemMetaData.containsKey("displayName")) {

                // If "displayName" was stored as a long or base64 value, getStringValue returns ""
                // here.
                data.setDisplayName(systemMetaData.get("displayName").getStringValue());
            } else {
                data.setDisplayName("");
            }

            // icon is provided as a base64 string
            if (systemMetaData.containsKey("icon")) {

                // Reads the base64 slot, so an icon stored as a plain string yields "".
                data.setIconData(systemMetaData.get("icon").getBase64binaryValue());
            } else {
                data.setIconData("");
            }

            if (systemMetaData.containsKey("description")) {

                data.setDescription(systemMetaData.get("description").getStringValue());
            } else {
                data.setDescription("");
            }

            if (systemMetaData.containsKey("vcp")) {

                // getLongValue returns a boxed Long; the meta value defaults it to 0, so unboxing
                // does not fail.
                long value = systemMetaData.get("vcp").getLongValue();

                // Only strictly positive values count: 0 and negatives both give false.
                if (value > 0) {
                    data.setVcp(true);
                } else {
                    data.setVcp(false);
                }
            } else {
                data.setVcp(false);
            }

            // derive active interfaces from values
            List<RfInterface> activeInterfaces = new ArrayList<>(2);
            // A positive BLE flag adds two interfaces, peripheral and central. For example, both
            // flags set to 1 give [BLE_PERIPHERAL, BLE_CENTRAL, NFC_HCE].
            if (systemMetaData.containsKey("rfInterfaceBleEnabled")
                    && systemMetaData.get("rfInterfaceBleEnabled").getLongValue() > 0) {
                activeInterfaces.add(RfInterface.BLE_PERIPHERAL);
                activeInterfaces.add(RfInterface.BLE_CENTRAL);
            }
            if (systemMetaData.containsKey("rfInterfaceHceEnabled")
                    && systemMetaData.get("rfInterfaceHceEnabled").getLongValue() > 0) {
                activeInterfaces.add(RfInterface.NFC_HCE);
            }
            data.setActiveRfInterfaces(activeInterfaces);

            // Only name-based properties are exposed as public metadata; keyed ones are used only
            // for the fields above.
            data.setMetaData(standardMetaData);

            // The activated, project default and mobile app default flags are taken from the
            // activated, project-default and global-default flags, in that order.
            data.setActivatedFlag(file.isActivated());
            data.setLcProjectDefault(file.isProjectDefault());
            data.setMobileAppDefault(file.isGlobalDefault());

            return data;
        } catch (Exception e) {
            // here we provide a simple throwable convert with a general error
            OperationResult fileError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                    "General Error.", e);
            throw new FileManagerException(fileError);
        }

    }

    /**
     * Helper method to convert a sub file handle to a NeonSubFile
     *
     * @param subFileHandle sub file handle
     * @return converted NeonSubFile
     * @throws FileManagerException
     */
    public static NeonSubFile toNeonSubFile(SubFileHandle subFileHandle) throws FileManagerException {
        // Like toNeonFile, any failure, including a null handle, is rethrown as a GENERAL_ERROR
        // FileManagerException.
        try {
            NeonSubFileData data = new NeonSubFileData();

            // map file ids
            if (subFileHandle.getFileIdentifier() != null) {
                data.setFileId(subFileHandle.getFileIdentifier().getFileId());
                data.setLcProjectId(subFileHandle.getFileIdentifier().getProjectId());
            }

            return data;
        } catch (Exception e) {
            // here we provide a simple throwable convert with a general error
            OperationResult statusError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                    "General Error.", e);
            throw new FileManagerException(statusError);
        }

    }

}
