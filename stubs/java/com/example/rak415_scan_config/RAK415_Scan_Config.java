package com.example.rak415_scan_config;

import java.util.HashMap;

/**
 * Stand-in for the Wi-Fi module's (RAK415) config calls, a device's SDK that is not rebuilt here.
 * It keeps each module's config by its address: a module answers once signed in as admin, its
 * config starts as the factory one, and Config() replaces it.
 */
public class RAK415_Scan_Config {
	private static final String FACTORY = "module_name=RAK415&wlan_type=station&socket_multi_en=0&socketA_type=tcp";
	private static final HashMap<String, String> configs = new HashMap<String, String>();

	public static synchronized boolean Certificate(String user, String password, String ip) {
		if (!"admin".equals(user) || ip == null || ip.length() == 0)
			return false;
		if (!configs.containsKey(ip))
			configs.put(ip, FACTORY);
		return true;
	}

	public static synchronized String Get_Config(String ip) {
		return configs.get(ip);
	}

	public static synchronized boolean Config(String config, String ip) {
		if (!configs.containsKey(ip))
			return false;
		configs.put(ip, config);
		return true;
	}

	public static synchronized boolean Reset(String ip) {
		return configs.containsKey(ip);
	}
}
