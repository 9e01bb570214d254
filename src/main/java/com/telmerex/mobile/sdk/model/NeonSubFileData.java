/*
 * Holds the file id and project id of a sub file. NeonFileConverter.toNeonSubFile fills them
 * through the package-private setters, and they are read through the NeonSubFile interface.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.core2.ErrorFactory;

public final class NeonSubFileData implements NeonSubFile {

	private byte[] fileId = null;
	private long lcProjectId;

	// Getters

	public boolean hasFileId() {
		return fileId != null;
	}

	@Override
	public byte[] getFileId() {
		// A missing id reads as an empty array, and a present id is returned as a copy.
		if (!this.hasFileId()) {
			return new byte[0];
		}
		return this.fileId.clone();
	}

	@Override
	public long getLcProjectId() {
		return this.lcProjectId;
	}

	@Override
	public String toString() {
		String identifier = "";
		identifier = "with project id: " + this.getLcProjectId();
		// The file id part is appended only when an id is set, so the text may show only the
		// project id.
		identifier = identifier + (this.hasFileId() ? " file id: " + ErrorFactory.formatBytes(this.getFileId()) : "");
		return "Acme neon sub file " + identifier;
	}

	// Setters

	void setFileId(byte[] fileId) {
		this.fileId = fileId;
	}

	void setLcProjectId(long lcProjectId) {
		this.lcProjectId = lcProjectId;
	}

}
