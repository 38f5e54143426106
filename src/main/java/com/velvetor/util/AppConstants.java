package com.velvetor.util;

import com.velvetor.R;

import java.util.HashMap;

/**
 * Fixed tables of the app: pictures, status labels, model names and the Zigbee frame.
 */
public class AppConstants {
	/** Welcome pictures shown when the server has none. */
	public static int[] DEFIMAGE = { R.drawable.de1, R.drawable.de2, R.drawable.de3 };

	/** Device pictures by devType - 49 (49..57). */
	public static int[] DEVIMAGE = { R.drawable.dev_1, R.drawable.dev_2, R.drawable.dev_3, R.drawable.dev_4,
			R.drawable.dev_5, R.drawable.dev_6, R.drawable.dev_7, R.drawable.dev_8, R.drawable.dev_9 };

	/** Status labels by the code of a {0x1D, code} command or a status reply. */
	public static String[] DEVPOWER = { "", "", "开", "关", "", "极速", "高速", "中速", "低速", "睡眠", "新风", "净化",
			"无极调速", "静音", "除霜模式" };

	/** Model name by devType, filled by Utils.initTypeStr(). */
	public static HashMap<Integer, String> DEVTYPESTR = new HashMap<Integer, String>();

	/** Error text by the code of a device's 0x43 frame, filled by Utils.initerror(). */
	public static HashMap<Integer, String> DEVERROR = new HashMap<Integer, String>();

	/**
	 * The 19-byte frame a gateway passes to a Zigbee node: bytes 3-4 the node's short address,
	 * byte 6 the group (A1 query, A2 on, A3 off, A4 mode), byte 7 the code. Each control screen
	 * writes into its own copy.
	 */
	public static byte[] ZIGBEE = new byte[] { 0x68, 0x01, 0x00, (byte) 0xAA, (byte) 0xAA, 0x31, (byte) 0xA1, 0x01,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x16 };
}
