/*
 * Tests the PDH screen's power button over MQTT. It also checks that the screen shown still
 * receives replies after a round trip through settings, which takes the main activity through
 * pause, stop, restart and resume via mainController.
 */
package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvetor.R;
import com.velvetor.SystemSetupActivity;

import org.junit.Test;

/** The PDH screen (type 54): a power button. */
public class ControlIIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000054";

	@Test
	public void opensWithTheDevicesStateAndPowersOn() throws Exception {
		listen(SN, "M" + SN.substring(1));
		publish(SN, "1d03"); // another phone turns it off
		expect("M" + SN.substring(1), "013603");
		signIn();
		open(SN, ControlIIFragment.class);
		assertEquals("PDH", text(R.id.title_textView));
		expect(SN, "1d01");
		waitFor("off shown", new Condition() {
			public boolean holds() {
				return image(R.id.power_imageView) == R.drawable.power_off;
			}
		});
		// A remote-learning reply with no learning dialog open must pass without error before the
		// power tap.
		publish(SN, "1d42"); // another phone learns its remote: no dialog here to close
		expect("M" + SN.substring(1), "013642");
		run(1000);
		click(R.id.power_imageView);
		expect(SN, "1d02");
		waitFor("on shown", new Condition() {
			public boolean holds() {
				return image(R.id.power_imageView) == R.drawable.power_on;
			}
		});
	}

	/** Back from settings, only the screen shown refreshes, so it keeps getting its replies. */
	@Test
	public void settingsAndBackKeepsTheShownScreenListening() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlIIFragment.class);
		open("D0B1A0000050", ControlIFragment.class);
		// Switching to another screen and back leaves the PDH screen as the one shown.
		open(SN, ControlIIFragment.class);
		click(R.id.menu_imageView);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		click(R.id.menu_imageView);
		// The menu is opened and closed first, then the direction icon starts settings from the
		// shown screen.
		click(R.id.direction_imageView);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SystemSetupActivity.class.getName(), settings.getComponent().getClassName());
		// Replays the lifecycle that returning from settings causes, which restarts the fragments.
		mainController.pause().stop().restart().start().resume();
		run(2000);
		final int before = image(R.id.power_imageView);
		click(R.id.power_imageView);
		// The device's state is not fixed here, so the expected frame is chosen from the current
		// icon.
		expect(SN, before == R.drawable.power_on ? "1d03" : "1d02");
		waitFor("the power reply", new Condition() {
			public boolean holds() {
				return image(R.id.power_imageView) != before;
			}
		});
	}
}
