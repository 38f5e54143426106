package com.velvetor;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting (robolectric.properties): SystemClock.sleep on a worker thread sleeps for real, as
 * on a phone. Robolectric's paused clock would move the main looper's clock on instead, so a worker
 * that sleeps in a loop would run that clock away. On the main thread it still moves the clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WorkerSleepShadow extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
