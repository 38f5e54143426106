package com.velvetor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi connection.
 */
public class WifiAdmin {
	private WifiManager wifiManager;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The connected network's SSID without the quotes the system puts around it, as
	 * SetupLoadingActivity shows it; "" when Wi-Fi is off.
	 */
	public String getWifiName() {
		if (!wifiManager.isWifiEnabled())
			return "";
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo == null || wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
		int quote = ssid.indexOf('"');
		if (quote >= 0)
			ssid = ssid.substring(quote + 1, ssid.length() - 1);
		return ssid;
	}
}
