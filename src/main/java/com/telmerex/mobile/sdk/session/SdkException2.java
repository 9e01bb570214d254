package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.rf.RfException;

/**
 * Carries a plugin error code plus a text detail; the field names are swapped relative to their
 * getters.
 */
public class SdkException2 extends RfException {

    private PluginErrorCode detail;
    private String code;

    public SdkException2(PluginErrorCode result, String detail) {
        super(detail);
        this.detail = result;
        this.code = detail;
    }

    public String getDetail() {
        return this.code;
    }

    public PluginErrorCode getCode() {
        return this.detail;
    }

    /**
     * Used when there is no detail text; getDetail then returns an empty string.
     */
    public SdkException2(PluginErrorCode result) {
        super("");
        this.detail = result;
        this.code = "";
    }

    @Override
    public PluginErrorCode getErrorCode() {
        return getCode();
    }

    @Override
    public String getErrorMessage() {
        return getDetail();
    }
}
