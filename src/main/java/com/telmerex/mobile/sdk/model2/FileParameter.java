/*
 * Pairs a parameter name with a string value and serializes it as a JSON object with the keys name
 * and value.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named parameter with a string value.
 */
public class FileParameter {

	private String name;
	private String value;


	public FileParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * A null name or value leaves that key out, since org.json put with null removes the mapping.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", this.name);
		jsonObject.put("value", this.value);
		return jsonObject;
	}
}
