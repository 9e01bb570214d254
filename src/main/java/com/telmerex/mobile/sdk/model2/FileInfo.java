/*
 * Holds the stored data of one file instance (optional name and definition id, state, metadata
 * version and a missing-SE-data flag) and converts it to and from JSON. toJson and fromJson mirror
 * each other: fileName and fileDefinitionIdentifier are written only when set and read only when
 * present, while state and metadata version are mandatory. The state is stored as the
 * FileInfoStatus string value, which equals the constant's name for every constant, so valueOf can
 * read it back.
 */
package com.telmerex.mobile.sdk.model2;

import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All data associated with a file instance.
 */
public class FileInfo {

	/**
	 * Identifier associated with this file instance, may be null.
	 */
	private FileName fileName;

	/**
	 * File definition identifier, may be null.
	 */
	private FileDefinitionId fileDefinitionId;

	/**
	 * File state of this file instance.
	 */
	private FileInfoStatus fileState;

	/**
	 * Metadata version of this file instance.
	 */
	private long metadataVersion;

	/**
	 * True if SE data of this file instance is missing.
	 */
	private boolean missingSeData = false;

	public void setMissingSeData(boolean missingSeData) {

		this.missingSeData = missingSeData;
	}

	public FileInfoStatus getFileState() {

		return fileState;
	}

	public FileName getFileName() {

		return fileName;
	}

	public long getMetadataVersion() {

		return metadataVersion;
	}

	public boolean isMissingSeData() {

		return missingSeData;
	}

	public void setFileName(FileName fileName) {

		this.fileName = fileName;
	}

	public FileDefinitionId getFileDefinitionId() {

		return fileDefinitionId;
	}

	public void setFileDefinitionId(FileDefinitionId fileDefinitionId) {

		this.fileDefinitionId = fileDefinitionId;
	}

	public void setFileState(FileInfoStatus fileState) {

		this.fileState = fileState;
	}

	public void setMetadataVersion(long metadataVersion) {

		this.metadataVersion = metadataVersion;
	}

	/**
	 * Needs a non-null file state, since getValue is called on it unconditionally; metadataVersion
	 * is written even while still 0 and missingSeData even when false.
	 */
	public static JSONObject toJson(FileInfo fileInfo) throws FileNameException, JSONException {
		JSONObject jsonObject = new JSONObject();
		if (fileInfo.getFileName() != null)
			jsonObject.put("fileName", FileName.toJson(fileInfo.getFileName()));
		if (fileInfo.getFileDefinitionId() != null)
			jsonObject.put("fileDefinitionIdentifier", FileDefinitionId.toJson(fileInfo.getFileDefinitionId()));
		jsonObject.put("fileStateSdk", fileInfo.getFileState().getValue());
		jsonObject.put("metadataVersion", fileInfo.getMetadataVersion());
		jsonObject.put("missingSeData", fileInfo.isMissingSeData());
		return jsonObject;
	}

	/**
	 * missingSeData is optional and keeps its default false when absent, so JSON without that key
	 * still loads; a fileStateSdk naming no FileInfoStatus constant makes valueOf throw
	 * IllegalArgumentException, not JSONException.
	 */
	public static FileInfo fromJson(JSONObject json) throws FileNameException, JSONException {
		FileInfo fileInfo = new FileInfo();
		if (json.has("fileName"))
			fileInfo.setFileName(FileName.fromJson(json.getJSONObject("fileName")));
		if (json.has("fileDefinitionIdentifier"))
			fileInfo.setFileDefinitionId(FileDefinitionId.fromJson(json.getJSONObject("fileDefinitionIdentifier")));
		fileInfo.setFileState(FileInfoStatus.valueOf(json.getString("fileStateSdk")));
		fileInfo.setMetadataVersion(json.getLong("metadataVersion"));
		if (json.has("missingSeData"))
			fileInfo.setMissingSeData(json.getBoolean("missingSeData"));
		return fileInfo;
	}
}
