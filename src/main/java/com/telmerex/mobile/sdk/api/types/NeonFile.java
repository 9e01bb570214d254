package com.telmerex.mobile.sdk.api.types;

import java.util.List;
import java.util.Map;

/**
 * A file held for the mobile app, identified by its file id once deployed or by its file
 * definition name before.
 */
public interface NeonFile {

    /**
     * Check hasFileId before getFileId; a file that is not yet deployed may have none.
     */
    boolean hasFileId();

    byte[] getFileId();

    /**
     * Likewise, hasFileDefinitionName guards getFileDefinitionName.
     */
    boolean hasFileDefinitionName();

    String getFileDefinitionName();

    long getLcProjectId();

    String getIconData();

    String getDisplayName();

    String getDescription();

    boolean containsVcp();

    boolean isActivated();

    List<RfInterface> getActiveRfInterfaces();

    NeonFileState getFileState();

    boolean isLcProjectDefault();

    boolean isMobileAppDefault();

    Map<String, NeonFileMetaValue> getMetaData();

    boolean hasMetaDataValue(String key);

    NeonFileMetaValueType getMetaDataType(String key);

    String getMetaDataStringValue(String key);

    String getMetaDataBase64BinaryValue(String key);

    /**
     * Returns a primitive long, unlike NeonFileMetaValue.getLongValue, which returns a Long.
     */
    long getMetaDataLongValue(String key);
}
