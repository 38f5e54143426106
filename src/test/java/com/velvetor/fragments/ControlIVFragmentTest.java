package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;

import com.velvetor.R;

import org.junit.Test;

/** The purifier screen (type 52) against the device stand-in D0B1A0000052. */
public class ControlIVFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000052";

	private void shows(final int id, final int drawable) throws Exception {
		waitFor("drawable " + drawable + " on " + id, new Condition() {
			public boolean holds() {
				return image(id) == drawable;
			}
		});
	}

	/** Opening asks the device's state and lights its speed; high speed sends 1D 06 and follows the reply. */
	@Test
	public void openAndHighSpeed() throws Exception {
		listen(SN);
		publish(SN, "1d08");
		signIn();
		open(SN, ControlIVFragment.class);
		assertEquals("卧室净化器", text(R.id.title_textView));
		expect(SN, "1d01");
		shows(R.id.one_speed_imageView, R.drawable.lowspeed2);
		assertEquals(R.drawable.on_off_1, image(R.id.power_imageView));

		click(R.id.three_speed_imageView);
		expect(SN, "1d06");
		shows(R.id.three_speed_imageView, R.drawable.highspeed2);
		assertEquals(R.drawable.lowspeed1, image(R.id.one_speed_imageView));
	}

	/**
	 * Back on the main screen (pause, resume), the hidden VI screen leaves the shared MQTT listener
	 * to the IV screen shown, which still follows its device.
	 */
	@Test
	public void aHiddenScreenDoesNotTakeTheRepliesOnResume() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlIVFragment.class);
		open("D0B1A0000056", ControlVIFragment.class);
		open(SN, ControlIVFragment.class);
		mainController.pause().resume();
		click(R.id.two_speed_imageView);
		expect(SN, "1d07");
		shows(R.id.two_speed_imageView, R.drawable.mediumspeed2);
	}
}
