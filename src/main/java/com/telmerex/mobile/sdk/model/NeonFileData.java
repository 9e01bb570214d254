/*
 * Holds the public view of a neon file that NeonFileConverter builds. The converter fills it once
 * through the package-private setters, and the getters then serve the NeonFile interface. equals
 * and hashCode rest only on the project id, the file id bytes and the file definition name, so two
 * instances that differ in display data or state still compare equal. Typed metadata lookups go
 * through getMetaDataType, which turns a missing key or a mismatched type into an empty or zero
 * default instead of an exception.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.core2.ErrorFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Internal model of a neon file
 */
public final class NeonFileData implements NeonFile {

	/**
	 * Null means the file has no id. hasFileId tests for this, and getFileId then returns an empty
	 * array.
	 */
	private byte[] fileId = null;
	private String fileDefinitionName;
	private String displayName;
	private String description;
	private String iconData;
	private long lcProjectId;
	private boolean vcp;
	private boolean activated;
	private boolean lcProjectDefault;
	private boolean mobileAppDefault;
	private List<RfInterface> activeRfInterfaces;
	private Map<String, NeonFileMetaValue> metaData;
	private NeonFileState state;
	private long metadataVersion;



	@Override
	public byte[] getFileId() {
		if (!this.hasFileId()) {
			return new byte[0];
		}
		// Returns a copy, so callers cannot change the stored id through the returned array.
		return this.fileId.clone();
	}

	@Override
	public boolean hasFileDefinitionName() {
		return fileDefinitionName != null;
	}

	@Override
	public String getFileDefinitionName() {
		// A missing definition name reads as an empty string, while hasFileDefinitionName still
		// tells it apart from a real empty name.
		if (!this.hasFileDefinitionName()) {
			return "";
		}
		return this.fileDefinitionName;
	}

	@Override
	public long getLcProjectId() {
		return this.lcProjectId;
	}

	@Override
	public String getIconData() {
		return iconData;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean containsVcp() {
		return this.vcp;
	}

	@Override
	public boolean isActivated() {
		return this.activated;
	}

	@Override
	public List<RfInterface> getActiveRfInterfaces() {
		return this.activeRfInterfaces;
	}

	@Override
	public NeonFileState getFileState() {
		return this.state;
	}

	@Override
	public boolean isLcProjectDefault() {
		// Marks whether the file is a project default file
		return lcProjectDefault;
	}

	@Override
	public boolean isMobileAppDefault() {
		// Marks whether the file is a mobile app default file
		return mobileAppDefault;
	}

	@Override
	public Map<String, NeonFileMetaValue> getMetaData() {
		return metaData;
	}

	@Override
	public boolean hasMetaDataValue(String key) {
		// Needs setMetaData to have been called first. NeonFileConverter always sets a map, which
		// is empty when the file has no named properties.
		return metaData.containsKey(key);
	}

	@Override
	public NeonFileMetaValueType getMetaDataType(String key) {
		if (!this.hasMetaDataValue(key)) {
			return NeonFileMetaValueType.unknownValue;
		}

		return this.metaData.get(key).getType();
	}

	@Override
	public String getMetaDataStringValue(String key) {
		// Example: for a key stored as longValue, getMetaDataType returns longValue, which is not
		// stringValue, so this returns "" rather than the number as text.
		if (this.getMetaDataType(key) != NeonFileMetaValueType.stringValue) {
			return "";
		}
		return this.metaData.get(key).getStringValue();
	}

	@Override
	public String getMetaDataBase64BinaryValue(String key) {
		if (this.getMetaDataType(key) != NeonFileMetaValueType.base64Value) {
			return "";
		}
		return this.metaData.get(key).getBase64binaryValue();
	}

	@Override
	public long getMetaDataLongValue(String key) {
		if (this.getMetaDataType(key) != NeonFileMetaValueType.longValue) {
			// A missing key and a non-long value both give 0, so a result of 0 does not prove the
			// key exists.
			return 0;
		}
		return this.metaData.get(key).getLongValue();
	}

	@Override
	public boolean hasFileId() {
		return fileId != null;
	}

	@Override
	public String toString() {

		String name = this.getDisplayName();
		String identfier = "";

		// Picks one identifier in this order: a non-empty display name, then the file id as
		// formatted bytes, then the definition name. With none of these, the text reads "with "
		// followed by nothing.
		if (name != null && !name.isEmpty()) {
			identfier = "with display name " + name;
		} else {
			if (hasFileId()) {
				identfier = "file id: " + ErrorFactory.formatBytes(this.getFileId());
			} else if (hasFileDefinitionName()) {
				identfier = "file def. name: " + this.getFileDefinitionName();
			}

			identfier = "with " + identfier;
		}


		return "Acme neon file " + identfier + ", state " + this.state;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		NeonFileData that = (NeonFileData) o;

		if (this.lcProjectId != that.lcProjectId)
			return false;
		// Arrays.equals compares the id bytes by content and treats two null ids as equal.
		if (!Arrays.equals(this.fileId, that.fileId))
			return false;
		return this.fileDefinitionName != null ? this.fileDefinitionName.equals(that.fileDefinitionName) : that.fileDefinitionName == null;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit project id into 32 bits by XOR of its two halves, then mixes in the
		// same fields equals compares, so equal objects get equal hashes.
		int result = (int) (this.lcProjectId ^ (this.lcProjectId >>> 32));
		result = 53 * result + Arrays.hashCode(this.fileId);
		result = 53 * result + (this.fileDefinitionName != null ? this.fileDefinitionName.hashCode() : 0);
		return result;
	}

	// Setters

	void setFileId(byte[] fileId) {
		this.fileId = fileId;
	}

	void setFileDefinitionName(String fileDefinitionName) {
		this.fileDefinitionName = fileDefinitionName;
	}

	void setLcProjectId(long lcProjectId) {
		this.lcProjectId = lcProjectId;
	}

	public void setIconData(String iconData) {
		this.iconData = iconData;
	}

	void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	void setDescription(String description) {
		this.description = description;
	}

	void setVcp(boolean vcp) {
		this.vcp = vcp;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	/**
	 * Writes the same field as setActivated. NeonFileConverter uses this one.
	 */
	void setActivatedFlag(boolean flag) {
		this.activated = flag;
	}

	void setActiveRfInterfaces(List<RfInterface> activeRfInterfaces) {
		this.activeRfInterfaces = activeRfInterfaces;
	}

	void setFileState(NeonFileState state) {
		this.state = state;
	}

	void setMetadataVersion(long metadataVersion) {
		this.metadataVersion = metadataVersion;
	}

	void setLcProjectDefault(boolean lcProjectDefault) {
		this.lcProjectDefault = lcProjectDefault;
	}

	void setMobileAppDefault(boolean mobileAppDefault) {
		this.mobileAppDefault = mobileAppDefault;
	}

	void setMetaData(Map<String, NeonFileMetaValue> metaData) {
		this.metaData = metaData;
	}

}
