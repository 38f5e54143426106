package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix (old LocSDK API): its type (161 = network fix) and
 * its address.
 */
public class BDLocation {
	private final int locType;
	private final String addrStr;

	BDLocation(int locType, String addrStr) {
		this.locType = locType;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
