/*
 * Gson model of an available update: download and release-note URLs, an integer priority and a
 * version string. Having no setters, its fields are filled by deserialization.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

public class NewVersionBean {

	@SerializedName("downloadUrl")
	private String fileURL;

	@SerializedName("releaseNoteUrl")
	private String noteURL;

	@SerializedName("priority")
	private int priority;

	@SerializedName("version")
	private String version;

	public String getFileURL() {
		return fileURL;
	}
	
	public String getNoteURL() {
		return noteURL;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String getVersion() {
		return version;
	}

}
