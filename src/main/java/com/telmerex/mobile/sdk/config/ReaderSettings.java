package com.telmerex.mobile.sdk.config;

import com.telmerex.mobile.sdk.model.FileName;

/**
 * Immutable holder: every field is set once in the constructor and has no setter.
 */
public class ReaderSettings {
    private FileName mode;
    private boolean enabled;
    private boolean secure;
    private boolean debug;
    private boolean offline;

    /**
     * mode is stored as given; a null passed here comes back unchanged from getMode.
     */
    public ReaderSettings(FileName mode, boolean enabled, boolean secure, boolean debug, boolean offline) {
        this.mode = mode;
        this.enabled = enabled;
        this.secure = secure;
        this.debug = debug;
        this.offline = offline;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FileName getMode() {
        return mode;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isOffline() {
        return offline;
    }
}
