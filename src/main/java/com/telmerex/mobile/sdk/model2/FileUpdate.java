/*
 * Parses an update message into a FileInfo, a target plugin and an optional list of metadata
 * items.
 */
package com.telmerex.mobile.sdk.model2;

import com.telmerex.mobile.sdk.model.FileNameException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUpdate {

	private FileInfo fileInfo = new FileInfo();
	private TargetPlugin targetPlugin = TargetPlugin.PL1;
	private List<MetadataItem> metadata = new ArrayList<>();
	/**
	 * Becomes true only once a metadata item is parsed, so a metadata object with an empty meta
	 * array leaves it false.
	 */
	private boolean hasMetadata = false;

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public List<MetadataItem> getMetadata() {
		return metadata;
	}

	public TargetPlugin getTargetPlugin() {
		return targetPlugin;
	}

	public boolean hasMetadata() {
		return hasMetadata;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public void setTargetPlugin(TargetPlugin targetPlugin) {
		this.targetPlugin = targetPlugin;
	}

	/**
	 * fileInfo and targetPlugin are mandatory, and metadata, when present, must hold a meta array.
	 * For example a meta array of two items yields two MetadataItems and hasMetadata true; an item
	 * failing validation throws JSONException and no FileUpdate is returned.
	 */
	public static FileUpdate fromJson(JSONObject json) throws FileNameException, JSONException {
		FileUpdate fileUpdate = new FileUpdate();
		fileUpdate.setFileInfo(FileInfo.fromJson(json.getJSONObject("fileInfo")));
		// Only the name PL1 is accepted here; any other string makes valueOf throw
		// IllegalArgumentException.
		fileUpdate.setTargetPlugin(TargetPlugin.valueOf(json.getString("targetPlugin")));
		fileUpdate.hasMetadata = false;
		if (json.has("metadata")) {
			JSONObject metadataJson = json.getJSONObject("metadata");
			JSONArray metadataArray = metadataJson.getJSONArray("meta");
			for (int i = 0; i < metadataArray.length(); ++i) {
				fileUpdate.hasMetadata = true;
				fileUpdate.getMetadata().add(MetadataItem.fromJson(metadataArray.getJSONObject(i)));
			}
		}
		return fileUpdate;
	}
}
