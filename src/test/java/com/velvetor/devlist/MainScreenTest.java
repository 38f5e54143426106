/*
 * Drives the main screen end to end under Robolectric. Each test signs in through the login flow
 * from MainTestBase and waits on the main looper for the device list sync. It then checks the
 * synced list against the cloud's bound devices, the city stored in MyPreference, and how MQTT
 * notices become notifications and messages. It also covers the fallbacks when the sync or the
 * location fails. Tests read static state such as ControlDBtoMap.controllist, the latest toast and
 * the latest dialog, so each assertion sees whatever the most recent flow left there.
 */
package com.velvetor.devlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.velvetor.InfoTipActivity;
import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.preference.MyPreference;

import java.util.Random;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainTestBase {

	@Test
	public void signInSyncsTheListWithOnlineRowsLocatesTheCityAndBackAsksAgain() throws Exception {
		signIn("13800000000", "123456");
		// Fetches the account's bound devices straight from the cloud service, so the synced list
		// can be compared with it by count and by name.
		JSONArray cloud = http(CLOUD + "sensor/bindDevice?token=T13800000000", null).getJSONObject("msg")
				.getJSONArray("Devices");
		assertEquals(cloud.length(), ControlDBtoMap.controllist.size());
		// Finds the purifier's row by serial, because row order follows the sync and is not a
		// fixed index; indexOf fails the test if the serial is absent.
		final int purifier = indexOf("D0B1A0000050");
		assertEquals(cloud.getJSONObject(purifier).getString("name"), text(purifier, R.id.name_textView));
		// The online state arrives after the sync, so the row's mode text is polled until it
		// starts with 在线 instead of being read once.
		waitFor("the purifier's reply", new Condition() {
			public boolean holds() {
				return text(purifier, R.id.mode_textView).startsWith("在线");
			}
		});
		// With no address property set, the lookup during sign-in stores 深圳, and the main screen
		// opens with its sliding menu (the device list) showing.
		assertEquals("深圳", new MyPreference(main).getStringValue("city"));
		assertTrue(main.getSlidingMenu().isMenuShowing());

		// One Back press only shows the press-again toast, and the activity must not finish; no
		// second press is sent.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void logoutFromSettingsGoesBackToLogin() throws Exception {
		signIn("13800000000", "123456");
		click(main.findViewById(R.id.setup_imageView));
		SystemSetupActivity settings = next(main, SystemSetupActivity.class);
		click(settings.findViewById(R.id.unlogin_view));
		// Robolectric does not deliver the settings screen's result by itself, so the logout
		// result code is handed back to main before the login screen is expected.
		shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		LoginActivity login = next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		// Logging out must leave the stored token empty, finish the main screen and keep login
		// open.
		assertEquals("", token());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aNoticeOnVelveTorBecomesANotificationAndAMessage() throws Exception {
		// An account with no bound devices keeps this test apart from the purifier account's list.
		freshAccount();
		// The random suffix makes this notice differ from other tests' messages, so the last-row
		// check proves this one arrived.
		final String notice = "滤网需要更换" + new Random().nextInt(1000);
		final MqttClient sender = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		sender.connect();
		final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", new Condition() {
			public boolean holds() throws Exception {
				// The notice is republished on every poll because a QoS 0 message sent before the
				// app subscribes is lost; the decoded text must equal notice exactly.
				sender.publish("VelveTor", notice.getBytes("GB2312"), 0, false);
				Thread.sleep(100);
				return shadowOf(notifications).size() == 1;
			}
		});
		sender.disconnect();
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(notice, shadowOf(notification).getContentText());
		click(main.findViewById(R.id.setup_imageView));
		SystemSetupActivity settings = next(main, SystemSetupActivity.class);
		click(settings.findViewById(R.id.message_view));
		ListView messages = (ListView) next(settings, InfoTipActivity.class).findViewById(R.id.msg_listView);
		// The newest message is the adapter's last position; getView with a null convertView
		// builds the row, which here is a TextView.
		int last = messages.getAdapter().getCount() - 1;
		assertEquals(notice, ((TextView) messages.getAdapter().getView(last, null, messages)).getText().toString());
	}

	@Test
	public void aFailedSyncKeepsTheStoredDevices() throws Exception {
		// Seeds the content provider with one purifier row and stores an expired token, so the app
		// skips sign-in and its sync fails.
		ContentValues values = new ContentValues();
		values.put(DBMeta.NAME, "客厅净化器");
		values.put(DBMeta.SN, "D0B1A0000050");
		values.put(DBMeta.DEVTYPE, "50");
		values.put(DBMeta.FOLDER_ID, -1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DBMeta.CONTROL_URI, values);
		new MyPreference(RuntimeEnvironment.getApplication()).commitStringValue("token", "expired");
		// Button 0 makes openMain click nothing and rely on the stored token to reach the main
		// screen.
		openMain(login(), 0);
		assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
		// After the failed sync the list still holds exactly the one seeded row, at position 0.
		assertEquals(1, ControlDBtoMap.controllist.size());
		assertEquals("客厅净化器", text(0, R.id.name_textView));
	}

	@Test
	public void aFailedLocationOffersARetryThatLocatesAgain() throws Exception {
		// An empty address makes the location lookup fail during sign-in.
		System.setProperty(LocationClient.ADDRESS_PROPERTY, "");
		try {
			signIn("13800000000", "123456");
		} finally {
			System.clearProperty(LocationClient.ADDRESS_PROPERTY);
		}
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("自动定位失败。", shadowOf(failed).getMessage().toString());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The retry click posts its work to the main looper; one task shows the progress dialog
		// again, and idle() then lets the new lookup store the city.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue("the progress dialog shows again", ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertEquals("深圳", new MyPreference(main).getStringValue("city"));
	}

	/** The city the main screen keeps from the located address. */
	private String cityOf(String address) throws Exception {
		// Signs in with this address as the located one and returns the city the main screen
		// stored from it.
		System.setProperty(LocationClient.ADDRESS_PROPERTY, address);
		try {
			signIn("13800000000", "123456");
		} finally {
			System.clearProperty(LocationClient.ADDRESS_PROPERTY);
		}
		return new MyPreference(main).getStringValue("city");
	}

	/**
	 * Each cityOf call runs a full sign-in: the city must stop at the first 市, and a name with
	 * neither 市 nor 县 is kept after the province.
	 */
	@Test
	public void theCityIsTakenFromTheLocatedAddress() throws Exception {
		// a second 市 in the street
		assertEquals("深圳", cityOf("广东省深圳市福田区市民中心"));
		// a province with neither 市 nor 县
		assertEquals("神农架林区", cityOf("湖北省神农架林区"));
	}

	/**
	 * Linear search of the synced list by serial, returning the data position the row helpers
	 * take.
	 */
	private int indexOf(String sn) {
		for (int i = 0; i < ControlDBtoMap.controllist.size(); i++)
			if (ControlDBtoMap.controllist.get(i).getSn().equals(sn))
				return i;
		throw new AssertionError(sn + " not in the list");
	}
}
