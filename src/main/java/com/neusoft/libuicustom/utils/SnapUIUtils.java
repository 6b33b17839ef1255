/*
 * Maps a file name's extension to a MIME type through a fixed table filled once by the static
 * block, and reads one application meta-data value from the app's own manifest through
 * PackageManager. Both methods are static and share no state beyond that read-only table.
 */
package com.neusoft.libuicustom.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 界面相关的工具方法
 */
public class SnapUIUtils {

	/**
	 * Keyed by the lower-case extension without its dot; filled only by the static initialiser
	 * below and only read afterwards.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		String[][] table = {
				{ "apk", "application/vnd.android.package-archive" }, { "txt", "text/plain" },
				{ "log", "text/plain" }, { "xml", "text/xml" }, { "htm", "text/html" },
				{ "html", "text/html" }, { "pdf", "application/pdf" }, { "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" },
				{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "mp3", "audio/mpeg" },
				{ "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "mp4", "video/mp4" },
				{ "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" } };
		// Each row is {extension, type}; a repeated extension would keep the later row's type.
		for (String[] row : table) {
			MIME_TYPES.put(row[0], row[1]);
		}
	}

	/**
	 * 按文件扩展名得到MIME类型，未知的扩展名返回任意类型
	 */
	public static String getMIMEType(String fileName) {
		// lastIndexOf takes only the last extension, so "a.tar.gz" looks up "gz"; a name ending in
		// a dot looks up an empty key and falls through.
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Locale.US keeps lower-casing independent of the device locale, so "PHOTO.JPG" maps
			// to image/jpeg.
			String type = MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
			if (type != null) {
				return type;
			}
		}
		// Returned both when there is no dot and when the extension is not in the table.
		return "*/*";
	}

	/**
	 * 读取AndroidManifest.xml中application的meta-data值，没有则返回null
	 */
	public static String getMetaValueFromManifest(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// Checking for null first keeps a missing key from coming back as the text "null".
			if (metaData == null || metaData.get(metaKey) == null) {
				return null;
			}
			// Non-string meta-data comes back in its String.valueOf form, so an integer 5 gives
			// "5".
			return String.valueOf(metaData.get(metaKey));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
