/*
 * Drives the device list on the main activity through taps, swipes, dialogs and activity results
 * delivered through Robolectric. It then checks the rows, the local provider, the cloud over http,
 * and which control fragment shows. Work done off the main thread or over the network is awaited
 * with waitFor conditions that poll what is on screen, such as a loading dialog closing or a row's
 * text.
 */
package com.velvetor.devlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.CaptureActivity;
import com.velvetor.ChooseDevActivity;
import com.velvetor.R;
import com.velvetor.StandIns;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.fragments.ControlHumidityFragment;
import com.velvetor.fragments.ControlIFragment;
import com.velvetor.fragments.ControlIIIFragment;

import java.time.Duration;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The device list's actions, each on a new account of its own. */
@RunWith(RobolectricTestRunner.class)
public class DevListTest extends MainTestBase {

	@Test
	public void addByScannedSerialBindsItAndOpensItsControlScreen() throws Exception {
		freshAccount();
		assertEquals(0, ControlDBtoMap.controllist.size());
		click(main.findViewById(R.id.add_dev_view));
		inDialog(R.id.scan_textView);
		inDialog(R.id.scan_imageView);
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner's result has a leading space and lower case; the serial field shows it
		// trimmed and upper-cased as D0B1A0000250.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scan_result", " d0b1a0000250"));
		assertEquals("D0B1A0000250", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sn_editText)).getText().toString());
		inDialog(R.id.dialog_btn_config);
		waitForToast("添加成功");
		assertEquals("[\"D0B1A0000250\"]", boundSerials());
		assertEquals("ID：D0B1A0000250", text(0, R.id.sn_textView));
		// A new device opens the control screen for its type, here ControlIFragment, and the
		// sliding menu is closed.
		assertTrue(shown() instanceof ControlIFragment);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// The weather panel fills in later, so the test polls until it reads 室外 27℃.
		waitFor("outdoor weather of 珠海", new Condition() {
			public boolean holds() {
				return ((TextView) shown().getView().findViewById(R.id.out_temp_textView)).getText().toString().equals("室外 27℃");
			}
		});
		assertFalse(StandIns.sentPlain("/sensor/bindDevice", token()));
	}

	/**
	 * The wizard's own steps are the setup tests'; here it ends as they do: a new serial registered and
	 * bound, its row stored, result 1. No device stand-in answers for it, so its row goes offline.
	 */
	@Test
	public void theSetupWizardsResultRefreshesTheListAndOpensTheNewDevice() throws Exception {
		freshAccount();
		click(main.findViewById(R.id.add_dev_view));
		inDialog(R.id.setup_dev_textView);
		IntentForResult wizard = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ChooseDevActivity.class.getName(), wizard.intent.getComponent().getClassName());
		String sn = newSerial(12);
		// Sets up by hand what the wizard leaves behind: the serial bound in the cloud, its row
		// stored with type 49 at the top level, then result code 1.
		http(CLOUD + "sensor/bindDevice?token=" + token(), "sn=" + sn);
		ContentValues values = new ContentValues();
		values.put(DBMeta.NAME, "智能设备");
		values.put(DBMeta.SN, sn);
		values.put(DBMeta.DEVTYPE, "49");
		values.put(DBMeta.FOLDER_ID, -1);
		main.getContentResolver().insert(DBMeta.CONTROL_URI, values);
		shadowOf(main).receiveResult(wizard.intent, 1, null);
		idle();
		assertTrue(shown() instanceof ControlIIIFragment);
		waitFor("the sync", new Condition() {
			public boolean holds() {
				return !loading().isShowing();
			}
		});
		// Moves the paused main-looper clock six seconds on without real waiting; with no reply by
		// then, the new row reads 离线.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("ID：" + sn, text(0, R.id.sn_textView));
		assertEquals("离线   ", text(0, R.id.mode_textView));
	}

	@Test
	public void aDeviceMovesIntoANewFolderWhichOpensAndGoesBack() throws Exception {
		freshAccount("D0B1A0000050", "D0B1A0000052");
		// The folder becomes row 0, so the two devices are rows 1 and 2.
		newFolder("卧室");
		assertEquals("卧室", text(0, R.id.name_textView));
		edit();
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_bottom_view).getVisibility());
		row(2).findViewById(R.id.select_box).performClick();
		click(main.findViewById(R.id.move_view));
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.add_listView);
		// Picks the dialog's item at position 1; afterwards the top level holds the folder and the
		// one device left.
		folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
		assertEquals(2, ControlDBtoMap.controllist.size());
		assertEquals("客厅净化器", text(1, R.id.name_textView));
		edit();
		// After a refresh the list still has two rows, so the move was stored.
		pullToRefresh(2); // each device stays in its folder

		// Tapping the folder row opens it: only the moved device is listed, and back_imageView
		// appears.
		tap(0);
		assertEquals(1, ControlDBtoMap.controllist.size());
		assertEquals("卧室净化器", text(0, R.id.name_textView));
		assertEquals(View.VISIBLE, main.findViewById(R.id.back_imageView).getVisibility());
		click(main.findViewById(R.id.back_imageView));
		assertEquals(2, ControlDBtoMap.controllist.size());
		assertEquals("卧室", text(0, R.id.name_textView));
	}

	/** Select all takes in the rows below the fold too: eight new (offline) serials, then D0B1A0000250 last. */
	@Test
	public void allOnAndAllOffReachTheSelectedDevices() throws Exception {
		// Eight new serials come before D0B1A0000250, the device whose row is watched for a reply,
		// so it lands in row 8.
		String[] serials = new String[9];
		for (int i = 0; i < 8; i++)
			serials[i] = newSerial(13);
		serials[8] = "D0B1A0000250";
		freshAccount(serials);
		edit();
		click(main.findViewById(R.id.all_select_view));
		assertTrue(((CheckBox) row(0).findViewById(R.id.select_box)).isChecked());
		// The last row has no view yet, so select all has to mark rows beyond the visible ones.
		assertTrue("the last row lies below the fold", list.getLastVisiblePosition() < 8 + list.getHeaderViewsCount());
		runAll(R.id.on_view, "开");
		runAll(R.id.off_view, "关");
	}

	/** Clicks all on or all off, waits until the app is done sending, then for the last device's reply. */
	private void runAll(int button, final String power) throws Exception {
		// The loading dialog 正在执行… stays open while frames go out; only after it closes is the
		// last row scrolled in and watched.
		click(main.findViewById(button));
		waitFor("the frames", new Condition() {
			public boolean holds() {
				return !loading("正在执行…").isShowing();
			}
		});
		list.setSelection(8 + list.getHeaderViewsCount());
		waitFor(power, new Condition() {
			public boolean holds() {
				// The row reads 在线 plus padding and the power word once the device has answered.
				return text(8, R.id.mode_textView).equals("在线   " + power);
			}
		});
	}

	/** A folder row scrolled back into view in edit mode may take a device's row view; it shows no check box. */
	@Test
	public void aFolderRowScrolledBackInEditModeHasNoCheckBox() throws Exception {
		// Eight devices plus the folder give nine rows, more than fit on screen, so scrolling
		// recycles row views.
		freshAccount("D0B1A0000049", "D0B1A0000050", "D0B1A0000051", "D0B1A0000052", "D0B1A0000053", "D0B1A0000054",
				"D0B1A0000055", "D0B1A0000056");
		newFolder("卧室");
		edit();
		for (int i = 0; i < 20; i++) { // down and back up in small steps, so rows take each other's views
			// Ten steps of 41 px down and ten back up leave the list where it started, idling
			// after each step so layout reuses views.
			list.scrollListBy(i < 10 ? 41 : -41);
			idle();
		}
		// Back at the top, the folder row has its check box gone and its dev_view not clickable.
		assertEquals(View.GONE, row(0).findViewById(R.id.select_box).getVisibility());
		assertFalse(row(0).findViewById(R.id.dev_view).isClickable());
	}

	@Test
	public void swipeAndRenameCutsTheNameToTenUnits() throws Exception {
		freshAccount("D0B1A0000250");
		// Four random digits give a name that differs between runs, so the cloud check below
		// cannot pass on an older name.
		String digits = String.format("%04d", new Random().nextInt(10000));
		click(swipe(0).findViewById(R.id.rename_textView));
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.new_name);
		name.setText("净化器" + digits + "号机");
		// The field keeps 净化器 and the digits and drops 号机: counting a Chinese character as two
		// units and a digit as one, 3 × 2 + 4 = 10 fills the limit.
		assertEquals("净化器" + digits, name.getText().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		inDialog(R.id.dialog_btn_config);
		// Confirming shows a loading dialog, so one more dialog has been shown than before.
		assertEquals("the loading dialog shows", dialogs + 1, ShadowDialog.getShownDialogs().size());
		waitForToast("修改成功");
		assertEquals("净化器" + digits, text(0, R.id.name_textView));
		// The new name is read back from the cloud by serial as well as from the row.
		assertEquals("净化器" + digits, http(CLOUD + "sensor/getDevBysn/D0B1A0000250", null).getString("name"));
	}

	@Test
	public void swipeAndDeleteUnbindsADeviceAndDropsAFolder() throws Exception {
		freshAccount("D0B1A0000250");
		newFolder("客厅");
		// Row 1 is the device, below the new folder in row 0; its removal is awaited, and then the
		// account lists no bound serials.
		click(swipe(1).findViewById(R.id.delete));
		inDialog(R.id.dialog_btn_config);
		waitFor("the unbinding", new Condition() {
			public boolean holds() {
				return ControlDBtoMap.controllist.size() == 1;
			}
		});
		assertEquals("[]", boundSerials());
		assertFalse(StandIns.sentPlain("/sensor/unBindDevice", token()));
		// Deleting the folder needs no wait: the list is empty straight after confirming, and
		// stays empty after a refresh.
		click(swipe(0).findViewById(R.id.delete));
		inDialog(R.id.dialog_btn_config);
		assertEquals(0, ControlDBtoMap.controllist.size());
		pullToRefresh(0);
	}

	@Test
	public void aGatewayExpandsIntoItsZigbeeNodesWhichOpenTheirControlScreens() throws Exception {
		freshAccount("ZB000001");
		// The gateway's nodes are fetched from the cloud to learn their count, names and macs.
		final JSONArray nodes = http(CLOUD + "cloud/getGateWay/ZB000001", null).getJSONObject("msg").getJSONArray("zbDevices");
		tap(0);
		// Expansion is done when the gateway row plus one row per node shows and the loading
		// dialog has closed.
		waitFor("the nodes", new Condition() {
			public boolean holds() {
				return ControlDBtoMap.controllist.size() == 1 + nodes.length() && !loading().isShowing();
			}
		});
		for (int i = 0; i < nodes.length(); i++) {
			// Node i sits in row i + 1, under the gateway; it is scrolled into view before its
			// text is read.
			list.setSelection(i + 1);
			assertEquals(nodes.getJSONObject(i).getString("name"), text(i + 1, R.id.name_textView));
			assertEquals("ID：" + nodes.getJSONObject(i).getString("mac"), text(i + 1, R.id.sn_textView));
		}
		waitFor("a node's reply", new Condition() {
			public boolean holds() {
				// 在线, then one or more spaces, then a status word: a node has sent its state.
				return text(1, R.id.mode_textView).matches("在线 +\\S+");
			}
		});
		tap(1);
		assertTrue(shown() instanceof ControlIFragment);
		// Tapping the gateway again folds its nodes away.
		tap(0);
		assertEquals(1, ControlDBtoMap.controllist.size());
	}

	@Test
	public void theDehumidifiersScreenBindsASensorWithoutAWeatherPanel() throws Exception {
		freshAccount("D0B1A0000053", "00264411ACC20C93");
		tap(0);
		assertTrue(shown() instanceof ControlHumidityFragment);
		click(shown().getView().findViewById(R.id.add_sensor_imageView));
		ListView sensors = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.add_listView);
		// Chooses the first sensor the dialog offers and confirms; the bind table then pairs the
		// dehumidifier's SN with the sensor's serial in BWDSN.
		sensors.performItemClick(sensors.getAdapter().getView(0, null, sensors), 0, 0);
		idle();
		inDialog(R.id.dialog_btn_config);
		Cursor bind = main.getContentResolver().query(DBMeta.BIND_URI, new String[] { DBMeta.BWDSN }, DBMeta.SN + " = ?",
				new String[] { "D0B1A0000053" }, null);
		assertTrue(bind.moveToFirst());
		assertEquals("00264411ACC20C93", bind.getString(0));
		bind.close();
	}

	/** The control screen the main screen shows. */
	private Fragment shown() {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.getId() == R.id.center_frame && f.isVisible())
				return f;
		return null;
	}
}
