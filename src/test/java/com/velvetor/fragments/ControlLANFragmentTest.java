package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;

import com.velvetor.R;
import com.velvetor.cloud.CloudClient;

import org.junit.Test;

/** The air sensor's screen (type 57). */
public class ControlLANFragmentTest extends ControlScreenBase {
	private static final String SN = "00124B000949F312";
	private static final int[] IDS = { R.id.pm10_textView, R.id.pm25_textView, R.id.co2_textView, R.id.co_textView,
			R.id.h_textView, R.id.temperature_textView, R.id.humidity_textView };

	private String readings() {
		StringBuilder s = new StringBuilder();
		for (int id : IDS)
			s.append(text(id)).append(' ');
		return s.toString().trim();
	}

	/** The sensor's 41 frame shows at once; the cloud's readings come with the 10 s HTTP poll. */
	@Test
	public void readingsFromTheSensorsFrameAndFromThePoll() throws Exception {
		listen("D" + SN.substring(1));
		signIn();
		open(SN, ControlLANFragment.class);
		assertEquals("空气检测仪", text(R.id.title_textView));
		expect("D" + SN.substring(1), "1d01");
		run(1000);
		// PM10 100, PM2.5 200, CO2 1000, CO 2, formaldehyde 7, 30 ℃, 60 %
		publish("M" + SN.substring(1), "41006400c803e800020007001e3c");
		waitFor("the frame's readings", new Condition() {
			public boolean holds() {
				return readings().equals("100 200 1000 2 7 30 60");
			}
		});
		// From here on the sensor's frames (other checkouts' list syncs ask for them) stay away.
		CloudClient.closedClientSocket(new String[] { "M" + SN.substring(1), "S/" + SN.substring(2) });
		assertEquals("100 200 1000 2 7 30 60", readings());
		waitFor("the cloud's readings (stubs/devices.json)", new Condition() {
			public boolean holds() {
				return readings().equals("58 35 460 1 4 26 55");
			}
		});
	}

	/** Paused, the screen stops its 10 s poll; resumed, it polls again. */
	@Test
	public void pollStopsWhilePaused() throws Exception {
		signIn();
		assertPollStopsWhilePaused(open(SN, ControlLANFragment.class), "handler", 5);
	}
}
