/*
 * Builds the app's data directory path under CommonUtil's root path; both branches of the SD-card
 * check return the same value.
 */
package com.velvetor.imageloader;

public class FileManager {
	/**
	 * 获得数据保存根目录
	 */
	public static String getSaveFilePath() {
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.velvetor/files/";
		} else {
			return CommonUtil.getRootFilePath() + "com.velvetor/files/";
		}
	}
}
