package com.velvetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Static helpers: tables, network state, hex and notices.
 */
public class Utils {

	/** Fills the error texts of the 0x43 frame. */
	public static void initerror() {
		AppConstants.DEVERROR.put(1, "滤网需要清洗");
		AppConstants.DEVERROR.put(2, "传感器故障");
		AppConstants.DEVERROR.put(3, "风机故障");
		AppConstants.DEVERROR.put(4, "通讯故障");
	}

	/**
	 * Fills the model names, for Wi-Fi types and their Zigbee types (20 higher), as the device
	 * list's type table names them.
	 */
	public static void initTypeStr() {
		String[] names = { "BWD-150", "BWD-350E", null, "BWD-L", "BWD-F", "PDH", "BWD-6000", "BWD-V", "BWD" };
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				AppConstants.DEVTYPESTR.put(49 + i, names[i]);
				AppConstants.DEVTYPESTR.put(69 + i, names[i]);
			}
		}
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** "1A2B" gives {0x1A, 0x2B}; the result has at least two bytes. */
	public static byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[Math.max(2, hex.length() / 2)];
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return bytes;
	}

	/** {0x1A, 0x2B} gives "1a2b"; null gives null. */
	public static String bytesToHexString(byte[] src) {
		if (src == null)
			return null;
		StringBuilder builder = new StringBuilder();
		for (byte b : src) {
			builder.append(String.format("%02x", b & 0xFF));
		}
		return builder.toString();
	}

	/** The text to show for a notice, or null for an empty one. */
	public static String showInfo(String msg) {
		if (msg == null || msg.trim().length() == 0)
			return null;
		return msg.trim();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
