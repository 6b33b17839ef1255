package com.neusoft.snap.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 类名：文件操作类;
 *
 */
public class FileUtils {

	/**
	 * Resolved once, when the class loads. The trailing slash lets isFileExist append a relative
	 * name directly.
	 */
	private static String SDPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";

	public static File createSDFile(String fileName) {
		File file = new File(fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File createSDDir(String dirPath) {
		File file = new File(dirPath);
		file.mkdirs();
		return file;
	}

	/**
	 * fileName is relative to SDPath. For example, "dl/a.apk" is checked as "<storage
	 * root>/dl/a.apk".
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(SDPath + fileName);
		return file.exists();
	}

	public static boolean isFileDirExist(String fileDirPath) {
		File file = new File(fileDirPath);
		return file.exists();
	}

	/**
	 * Creates the directory if it is absent, buffers the whole stream in memory, then writes it.
	 * Errors are printed, not thrown; on an error the file is deleted and null is returned. Both
	 * streams are closed here, so the caller must not reuse inputStream.
	 */
	public static File writeToSDfromInput(String path, String fileName,
										  InputStream inputStream) {
		File file = null;
		OutputStream output = null;
		String SD_path = path;
		boolean isExist=isFileDirExist(SD_path);
		if (!isExist) {
			createSDDir(SD_path);
		}
		// path and fileName are joined with no separator, so path must end with "/".
		file=new File(SD_path + fileName);
		try {
			output = new FileOutputStream(file);
			byte[] buffer = readInputStream(inputStream);
			output.write(buffer);
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			file = null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if(inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/*
	 * 从输入流中获取字节数组
	 *
	 * @param inputStream 输入流
	 *
	 * @return 字节数组
	 *
	 * @throws IOException
	 */
	private static byte[] readInputStream(InputStream inputStream)
			throws IOException {
		// Reads in 1024-byte chunks until read returns -1, so the whole body is held in memory at
		// once.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inputStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}
}
