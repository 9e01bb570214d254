package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value of a metadata item. May only hold one value.
 */
public class ParamValue {

	/**
	 * Null unless set. After fromJson, at most one of the three fields is set.
	 */
	private String stringValue;

	/**
	 * May be null.
	 */
	private Long longValue;

	/**
	 * May be null.
	 */
	private String base64BinaryValue;

	public void setBase64BinaryValue(String base64BinaryValue) {

		this.base64BinaryValue = base64BinaryValue;
	}

	public String getBase64BinaryValue() {

		return base64BinaryValue;
	}

	public Long getLongValue() {

		return longValue;
	}

	public String getStringValue() {

		return stringValue;
	}

	/**
	 * @return True if exactly one value is set. False otherwise.
	 */
	public boolean hasExactlyOneValue() {
		// If no value is set, this also returns false.
		int counter = 0;
		if (longValue != null)
			++counter;
		if (stringValue != null)
			++counter;
		if (base64BinaryValue != null)
			++counter;
		return (counter == 1);
	}

	public void setLongValue(Long longValue) {

		this.longValue = longValue;
	}

	public void setStringValue(String stringValue) {

		this.stringValue = stringValue;
	}

	/*
	 * @return True if more than one value is set. False otherwise.
	 */
	private boolean hasMultipleValues() {
		int counter = 0;
		if (longValue != null)
			++counter;
		if (stringValue != null)
			++counter;
		if (base64BinaryValue != null)
			++counter;
		return (counter > 1);
	}

	/**
	 * Every key is optional, and an object with none of them yields an empty value. Two or more
	 * keys, such as stringValue with longValue, throw JSONException.
	 */
	public static ParamValue fromJson(JSONObject json) throws JSONException {
		ParamValue paramValue = new ParamValue();
		if (json.has("stringValue"))
			paramValue.setStringValue(json.getString("stringValue"));
		if (json.has("longValue"))
			paramValue.setLongValue(json.getLong("longValue"));
		if (json.has("base64BinaryValue"))
			paramValue.setBase64BinaryValue(json.getString("base64BinaryValue"));
		if (paramValue.hasMultipleValues())
			throw new JSONException("Multiple values set!");
		return paramValue;
	}
}
