/*
 * Describes one attachment in two forms: the public fileType and filePath for a local file, and a
 * server type and file name that setPropertys fills from JSON. setPropertys also derives the local
 * type from the server type. The Parcel constructor and writeToParcel move all four strings in one
 * fixed order, so the object can be passed between components.
 */
package com.star.item;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;

/**
 * 附件
 * 公开字段 fileType: 本地类型 "image" / "voice"; filePath: 本地文件路径 (上传用)
 * getFileType(): 服务器类型 "Image" / "Audio"; getFileUrl(): 服务器文件名 (files/project/ 下)
 */
public class FileInfo implements Parcelable {
	public String fileType = "";
	public String filePath = "";

	private String serverFileType = "";
	private String fileUrl = "";

	public FileInfo() {
	}

	public void setPropertys(JSONObject obj) {
		if (obj != null) {
			String type = (String) obj.get("fileType");
			String url = (String) obj.get("fileUrl");
			this.serverFileType = (type == null) ? "" : type;
			this.setFileUrl((url == null) ? "" : url);
			// Only "Audio" maps to "voice". "Image", an empty or missing type, or any other value
			// maps to "image".
			this.fileType = this.serverFileType.equals("Audio") ? "voice" : "image";
		}
	}

	public String getFileType() {
		return serverFileType;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
	 * the other would put values into the wrong fields.
	 */
	private FileInfo(Parcel in) {
		this.fileType = readString(in);
		this.filePath = readString(in);
		this.serverFileType = readString(in);
		this.fileUrl = readString(in);
	}

	/**
	 * Turns a null read into an empty string, so no field comes back null after a round trip, even
	 * if a public field was null when written.
	 */
	private static String readString(Parcel in) {
		String s = in.readString();
		return (s == null) ? "" : s;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileType);
		dest.writeString(filePath);
		dest.writeString(serverFileType);
		dest.writeString(fileUrl);
	}

	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
		public FileInfo createFromParcel(Parcel in) {
			return new FileInfo(in);
		}

		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};
}
