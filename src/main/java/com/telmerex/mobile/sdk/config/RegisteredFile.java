/*
 * Holds a file name and four flags: activated, global default, project default and offline. All
 * values are set by the constructor, and the class has only getters, so an instance does not
 * change once built even though its fields are not final.
 */
package com.telmerex.mobile.sdk.config;

import com.telmerex.mobile.sdk.model.FileName;

public class RegisteredFile {
    private FileName fileName;
    private boolean activated;
    private boolean globalDefault;
    private boolean projectDefault;
    private boolean offline;

    /**
     * fileName is stored as given; a null passed here comes back unchanged from getFileName.
     */
    public RegisteredFile(FileName fileName, boolean activated, boolean globalDefault, boolean projectDefault, boolean offline) {
        this.fileName = fileName;
        this.activated = activated;
        this.globalDefault = globalDefault;
        this.projectDefault = projectDefault;
        this.offline = offline;
    }

    public boolean isActivated() {
        return activated;
    }

    public FileName getFileName() {
        return fileName;
    }

    public boolean isGlobalDefault() {
        return globalDefault;
    }

    public boolean isProjectDefault() {
        return projectDefault;
    }

    public boolean isOffline() {
        return offline;
    }
}
