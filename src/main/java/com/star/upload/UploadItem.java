/*
 * Plain mutable holder for one upload's name, byte counts and type, defaulting to an image.
 */
package com.star.upload;

public class UploadItem {
	public String imgName = "";
	public long fileSize = 0;
	public long uploadSize = 0;
	public String fileType = "image";
}
