package com.velvetor.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * State shared by the screens while the app runs.
 */
public class AppControlVariables {
	/** Outdoor temperature and PM2.5 of the shown device's city. */
	public static String outTemp = "";
	public static String outPM = "";

	/** The folder the device list shows; -1 is the top level. */
	public static int FOLDERID = -1;

	/** The bound sensor's latest readings. */
	public static BwdDatas bwdDatas = new BwdDatas("--", "--", "--", "--", "--", "--", "--", "--", "--");

	/** Notices received on the "VelveTor" topic. */
	public static ArrayList<String> msgTip = new ArrayList<String>();

	/** The priority order being edited, and whether it was dragged. */
	public static ArrayList<String> modeFunctionList = new ArrayList<String>();
	public static boolean dragFlag = false;

	/** Rows of the "智能设置" list: timers, priority, smart mode. */
	public static ArrayList<String> smartSetList = new ArrayList<String>(Arrays.asList("定时", "优先级设置", "智能模式"));

	/** Rows of the "优先级选择" list. */
	public static ArrayList<String> priorityChoiceList = new ArrayList<String>(Arrays.asList("PM2.5", "二氧化碳", "TVOC", "温度", "湿度"));
}
