/*
 * Helpers for paths under the external storage root. createDir and createFile build on getSDPATH,
 * saveObjectToFile serializes an object after creating its folder, and loadObjectInFile reads it
 * back. Failures do not reach callers: saving only prints the stack trace, and loading returns
 * null.
 */
package com.selterio.info.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.os.Environment;

/**
 * SD卡文件操作，路径都相对于SD卡根目录
 */
public class FileUtils {

	/**
	 * SD卡根目录，以/结尾
	 */
	public static String getSDPATH() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static File createDir(String dirName) {
		File dir = new File(getSDPATH() + dirName);
		dir.mkdirs();
		return dir;
	}

	public static File createFile(String fileName) throws IOException {
		File file = new File(getSDPATH() + fileName);
		file.createNewFile();
		return file;
	}

	public static boolean isExist(String fileName) {
		return new File(getSDPATH() + fileName).exists();
	}

	/**
	 * 将对象序列化保存到文件
	 */
	public static void saveObjectToFile(String path, String filename, Object object) {
		try {
			createDir(path);
			// Folder and file name are joined without a separator, so path "cache/" with filename
			// "list" writes to root/cache/list, while "cache" would write to root/cachelist.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getSDPATH() + path + filename));
			oos.writeObject(object);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从文件读取对象，文件不存在或无法读取时返回null
	 */
	public static Object loadObjectInFile(String pathAndName) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getSDPATH() + pathAndName));
			Object object = ois.readObject();
			ois.close();
			return object;
		} catch (Exception e) {
			return null;
		}
	}
}
