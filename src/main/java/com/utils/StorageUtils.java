package com.utils;

import java.io.File;

/** Paths of recorded voice notes. */
public class StorageUtils {

	/** The temporary voice note is one fixed file, reused by every recording; others get a new name. */
	public static String getFileName(boolean isTemp) {
		File dir = new File(Functions.parentDir);
		dir.mkdirs();
		return new File(dir, isTemp ? "temp_record.mp3" : System.currentTimeMillis() + ".mp3").getAbsolutePath();
	}
}
