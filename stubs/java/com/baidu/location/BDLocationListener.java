package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (old LocSDK API, which still had onReceivePoi).
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
