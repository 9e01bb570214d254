/*
 * Target plugins; FileUpdate defaults to PL1, the only constant.
 */
package com.telmerex.mobile.sdk.model2;

public enum TargetPlugin {

	PL1("PL1");


    TargetPlugin(String value) {
		this.value = value;
	}

	private String value;
}
