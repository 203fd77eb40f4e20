package com.rennemex.notifyimageload.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Files on the storage card, where the app keeps its pictures and videos.
 */
public class FileHelper {

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The card's root with a trailing separator, or "" without a card. */
	public static String getRootFilePath() {
		if (!hasSDCard()) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/** Free bytes on the card, 0 without one. */
	public static long getSdInfo(Context ctx) {
		if (!hasSDCard()) {
			return 0;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}

	public static boolean fileIsExist(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Writes the bytes, making the folders above the file first. */
	public static boolean writeFile(String path, byte[] data) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Deletes the file, or the folder with all it holds; true when nothing is left. */
	public static boolean deleteDirectory(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child.getPath());
			}
		}
		return file.delete() || !file.exists();
	}

	public static void delFolder(String path) {
		deleteDirectory(path);
	}

	/** Names of the folders inside path, sorted. */
	public static ArrayList<String> getPathFolderName(String path) {
		ArrayList<String> names = new ArrayList<String>();
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					names.add(f.getName());
				}
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	/** Names of the files inside path, sorted; null when path is not a folder. */
	public static String[] getPathImageNames(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File f : files) {
			if (f.isFile()) {
				names.add(f.getName());
			}
		}
		String[] result = names.toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}
}
