/*
 * Tests the purifier control screen over Wi-Fi and as a Zigbee node. Each test listens on MQTT
 * topics and may publish another phone's command before signIn. It then opens the screen for a
 * serial or a GATEWAY node and waits for frames and icons. One test checks the outdoor weather for
 * the stored city. Another checks that a weather reply that is a web page leaves no uncaught
 * exception on any thread.
 */
package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;

import com.velvetor.R;
import com.velvetor.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The purifier's screen (type 50), over Wi-Fi and as a Zigbee node (70). */
public class ControlIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000050";

	@Test
	public void opensWithTheDevicesStateAndTheWeather() throws Exception {
		// Replies come back on the serial with M in place of the leading D.
		listen(SN, "M" + SN.substring(1));
		publish(SN, "1d09"); // another phone puts it to sleep
		expect("M" + SN.substring(1), "013209");
		signIn();
		open(SN, ControlIFragment.class);
		assertEquals("客厅净化器", text(R.id.title_textView));
		expect(SN, "1d01");
		waitFor("sleep shown", new Condition() {
			public boolean holds() {
				return image(R.id.sleep_imageView) == R.drawable.sleep2;
			}
		});
		// In sleep, power shows on, and the speed icons show their 1 drawables, the unselected
		// ones the speed test contrasts with 2.
		assertEquals(R.drawable.on_off_1, image(R.id.power_imageView));
		assertEquals(R.drawable.highspeed1, image(R.id.three_speed_imageView));
		// Weather is fetched for 深圳, the city stored at sign-in, and arrives asynchronously.
		waitFor("outdoor weather of 深圳", new Condition() {
			public boolean holds() {
				return text(R.id.out_temp_textView).contains("28");
			}
		});
	}

	@Test
	public void aWeatherPageThatIsNotJsonpCrashesNoThread() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A default handler collects exceptions thrown on background threads, which the test
		// thread would otherwise never see; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			// 深圳's weather service answers with a web page
			StandIns.http("http://api.example/stubs/outage", "path=/static/weather_info/101280601.html");
			signIn();
			open(SN, ControlIFragment.class);
			// The outage list empties once the page has been served, which marks that the request
			// happened.
			waitFor("the weather page", new Condition() {
				public boolean holds() throws Exception {
					return StandIns.state().getJSONArray("outages").length() == 0;
				}
			});
			// A further second gives the parsing thread time to fail before the crashes are read.
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing the list's string form puts any caught exception in the failure message.
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void speedSendsItsFrameAndFollowsTheReply() throws Exception {
		listen(SN, "M" + SN.substring(1));
		publish(SN, "1d08");
		expect("M" + SN.substring(1), "013208");
		signIn();
		open(SN, ControlIFragment.class);
		waitFor("low speed shown", new Condition() {
			public boolean holds() {
				return image(R.id.one_speed_imageView) == R.drawable.lowspeed2;
			}
		});
		click(R.id.four_speed_imageView);
		expect(SN, "1d05");
		waitFor("highest speed shown", new Condition() {
			public boolean holds() {
				return image(R.id.four_speed_imageView) == R.drawable.highestspeed2;
			}
		});
	}

	@Test
	public void zigbeeNodeSendsTheGatewayFrame() throws Exception {
		listen("D/" + GATEWAY);
		signIn();
		open(GATEWAY, "1A01", ControlIFragment.class);
		assertEquals("书房净化器", text(R.id.title_textView));
		click(R.id.three_speed_imageView);
		// As a node, the command travels on the gateway's D/ topic inside a frame carrying the
		// node address 1A01.
		expect("D/" + GATEWAY, "6801001a0131a406");
		waitFor("high speed shown", new Condition() {
			public boolean holds() {
				return image(R.id.three_speed_imageView) == R.drawable.highspeed2;
			}
		});
	}
}
