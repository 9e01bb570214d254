/*
 * Identifies a file definition by a project number and a definition name, and converts it to and
 * from a JSON object with the keys projectId and fileDefinitionName.
 */
package com.telmerex.mobile.sdk.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDefinitionId {

	private long projectId;
	private String fileDefinitionName;


	public FileDefinitionId(long projectId, String fileDefinitionName) {
		setProjectId(projectId);
		setFileDefinitionName(fileDefinitionName);
	}

	public String getFileDefinitionName() {

		return fileDefinitionName;
	}

	public long getProjectId() {

		return projectId;
	}

	public void setFileDefinitionName(String fileDefinitionName) {

		this.fileDefinitionName = fileDefinitionName;
	}

	public void setProjectId(long projectId) {

		this.projectId = projectId;
	}

	/**
	 * Writes both fields; a null name leaves its key out, because org.json put with a null value
	 * removes the mapping, and fromJson would then fail on that object.
	 */
	public static JSONObject toJson(FileDefinitionId fileDefinitionId) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("projectId", fileDefinitionId.getProjectId());
		jsonObject.put("fileDefinitionName", fileDefinitionId.getFileDefinitionName());
		return jsonObject;
	}

	/**
	 * Both keys are required: getLong and getString throw JSONException when a key is missing or
	 * its value cannot be converted.
	 */
	public static FileDefinitionId fromJson(JSONObject json) throws JSONException {
		long projectId = json.getLong("projectId");
		String fileDefinitionName = json.getString("fileDefinitionName");
		return new FileDefinitionId(projectId, fileDefinitionName);
	}
}
