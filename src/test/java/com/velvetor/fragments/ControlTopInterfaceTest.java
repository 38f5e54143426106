package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvetor.PriorityActivity;
import com.velvetor.R;
import com.velvetor.TimingActivity;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.util.ControlInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The control screens' top bar (ControlTopInterface), here on the purifier's screen. */
public class ControlTopInterfaceTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000050";

	/**
	 * Static and separate from the base's private tapRow. It taps a row of the latest dialog's
	 * list rather than the main list, so there is no header row to skip. It builds the row's view
	 * through the adapter because a click listener may read the clicked view.
	 */
	private static void tapRow(int i) {
		ListView list = (ListView) dialogView(R.id.add_listView);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * The warning bar opens a PopupWindow, not a dialog, so its text is read from the
	 * application's latest popup.
	 */
	private static String popupText(int id) {
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	/** A Zigbee node's own run time and life (书房净化器, BWD-350E), and its own reset. */
	@Test
	public void filterRunTimeAndResetOfANode() throws Exception {
		// Read before signing in so the expected value is known. The test takes node 0 of the
		// gateway's list to be 1A01, the node it opens, and node 1 to be a sibling that the reset
		// must not touch.
		final int runTime = node(0).getInt("runtime"), sibling = node(1).getInt("runtime");
		signIn();
		open(GATEWAY, "1A01", ControlIFragment.class);
		click(R.id.warning_layout);
		waitFor("run time and filter life", new Condition() {
			public boolean holds() {
				return popupText(R.id.runtime_textView).equals(runTime + "h")
						&& popupText(R.id.all_time_textView).equals("2000h");
			}
		});
		// Gives a late toast time to appear, so the assertion below also covers a reply that
		// arrives after the popup fills.
		run(1000);
		assertFalse("未知型号".equals(ShadowToast.getTextOfLatestToast()));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Tapped directly because click() only searches the screen and the latest dialog, not the
		// popup.
		popup.findViewById(R.id.reset_button).performClick();
		click(R.id.dialog_btn_config);
		waitFor("the reset", new Condition() {
			public boolean holds() {
				// Both must hold: the popup shows zero and the confirmation dialog has closed.
				return popupText(R.id.runtime_textView).equals("0h") && !dialog().isShowing();
			}
		});
		// The cloud state confirms the reset reached only the opened node.
		assertEquals(0, node(0).getInt("runtime"));
		assertEquals(sibling, node(1).getInt("runtime"));
	}

	private static JSONObject node(int i) throws Exception {
		return cloudState().getJSONObject("devices").getJSONObject(GATEWAY).getJSONArray("nodes").getJSONObject(i);
	}

	/** D0B1A0000052 (BWD-L, life 2000 h) has run 2100 h. */
	@Test
	public void overdueFilterOffersToTurnTheDeviceOff() throws Exception {
		listen("D0B1A0000052");
		signIn();
		open("D0B1A0000052", ControlIVFragment.class);
		click(R.id.warning_layout);
		waitFor("the overdue dialog", new Condition() {
			public boolean holds() {
				// dialog() is null until the app has shown a dialog, so that is checked first.
				return dialog() != null && dialog().isShowing() && dialogText(R.id.dialog_network_tv_info).equals("运行超时");
			}
		});
		click(R.id.dialog_btn_config);
		expect("D0B1A0000052", "1d03");
	}

	@Test
	public void linkingASensorShowsItsReadings() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlIFragment.class);
		click(R.id.add_sensor_imageView);
		assertEquals("蓝贝列表", dialogText(R.id.title_name));
		ListView sensors = (ListView) dialogView(R.id.add_listView);
		int i = 0;
		while (!((ControlInfo) sensors.getAdapter().getItem(i)).getSn().equals("00124B000949F312"))
			i++;
		tapRow(i);
		assertEquals("设备与空气检测器(空气检测仪)联动", dialogText(R.id.info_name));
		click(R.id.dialog_btn_config);
		// The frame carries the sensor serial without its leading "00" as ASCII bytes, so "1"
		// becomes 31 and "2" becomes 32.
		expect(SN, "8102" + hex("124B000949F312".getBytes()));
		Cursor bind = main.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN + " = ?", new String[] { SN }, null);
		bind.moveToFirst();
		// Column 2 of the binding row holds the linked sensor's serial.
		assertEquals("00124B000949F312", bind.getString(2));
		bind.close();
		assertEquals("室内 空气检测仪", text(R.id.bwd_textView));
		waitFor("the sensor's PM2.5", new Condition() {
			public boolean holds() {
				return text(R.id.pm_textView).equals("PM2.5 35");
			}
		});
	}

	@Test
	public void shareShowsTheSerialAsQrCode() throws Exception {
		signIn();
		open(SN, ControlIFragment.class);
		click(R.id.share_imageView);
		// The QR bitmap's pixels are decoded with ZXing to check that it encodes the serial.
		Bitmap code = ((BitmapDrawable) ((ImageView) dialogView(R.id.code_image)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		assertEquals(SN, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		click(R.id.dialog_btn_cancel);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void smartSettingsOpenTimersAndPriorityAndSendSmartMode() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlIFragment.class);
		click(R.id.set_dev_imageView);
		assertEquals("智能设置", dialogText(R.id.title_name));
		tapRow(0);
		Intent timers = shadowOf(main).getNextStartedActivity();
		assertEquals(TimingActivity.class.getName(), timers.getComponent().getClassName());
		// devPosition is the device's index in controllist, with no offset for the main list's
		// header row.
		assertEquals(row(SN, ""), timers.getIntExtra("devPosition", -1));
		tapRow(1);
		Intent priority = shadowOf(main).getNextStartedActivity();
		assertEquals(PriorityActivity.class.getName(), priority.getComponent().getClassName());
		assertEquals(SN, priority.getStringExtra("sn"));
		// The third entry sends a frame instead of starting a screen.
		tapRow(2);
		expect(SN, "1d04");
	}
}
