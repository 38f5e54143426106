/*
 * Runs the device setup wizard end to end for a Wi-Fi device and a zigbee gateway, checking
 * screens, toasts, the saved Wi-Fi password, the ControlTable row and the record cloudDevice
 * returns. Each test signs in and reports a connected network HomeNet whose password is already
 * stored, so the Wi-Fi step fills both fields. wifiSetup walks the shared path to the loading
 * screen; one test lets configuration finish, the other sets easysdk.port and lets it time out,
 * and the After method clears that property.
 */
package com.velvetor.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.StrictMode;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.velvetor.LocationActivity;
import com.velvetor.R;
import com.velvetor.SetupLoadingActivity;
import com.velvetor.SetupWiFiActivity;
import com.velvetor.SetupZigbeeActivity;
import com.velvetor.StandIns;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.ControlInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Needs the stand-ins of stubs/run: the cloud, mosquitto and the devices (D0B1A0000150 waits for setup). */
@RunWith(RobolectricTestRunner.class)
public class SetupDeviceTest extends SetupTestBase {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences as the app, so the test can both seed and read back the Wi-Fi password.
	 */
	private final MyPreference preference = new MyPreference(app);

	@Before
	public void onWifi() {
		// Runs pending finalizers of objects left by earlier tests now, not during this test.
		System.gc();
		System.runFinalization();
		signIn();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// The password is kept under the SSID as key, which the Wi-Fi screen reads back as
		// secret1.
		preference.commitStringValue("HomeNet", "secret1");
	}

	@After
	public void smartConfigToTheDevices() {
		System.clearProperty("easysdk.port");
	}

	/** Walks the wizard to SetupLoadingActivity with a serial typed, or scanned and so registered. */
	private SetupLoadingActivity wifiSetup(String serial, boolean scanned) throws Exception {
		LocationActivity location = locate(1);
		click(location, R.id.next_button);
		final SetupWiFiActivity wifi = next(location, SetupWiFiActivity.class);
		assertEquals("HomeNet", text(wifi, R.id.wifi_ssid_editText));
		assertEquals("secret1", text(wifi, R.id.wifi_password_editText));
		// A scanned serial triggers two addNewDev replies; four toasts are awaited, among them the
		// registration success, the last being the not-yet-configured notice.
		if (scanned) {
			click(wifi, R.id.scan_imageView);
			Intent scan = shadowOf(wifi).getNextStartedActivity();
			shadowOf(wifi).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result", serial));
			waitFor("both addNewDev replies", new Condition() {
				public boolean holds() {
					return ShadowToast.shownToastCount() == 4;
				}
			});
			assertTrue(ShadowToast.showedToast("注册平台成功"));
			assertEquals("该设备尚未配置", ShadowToast.getTextOfLatestToast());
		} else {
			((EditText) wifi.findViewById(R.id.dev_sn_editText)).setText(serial);
		}
		click(wifi, R.id.setup_next_button);
		final SetupLoadingActivity loading = next(wifi, SetupLoadingActivity.class);
		// Its VM policy (death on a leaked closeable) would outlive the screen in this one JVM, where
		// each test's application leaves its provider's database open for the finalizer.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals("HomeNet", text(loading, R.id.guide_souce_ssid));
		// The password field fills in after the screen starts, so the test polls for it.
		waitFor("the stored password", new Condition() {
			public boolean holds() {
				return text(loading, R.id.guide_souce_psk).equals("secret1");
			}
		});
		return loading;
	}

