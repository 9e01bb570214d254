/*
 * File states in camelCase; each string value equals the constant's name, which lets FileInfo
 * write getValue and read it back with valueOf.
 */
package com.telmerex.mobile.sdk.model2;

public enum FileInfoStatus {

	deployed("deployed"),

	available("available"),

	removed("removed"),

	deployInProgress("deployInProgress"),

	removeInProgress("removeInProgress"),

	rejected("rejected"),

	requestAdd("requestAdd"),

	requestRemove("requestRemove");

	private String value;

    FileInfoStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
