/*
 * Recognised system metadata parameters; MetadataItem matches them by constant name and checks
 * each value's type against them.
 */
package com.telmerex.mobile.sdk.model2;

public enum SystemParamName {

	displayName("displayName"),
	icon("icon"),
	description("description"),
	vcp("vcp"),
	rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
	rfInterfaceHceEnabled("rfInterfaceHceEnabled");


    SystemParamName(String value) {
		this.value = value;
	}

	private String value;
}
