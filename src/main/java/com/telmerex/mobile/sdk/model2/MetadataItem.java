/*
 * Parses one metadata entry, which may name a system parameter, a custom parameter or both, and
 * carries a ParamValue. For a system parameter, fromJson checks that the value's kind fits it:
 * long for vcp and the two rfInterface flags, string for displayName and description, base64 for
 * icon.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of metadata associated with a file instance.
 */
public class MetadataItem {

	/**
	 * Name of a system parameter, may be null.
	 */
	private SystemParamName systemParamName;

	/**
	 * Name of a custom parameter, may be null.
	 */
	private String customParamName;

	/**
	 * The value, this may be null.
	 */
	private ParamValue value;

	/**
	 * Returns false without a system name; an absent, empty or multi-valued value passes, so only
	 * a value holding exactly one kind is checked. For example vcp with stringValue "x" fails,
	 * while vcp with no value passes.
	 */
	private boolean isValueTypeValid() throws JSONException {
		if (systemParamName == null)
			return false;

		if (value == null || !value.hasExactlyOneValue())
			return true;

		switch (systemParamName) {
			case rfInterfaceBleEnabled:
				return value.getLongValue() != null;
			case rfInterfaceHceEnabled:
				return value.getLongValue() != null;
			case description:
				return value.getStringValue() != null;
			case displayName:
				return value.getStringValue() != null;
			case vcp:
				return value.getLongValue() != null;
			case icon:
				return value.getBase64BinaryValue() != null;
			default:
				return false;
		}
	}

	public void setSystemParamName(SystemParamName systemParamName) {
		this.systemParamName = systemParamName;
	}

	public SystemParamName getSystemParamName() {
		return systemParamName;
	}

	public ParamValue getValue() {
		return value;
	}

	public String getCustomParamName() {
		return customParamName;
	}

	public void setCustomParamName(String customParamName) {

		this.customParamName = customParamName;
	}

	public void setValue(ParamValue value) {

		this.value = value;
	}

	public static MetadataItem fromJson(JSONObject json) throws JSONException {
		MetadataItem metadataItem = new MetadataItem();
		// A missing value becomes an empty ParamValue, so getValue is non-null after fromJson.
		if (json.has("value")) {
			metadataItem.setValue(ParamValue.fromJson(json.getJSONObject("value")));
		} else {
			metadataItem.setValue(new ParamValue());
		}
		// An unrecognised systemParamName string is skipped without error, leaving systemParamName
		// null, and then no value type check is done.
		if (json.has("systemParamName") && isSystemParamName(json.getString("systemParamName"))) {
			metadataItem.setSystemParamName(SystemParamName.valueOf(json.getString("systemParamName")));
			if (!metadataItem.isValueTypeValid())
				throw new JSONException("Invalid value type for system param " + metadataItem.getSystemParamName().name());
		}
		if (json.has("customParamName")) {
			metadataItem.setCustomParamName(json.getString("customParamName"));
		}
		return metadataItem;
	}

	/**
	 * Probes valueOf and maps any exception, including IllegalArgumentException for unknown names,
	 * to false.
	 */
	private static boolean isSystemParamName(String systemParamName) {
		try {
			SystemParamName.valueOf(systemParamName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
