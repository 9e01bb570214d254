/*
 * Operating system types whose getValue returns a display string, such as Android for ANDROID,
 * differing from the constant name.
 */
package com.telmerex.mobile.sdk.model2;

/**
 * Operating system type.
 */
public enum OsType {

	NONE("NONE"),
	ANDROID("Android"),
	IOS("iOS");

	private String value;

    OsType(String value) {

		this.value = value;
	}

	public String getValue() {

		return this.value;
	}
}
