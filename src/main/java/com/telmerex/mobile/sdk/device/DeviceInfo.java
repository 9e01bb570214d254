/*
 * Holds the device and app facts sent to the backend and tracks whether they make a change to
 * send. Every field setter stores its value and raises the changed flag. The nine-field
 * constructor fills fields without raising it, and setPending raises or clears the flag directly.
 * merge layers a partial update over an accumulated record field by field. isValid then checks
 * that the five identifying fields are present.
 */
package com.telmerex.mobile.sdk.device;

import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.file2.OsType;

/**
 * What the backend knows of this device and app. A null field is not known (or not changed);
 * setting a value, or marking the info pending, makes it a change to send.
 */
public class DeviceInfo {

    private String manufacturer;
    private String model;
    private String osVersion;
    private String sdkVersion;
    private PushTokenType pushTokenType;
    private String pushToken;
    private ProtectionLevel protectionLevel;
    private OsType osType;
    private RfInterfaces rfInterfaces;
    private WalletData walletData;
    private boolean migrationMode;
    /**
     * Raised by every setter except setMigrationMode, set or cleared by setPending, and taken from
     * the update alone in merge; both constructors leave it false.
     */
    private boolean changed;

    /**
     * Empty record: every field null, migration mode off, no change pending.
     */
    public DeviceInfo() {
    }

    /**
     * Leaves changed false, so a record built this way reports no changes until a setter or
     * setPending is called; migration mode and wallet data stay unset.
     */
    public DeviceInfo(String manufacturer, String model, String osVersion, String sdkVersion, PushTokenType pushTokenType,
                      String pushToken, ProtectionLevel protectionLevel, OsType osType, RfInterfaces rfInterfaces) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.pushTokenType = pushTokenType;
        this.pushToken = pushToken;
        this.protectionLevel = protectionLevel;
        this.osType = osType;
        this.rfInterfaces = rfInterfaces;
    }

    /**
     * The base with every known field of the update over it; a change when the update is one.
     */
    public static DeviceInfo merge(DeviceInfo base, DeviceInfo update) {
        DeviceInfo merged = new DeviceInfo();
        // A null in the update keeps the base value, so an update can never clear a field; e.g.
        // base model X and manufacturer null with update model null and manufacturer Y give model
        // X and manufacturer Y.
        merged.manufacturer = update.manufacturer != null ? update.manufacturer : base.manufacturer;
        merged.model = update.model != null ? update.model : base.model;
        merged.osVersion = update.osVersion != null ? update.osVersion : base.osVersion;
        merged.sdkVersion = update.sdkVersion != null ? update.sdkVersion : base.sdkVersion;
        merged.pushTokenType = update.pushTokenType != null ? update.pushTokenType : base.pushTokenType;
        merged.pushToken = update.pushToken != null ? update.pushToken : base.pushToken;
        merged.protectionLevel = update.protectionLevel != null ? update.protectionLevel : base.protectionLevel;
        merged.osType = update.osType != null ? update.osType : base.osType;
        merged.rfInterfaces = update.rfInterfaces != null ? update.rfInterfaces : base.rfInterfaces;
        // Migration mode is sticky: if either side has it on, the merged record has it on.
        merged.migrationMode = base.migrationMode || update.migrationMode;
        // The base's pending flag is dropped, so a pending base merged with an unchanged update
        // comes out with no changes.
        merged.changed = update.changed;
        return merged;
    }

    public boolean hasChanges() {
        return changed;
    }

    /**
     * Changes the flag without touching any field, so a record can be marked for sending again or
     * have its flag cleared.
     */
    public void setPending(boolean pending) {
        this.changed = pending;
    }

    /**
     * The backend needs the device's make, model, OS and SDK version.
     */
    public boolean isValid() {
        // Push token, its type, protection level and RF interfaces may stay null; each of the five
        // checked fields must be non-null, and an empty string passes.
        return manufacturer != null && model != null && osVersion != null && sdkVersion != null && osType != null;
    }

    public boolean isMigrationMode() {
        return migrationMode;
    }

    /**
     * Unlike the field setters, this does not raise the changed flag.
     */
    public void setMigrationMode(boolean migrationMode) {
        this.migrationMode = migrationMode;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Each setter raises changed even when the value is equal to the old one or null; a null set
     * here is lost again if this record is merged as an update, since merge treats null as
     * unknown.
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        this.changed = true;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
        this.changed = true;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        this.changed = true;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        this.changed = true;
    }

    public PushTokenType getPushTokenType() {
        return pushTokenType;
    }

    public void setPushTokenType(PushTokenType pushTokenType) {
        this.pushTokenType = pushTokenType;
        this.changed = true;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        this.changed = true;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
        this.changed = true;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
        this.changed = true;
    }

    public RfInterfaces getRfInterfaces() {
        return rfInterfaces;
    }

    public void setRfInterfaces(RfInterfaces rfInterfaces) {
        this.rfInterfaces = rfInterfaces;
        this.changed = true;
    }

    public WalletData getWalletData() {
        return walletData;
    }
}
