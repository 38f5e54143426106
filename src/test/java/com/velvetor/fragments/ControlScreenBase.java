package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.FlashActivity;
import com.velvetor.LoginActivity;
import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.ControlInfo;
import com.velvetor.StandIns;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The control screens' tests go through the app as it starts itself: the launcher (FlashActivity),
 * sign-in as the stand-in's ready account, MainActivity with its device list synced, then a tap on
 * a device's row. A Paho client of the test's own hears what the app and the device stand-in send
 * on the broker, and can speak for a device. Needs the stand-ins of stubs/run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ControlScreenBase {
	/** The ready account's Zigbee gateway (stubs/devices.json). */
	protected static final String GATEWAY = "ZB000001";

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** The main screen signIn() reached (and its lifecycle), and the screen's root view that open() tapped to. */
	protected MainActivity main;
	protected ActivityController<MainActivity> mainController;
	protected View screen;

	private static MqttClient ear;
	/** What the test's client heard since the last expect(), as "topic hexpayload". */
	private static final List<String> heard = new ArrayList<String>();

	/** Each test hears only its own frames. */
	@Before
	public void forgetFramesHeard() {
		synchronized (heard) {
			heard.clear();
		}
	}

	/**
	 * Runs the main looper, its clock 100 ms on each time (so animations end and delayed messages
	 * run), until the condition holds; fails after 20 s.
	 */
	protected static void waitFor(String what, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what + ", last toast: " + ShadowToast.getTextOfLatestToast());
			Thread.sleep(50);
		}
	}

	/** Lets the app run for ms of real and of looper time. */
	protected static void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/**
	 * Starts the launcher, goes on to sign-in, signs in as 13800000000/123456 and waits until the
	 * main screen's list holds the ready account's devices. The app's static state (device lists,
	 * expanded gateways, outdoor weather) starts as in a new process.
	 */
	protected MainActivity signIn() throws Exception {
		ControlDBtoMap.controllist.clear();
		ControlDBtoMap.allControllist.clear();
		DevListFragment.addMaps.clear();
		AppControlVariables.outTemp = AppControlVariables.outPM = "";
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		assertTrue(flash.findViewById(R.id.enter_button).performClick());
		final LoginActivity login = next(flash, LoginActivity.class);
		((EditText) login.findViewById(R.id.user_editText)).setText("13800000000");
		((EditText) login.findViewById(R.id.pwd_editText)).setText("123456");
		assertTrue(login.findViewById(R.id.login_button).performClick());
		waitFor("sign-in", new Condition() {
			public boolean holds() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		mainController = start(login, MainActivity.class);
		main = mainController.get();
		waitFor("the device list", new Condition() {
			public boolean holds() {
				return row("D0B1A0000050", "") >= 0 && row(GATEWAY, "") >= 0;
			}
		});
		return main;
	}

	/** The screen the activity asked for, started as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(from, type).get();
	}

	private static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The list row of a serial (a Zigbee node: its gateway's serial and its short address), or -1. */
	protected static int row(String sn, String shortSn) {
		for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
			ControlInfo info = ControlDBtoMap.controllist.get(i);
			if (sn.equals(info.getSn()) && shortSn.equals(info.getShortSn() == null ? "" : info.getShortSn()))
				return i;
		}
		return -1;
	}

	private void tapRow(int i) {
		ListView list = (ListView) main.findViewById(R.id.dev_listView);
		// The list's first item is its pull-to-refresh header.
		list.performItemClick(null, i + 1, 0);
	}

	/** Taps a Wi-Fi device's row and waits for its control screen to show. */
	protected <T extends Fragment> T open(String sn, Class<T> type) throws Exception {
		return open(sn, "", type);
	}

	/**
	 * Taps the row of a device and waits for its control screen to show; for a Zigbee node
	 * (shortSn not "") the gateway's row first, which lists its nodes.
	 */
	protected <T extends Fragment> T open(final String sn, final String shortSn, final Class<T> type) throws Exception {
		if (!shortSn.equals("") && row(sn, shortSn) < 0) {
			tapRow(row(sn, ""));
			waitFor("the gateway's nodes", new Condition() {
				public boolean holds() {
					return row(sn, shortSn) >= 0;
				}
			});
		}
		tapRow(row(sn, shortSn));
		final Fragment[] shown = new Fragment[1];
		waitFor(type.getSimpleName(), new Condition() {
			public boolean holds() {
				for (Fragment f : main.getSupportFragmentManager().getFragments())
					if (type.isInstance(f) && f.isVisible() && f.isResumed())
						shown[0] = f;
				return shown[0] != null;
			}
		});
		screen = shown[0].getView();
		return type.cast(shown[0]);
	}

	protected View view(int id) {
		View v = screen.findViewById(id);
		assertTrue("no view " + id, v != null);
		return v;
	}

	/** Clicks a view of the screen or of the latest dialog. */
	protected void click(int id) {
		View v = screen.findViewById(id);
		if (v == null || !v.isShown())
			v = dialogView(id);
		assertTrue("not clickable: " + id, v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The drawable resource an ImageView of the screen shows. */
	protected int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** Whether the screen's handler (the field of that name) holds a pending message of that what. */
	private static boolean pending(Fragment screen, String handler, int what) throws Exception {
		Field field = screen.getClass().getDeclaredField(handler);
		field.setAccessible(true);
		return ((Handler) field.get(screen)).hasMessages(what);
	}

	/**
	 * Paused, the screen stops its poll (message what on its handler field); resumed, it polls
	 * again.
	 */
	protected void assertPollStopsWhilePaused(Fragment screen, String handler, int what) throws Exception {
		assertTrue(pending(screen, handler, what));
		mainController.pause();
		assertFalse(pending(screen, handler, what));
		mainController.resume();
		run(2000); // the refresh on resume goes out within this test
		assertTrue(pending(screen, handler, what));
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static View dialogView(int id) {
		return dialog().getWindow().getDecorView().findViewById(id);
	}

	protected static String dialogText(int id) {
		return ((TextView) dialogView(id)).getText().toString();
	}

	/** Subscribes the test's own client to these topics; what it hears is kept for expect(). */
	protected static void listen(String... topics) throws Exception {
		if (ear == null || !ear.isConnected()) {
			ear = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
			ear.setCallback(new MqttCallback() {
				public void connectionLost(Throwable cause) {
				}

				public void messageArrived(String topic, MqttMessage message) {
					synchronized (heard) {
						heard.add(topic + " " + hex(message.getPayload()));
					}
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			ear.connect();
		}
		if (topics.length > 0)
			ear.subscribe(topics);
	}

	/**
	 * Waits until the test's client hears a frame on topic whose payload starts with the hex
	 * prefix; drops what came before it and returns the whole payload as hex.
	 */
	protected static String expect(final String topic, final String prefix) throws Exception {
		final String[] frame = new String[1];
		waitFor(topic + " " + prefix, new Condition() {
			public boolean holds() {
				synchronized (heard) {
					while (!heard.isEmpty()) {
						String h = heard.remove(0);
						if (h.startsWith(topic + " " + prefix)) {
							frame[0] = h.substring(topic.length() + 1);
							return true;
						}
					}
				}
				return false;
			}
		});
		return frame[0];
	}

	/** Publishes a frame (hex) as a device would. */
	protected static void publish(String topic, String hex) throws Exception {
		byte[] payload = new byte[hex.length() / 2];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		listen();
		ear.publish(topic, payload, 0, false);
	}

	protected static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b & 0xff));
		return s.toString();
	}

	/** The cloud stand-in's state (GET /stubs/state). */
	protected static JSONObject cloudState() throws Exception {
		return StandIns.state();
	}
}
