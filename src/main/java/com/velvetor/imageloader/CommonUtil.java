package com.velvetor.imageloader;

import android.os.Environment;

/**
 * Where the app may keep its files.
 */
public class CommonUtil {
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The storage root, ending in "/": the SD card when there is one, else the data folder. */
	public static String getRootFilePath() {
		if (hasSDCard())
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		return Environment.getDataDirectory().getAbsolutePath() + "/data/";
	}
}