	@Test
	public void wifiSetupBindsTheAnnouncedDeviceAndWritesControlTable() throws Exception {
		final SetupLoadingActivity loading = wifiSetup("D0B1A0000150", false);
		EditText psk = (EditText) loading.findViewById(R.id.guide_souce_psk);
		assertTrue(psk.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The show-password check removes the transformation, so the typed password is visible.
		click(loading, R.id.guide_chekone);
		assertFalse(psk.getTransformationMethod() instanceof PasswordTransformationMethod);
		psk.setText("secret2");

		int plain = StandIns.plainCount();
		click(loading, R.id.wifi_mode_button);
		assertEquals("正在努力配置中…", text(loading, R.id.info_textView));
		// Starting configuration saves the edited password under the SSID at once.
		assertEquals("secret2", preference.getStringValue("HomeNet"));
		waitFor("the setup to finish", new Condition() {
			public boolean holds() {
				return loading.isFinishing();
			}
		});
		assertEquals("D0B1A0000150配置成功", ShadowToast.getTextOfLatestToast());
		// Row format name|devtype|ip|folder_id: name 智能设备, type 50, the city 深圳 in the ip column,
		// folder -1.
		assertEquals("智能设备|50|深圳|-1", row("D0B1A0000150"));
		assertEquals("广东#深圳", cloudDevice("D0B1A0000150").getString("city"));
		assertEquals(13, cloudDevice("D0B1A0000150").getInt("type"));
		assertFalse(StandIns.sentPlain("/sensor/bindDevice", "D0B1A0000150", plain));
		// Each wizard screen must have closed with result 1, passed back up to the device chooser.
		finishWizard();
	}

	@Test
	public void wifiSetupWithNoModuleAnsweringTimesOut() throws Exception {
		// Spaces and lower case check that the scanned serial is trimmed and upper-cased.
		SetupLoadingActivity loading = wifiSetup(" d0b1a0000999 ", true);
		// Set only after the wizard reached the loading screen, so just the configuration step
		// sees it.
		System.setProperty("easysdk.port", "7699");
		click(loading, R.id.wifi_mode_button);
		// Advances the main looper's clock 51 s at once, past the configuration timeout, so
		// failure shows without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		assertEquals("配置超时", ShadowToast.getTextOfLatestToast());
		assertEquals("配置失败，请重新尝试…", text(loading, R.id.info_textView));
		assertEquals("开始配置", text(loading, R.id.wifi_mode_button));
	}

	@Test
	public void zigbeeGatewaySetupBindsTheGatewayAndAddsItToTheList() throws Exception {
		LocationActivity location = locate(9);
		click(location, R.id.next_button);
		final SetupZigbeeActivity zigbee = next(location, SetupZigbeeActivity.class);
		EditText sn = (EditText) zigbee.findViewById(R.id.zigbee_sn_editText);
		// Each refused serial is paired with the toast it must produce; polled because the reply
		// arrives from a background request.
		String[][] refused = { { "ZZ000404", "获取失败" }, { "D0B1A0000050", "该设备尚未配置" } };
		for (final String[] serial : refused) {
			sn.setText(serial[0]);
			click(zigbee, R.id.setup_next_button);
			waitFor(serial[1], new Condition() {
				public boolean holds() {
					return serial[1].equals(ShadowToast.getTextOfLatestToast());
				}
			});
		}
		// Typed lower-case, stored as ZB000001.
		sn.setText("zb000001");
		int plain = StandIns.plainCount();
		click(zigbee, R.id.setup_next_button);
		waitFor("the setup to finish", new Condition() {
			public boolean holds() {
				return zigbee.isFinishing();
			}
		});
		assertEquals("网关配置成功", ShadowToast.getTextOfLatestToast());
		// The gateway keeps the full 广东#深圳 in the ip column, unlike the Wi-Fi device's 深圳.
		assertEquals("网关|67|广东#深圳|-1", row("ZB000001"));
		// The new gateway must be the last entry of the in-memory control list.
		ControlInfo added = ControlDBtoMap.controllist.get(ControlDBtoMap.controllist.size() - 1);
		assertEquals("ZB000001 67", added.getSn() + " " + added.getDevType());
		assertEquals("广东#深圳", cloudDevice("ZB000001").getString("city"));
		assertFalse(StandIns.sentPlain("/sensor/bindDevice", "ZB000001", plain));
		finishWizard();
	}
}
