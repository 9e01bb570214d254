/*
 * Push channels with string values; APPLE's value is APN, so getValue differs from name() there.
 */
package com.telmerex.mobile.sdk.model2;

public enum PushChannel {

	NONE("NONE"),
	GCM("GCM"),
	FCM("FCM"),
	APPLE("APN");


    PushChannel(String value) {
		this.value = value;
	}

	private String value;

	public String getValue() {
		return value;
	}
}
