package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's client (old LocSDK API), a device service that is not
 * rebuilt here. start() and requestLocation() hand the registered listener one fix, on the main
 * thread as the SDK's callback comes (none once it is unregistered): type 161 with the address of
 * the system property baidu.location.addr (default 广东省深圳市南山区), or, with the property set
 * to "", a failed fix (type 62, no address). stop() ends it.
 */
public class LocationClient {
	public static final String ADDRESS_PROPERTY = "baidu.location.addr";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		deliver();
	}

	public void stop() {
		started = false;
	}

	/** Returns 0, the SDK's code for a request that was sent. */
	public int requestLocation() {
		deliver();
		return 0;
	}

	private void deliver() {
		String addr = System.getProperty(ADDRESS_PROPERTY, "广东省深圳市南山区");
		final BDLocation location = addr.length() > 0 ? new BDLocation(161, addr) : new BDLocation(62, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onReceiveLocation(location);
			}
		});
	}
}
