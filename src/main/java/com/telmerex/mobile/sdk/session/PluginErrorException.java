/*
 * An exception that carries a plugin error code and a text detail, exposed both through its own
 * getters and through the RfException overrides. The one-argument constructor uses an empty
 * detail, which also serves as the message.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.rf.RfException;

/**
 * Carries a plugin error code plus a text detail.
 */
public class PluginErrorException extends RfException {

    private PluginErrorCode pluginErrorCode;
    private String detailText;

    public PluginErrorException(PluginErrorCode result, String detail) {
        super(detail);
        this.pluginErrorCode = result;
        this.detailText = detail;
    }

    public String getDetail() {
        return this.detailText;
    }

    public PluginErrorCode getCode() {
        return this.pluginErrorCode;
    }

    public PluginErrorException(PluginErrorCode result) {
        super("");
        this.pluginErrorCode = result;
        this.detailText = "";
    }

    /**
     * Both overrides return the same values as getCode and getDetail, so either way of reading the
     * exception sees identical data.
     */
    @Override
    public PluginErrorCode getErrorCode() {
        return getCode();
    }

    @Override
    public String getErrorMessage() {
        return getDetail();
    }
}
