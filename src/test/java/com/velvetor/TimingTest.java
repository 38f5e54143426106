/*
 * Robolectric tests of the timer list (TimingActivity) and the timer editor (TimingSetupActivity),
 * run against the task service that StandIns reaches over HTTP. Each test adds devices to
 * ControlDBtoMap.controllist, seeds tasks through the service, opens the activity with the extras
 * its callers pass, and then polls with waitUntil, because results arrive only after the main
 * looper has run. Every assertion reads two sources: the service's task lists for the serial, and
 * the local TimingTable rows read through the content provider. setUp draws a fresh serial each
 * time, because the service keeps tasks from earlier tests.
 */
package com.velvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.util.ControlInfo;
import com.velvetor.util.Timings;
import com.velvetor.wheelpicker.widget.curved.WheelTimePicker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The timer list and the timer editor against the cloud stand-in of stubs/run. Each test uses its
 * own serials, as the stand-in keeps its tasks across tests.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingTest {

	private String sn;

	@Before
	public void setUp() {
		// "A" plus 11 upper-case hex characters; topics replace that leading "A" with "D", as
		// addCron and assertSent do.
		sn = "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 11).toUpperCase();
		// Cleared so that the only devices present are the ones this test adds.
		ControlDBtoMap.controllist.clear();
	}

	@Test
	public void listTakesTheServerTasksAndDropsTheLocalOnesItNoLongerHas() throws Exception {
		device(sn, "卧室风扇", 52, "00124B0001", "1A2B");
		// Days "1,3", hour "7" and minute "30" should come back zero-padded in the local row, as
		// "07" and "30".
		addCron("晚上#关#00124B0001", sn, "1,3", "7", "30");
		String once = addOnce("早上#开", sn, today() + " 08:05:00");
		// A local row whose job the service does not have; the list is expected to delete it when
		// it syncs.
		ContentValues stale = new ContentValues();
		stale.put(DBMeta.NAME, "旧的");
		stale.put(DBMeta.SN, sn);
		stale.put(DBMeta.JOB, "stale-job");
		stale.put(DBMeta.HOUR, "06");
		stale.put(DBMeta.MINUTE, "00");
		RuntimeEnvironment.getApplication().getContentResolver().insert(DBMeta.TIMING_URI, stale);

		TimingActivity list = timerList(0, null);
		final ListView listView = (ListView) list.findViewById(R.id.silderlistView);
		waitUntil(new Until() {
			boolean done() {
				// Waits for both conditions, since the list can show two rows before the stale row
				// is deleted.
				return listView.getAdapter().getCount() == 2 && !rows().contains("stale-job");
			}
		});
		String rows = rows();
		assertTrue(rows, rows.contains("晚上|关|1,3|07|30|cron|true|卧室风扇|1A2B|52"));
		assertTrue(rows, rows.contains("早上|开||08|05|date|true|卧室风扇||52|" + once));
		// The once task at 08:05 is expected in the first row, ahead of the cron task at 07:30.
		assertEquals("08:05 07:30", text(listView.getChildAt(0), R.id.time_textView) + " "
				+ text(listView.getChildAt(1), R.id.time_textView));
	}

	@Test
	public void switchPausesAndResumesTheJob() throws Exception {
		device(sn, "净化器", 50, "", "");
		String job = addCron("夜间#睡眠", sn, "0,1,2,3,4,5,6", "22", "0");
		final TimingActivity list = timerList(0, null);
		final ListView listView = (ListView) list.findViewById(R.id.silderlistView);
		waitUntil(new Until() {
			boolean done() {
				return listView.getAdapter().getCount() == 1;
			}
		});

		listView.getChildAt(0).findViewById(R.id.time_button).performClick();
		waitUntil(new Until() {
			boolean done() {
				// The switch's result shows up locally as effe "false" and at the service as
				// status 2.
				return ControlDBtoMap.timingList.get(0).getEffe().equals("false");
			}
		});
		assertEquals(2, task(sn, job).getInt("status"));
		assertTrue(rows().contains("|false|"));

		listView.getChildAt(0).findViewById(R.id.time_button).performClick();
		waitUntil(new Until() {
			boolean done() {
				return ControlDBtoMap.timingList.get(0).getEffe().equals("true");
			}
		});
		// Resuming is checked only as any status other than the paused value 2.
		assertTrue(task(sn, job).getInt("status") != 2);
		assertTrue(rows().contains("|true|"));
	}

	@Test
	public void swipeAndDeleteRemovesTheJobAndTheRow() throws Exception {
		device(sn, "净化器", 50, "", "");
		addCron("上班#关", sn, "0,1,2,3,4", "8", "30");
		TimingActivity list = timerList(0, null);
		final ListView listView = (ListView) list.findViewById(R.id.silderlistView);
		waitUntil(new Until() {
			boolean done() {
				return listView.getAdapter().getCount() == 1;
			}
		});

		View row = listView.getChildAt(0);
		// Dragging 200 px to the left across the row's middle, in two moves over 100 ms, is
		// expected to slide the row and show its delete button.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, y, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
		// Checked before the up event, so a swipe that fails to scroll the row is caught here.
		assertTrue(row.getScrollX() > 0);
		listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y, 0));

		row.findViewById(R.id.delete).performClick();
		waitUntil(new Until() {
			boolean done() {
				return listView.getAdapter().getCount() == 0;
			}
		});
		assertEquals("", rows());
		// Both the local row and the service's cron task must be gone.
		assertEquals(0, tasks(sn).getJSONArray("crontasks").length());
	}

	@Test
	public void newCronTimerFromTheDeviceIsSentAndStored() throws Exception {
		device(sn, "新风机", 52, "", "");
		TimingActivity list = timerList(0, null);
		list.findViewById(R.id.add_imageView).performClick();
		TimingSetupActivity setup = editor(shadowOf(list).getNextStartedActivity());
		assertEquals("新风机", text(setup.getWindow().getDecorView(), R.id.dev_textView));

		WheelTimePicker picker = (WheelTimePicker) setup.findViewById(R.id.time_picker);
		// The wheel starts at hour 5, and the two-item drag below moves it to 7, which is the hour
		// the saved task must carry.
		picker.setCurrentTime(5, 0);
		// Child 0 is the hour wheel, since it is added first.
		drag(picker.getChildAt(0), 2);
		setName(setup, "起床");
		choose(setup, R.id.power_textView, 2);
		setup.findViewById(R.id.mode_textView).performClick();
		ListView weeks = popupList();
		// Week rows 0 and 4 are expected to become day_of_week "0,4" at the service.
		weeks.getChildAt(0).findViewById(R.id.week_select_box).performClick();
		weeks.getChildAt(4).findViewById(R.id.week_select_box).performClick();
		// Lets the checkbox clicks finish before the confirm button reads them.
		idle();
		popupView(R.id.determine_textView).performClick();
		assertEquals("周一,周五", text(setup.getWindow().getDecorView(), R.id.mode_textView));
		save(setup);

		JSONObject task = tasks(sn).getJSONArray("crontasks").getJSONObject(0);
		// The name, the days, and the hour and minute must all match in one string, so a mismatch
		// shows every field at once.
		assertEquals("起床#低速#|0,4|7|0", task.getString("name") + "|" + task.getString("day_of_week") + "|"
				+ task.getInt("hour") + "|" + task.getInt("minute"));
		assertSent(task, "D" + sn.substring(1), new byte[] { 0x1D, 0x08 });
		assertTrue(rows(), rows().contains("起床|低速|0,4|07|00|cron|true|新风机||52|" + task.getString("job")));
	}

	@Test
	public void onceTimerFromSettingsTakesTheChosenDevice() throws Exception {
		device("B0000000001", "客厅", 50, "", "");
		device(sn, "卧室", 51, "", "");
		// A non-null serial, even an empty one, sends the SN extra, which is the settings-screen
		// path where a device must be chosen.
		TimingActivity list = timerList(-1, "");
		list.findViewById(R.id.add_imageView).performClick();
		TimingSetupActivity setup = editor(shadowOf(list).getNextStartedActivity());

		setName(setup, "出门");
		// Entry 1 is the second device added, the one with this test's serial.
		choose(setup, R.id.dev_textView, 1);
		setup.findViewById(R.id.power_textView).performClick();
		// For this device the power popup has exactly two entries.
		assertEquals(2, popupList().getAdapter().getCount());
		popupList().performItemClick(null, 1, 1);
		save(setup);

		JSONObject task = tasks(sn).getJSONArray("OnceTask").getJSONObject(0);
		Timings saved = ControlDBtoMap.timingList.get(0);
		assertEquals("出门#关#", task.getString("name"));
		// run_date splits on spaces and colons into [date, hour, minute, second]; comparing as
		// integers makes zero-padding irrelevant, and the expected time is read from the saved row
		// because the wheels start at the current time.
		String[] runDate = task.getString("run_date").split("[ :]");
		assertEquals(today() + " " + Integer.parseInt(saved.getHour()) + ":" + Integer.parseInt(saved.getMinute()),
				runDate[0] + " " + Integer.parseInt(runDate[1]) + ":" + Integer.parseInt(runDate[2]));
		assertSent(task, "D" + sn.substring(1), new byte[] { 0x1D, 0x03 });
		assertEquals("卧室|" + sn + "|date|" + task.getString("job"),
				saved.getDevName() + "|" + saved.getSn() + "|" + saved.getTimeType() + "|" + saved.getJob());
	}

	@Test
	public void editRemovesTheOldJobAndAddsTheNewOne() throws Exception {
		device(sn, "净化器", 50, "", "");
		String old = addCron("午睡#开", sn, "5,6", "13", "0");
		TimingActivity list = timerList(0, null);
		final ListView listView = (ListView) list.findViewById(R.id.silderlistView);
		waitUntil(new Until() {
			boolean done() {
				return listView.getAdapter().getCount() == 1;
			}
		});
		// The local id must survive the edit, while the service job must change.
		int id = ControlDBtoMap.timingList.get(0).getId();
		listView.getChildAt(0).findViewById(R.id.name_view).performClick();
		TimingSetupActivity setup = editor(shadowOf(list).getNextStartedActivity());
		assertEquals("午睡", ((TextView) setup.findViewById(R.id.name_editText)).getText().toString());

		choose(setup, R.id.power_textView, 6);
		save(setup);

		JSONArray cron = tasks(sn).getJSONArray("crontasks");
		assertEquals(1, cron.length());
		String job = cron.getJSONObject(0).getString("job");
		assertTrue(!job.equals(old));
		assertEquals("午睡#睡眠#|5,6", cron.getJSONObject(0).getString("name") + "|" + cron.getJSONObject(0).getString("day_of_week"));
		// Reloads the list from the database, so the check covers what was stored and not only
		// what is in memory.
		ControlDBtoMap.inflateTiming(RuntimeEnvironment.getApplication(), sn);
		assertEquals(1, ControlDBtoMap.timingList.size());
		assertEquals(id + "|睡眠|" + job, ControlDBtoMap.timingList.get(0).getId() + "|"
				+ ControlDBtoMap.timingList.get(0).getPower() + "|" + ControlDBtoMap.timingList.get(0).getJob());
	}

	@Test
	public void timerOfADeviceWithNoShortAddressOrMacIsSent() throws Exception {
		// With no days chosen, the editor saves a once task, as this test and the settings test
		// expect.
		device(sn, "净化器", 50, null, null);
		TimingActivity list = timerList(0, null);
		list.findViewById(R.id.add_imageView).performClick();
		TimingSetupActivity setup = editor(shadowOf(list).getNextStartedActivity());
		setName(setup, "午间");
		choose(setup, R.id.power_textView, 0);
		save(setup);
		assertEquals("午间#开#", tasks(sn).getJSONArray("OnceTask").getJSONObject(0).getString("name"));
	}

	@Test
	public void saveWithoutFunctionAsksForItAndSendsNothing() throws Exception {
		device(sn, "净化器", 50, "", "");
		TimingActivity list = timerList(0, null);
		list.findViewById(R.id.add_imageView).performClick();
		TimingSetupActivity setup = editor(shadowOf(list).getNextStartedActivity());
		setName(setup, "午间");
		// Clicked directly rather than through save, which would wait for the activity to finish.
		setup.findViewById(R.id.save_textView).performClick();
		assertEquals("请选择功能", ShadowToast.getTextOfLatestToast());
		assertTrue(!setup.isFinishing());
		JSONObject tasks = tasks(sn);
		// The sum must be zero, so no task of either kind was added.
		assertEquals(0, tasks.getJSONArray("crontasks").length() + tasks.getJSONArray("OnceTask").length());
	}

	// --- helpers ---

	private abstract static class Until {
		/**
		 * May throw, so conditions can query the service.
		 */
		abstract boolean done() throws Exception;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles before each check so posted work runs first; gives up after 10 s, sleeping 20 ms
	 * between checks.
	 */
	private static void waitUntil(Until until) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (until.done())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	private static void device(String sn, String name, int type, String mac, String shortSn) {
		ControlInfo info = new ControlInfo();
		info.setSn(sn);
		info.setName(name);
		info.setDevType(type);
		info.setMac(mac);
		info.setShortSn(shortSn);
		ControlDBtoMap.controllist.add(info);
	}

	/** Opens the list as the device dialog (devPosition) or the settings screen (SN) do. */
	private static TimingActivity timerList(int devPosition, String sn) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimingActivity.class);
		// A null serial sends devPosition; any other value sends SN.
		if (sn == null)
			intent.putExtra("devPosition", devPosition);
		else
			intent.putExtra("SN", sn);
		TimingActivity activity = Robolectric.buildActivity(TimingActivity.class, intent).setup().get();
		// Runs work posted while the activity was set up.
		idle();
		return activity;
	}

	private static TimingSetupActivity editor(Intent started) {
		// Fails early when the click started some other activity.
		assertEquals(TimingSetupActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(TimingSetupActivity.class, started).setup().get();
	}

	private static void setName(TimingSetupActivity setup, String name) {
		((TextView) setup.findViewById(R.id.name_editText)).setText(name);
	}

	/** Opens the popup of a row of the editor and taps one of its entries. */
	private static void choose(TimingSetupActivity setup, int rowId, int index) {
		setup.findViewById(rowId).performClick();
		idle();
		ListView popup = popupList();
		// Passes the child view at that index, so the index must be a row the popup list has laid
		// out.
		popup.performItemClick(popup.getChildAt(index), index, index);
		idle();
	}

	private static View popupView(int id) {
		idle();
		// The most recent popup the app opened; it must still be showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	private static ListView popupList() {
		return (ListView) popupView(R.id.set_dialog_listView);
	}

	/** Drags a wheel up by the given number of items and lets it settle. */
	private static void drag(View wheel, int items) {
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		// One fifth of the height is one item when the wheel has its measured height of five
		// items, so dragging up 2 × step raises the offset by two items, for example from 5 to 7.
		float step = wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - items * step, 0));
		// A second move to the same spot 500 ms later brings the tracked velocity close to zero,
		// so on release the wheel settles to the nearest item instead of flinging.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y - items * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - items * step, 0));
		// One second of looper time covers the 200 ms settling scroll and its frames posted 16 ms
		// apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void save(final TimingSetupActivity setup) throws Exception {
		setup.findViewById(R.id.save_textView).performClick();
		waitUntil(new Until() {
			boolean done() {
				return setup.isFinishing();
			}
		});
		// The editor shows this toast when the save succeeds.
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** TimingTable as "name|power|weeks|hour|minute|type|effe|device|short|devtype|job" rows. */
	private String rows() {
		StringBuilder rows = new StringBuilder();
		// Columns are read by position (1 name, 7 power, 8 weeks, 5 hour, 6 minute, 4 type, 9
		// effe, 11 device, 10 short, 13 device type, 3 job), so this depends on the table's column
		// order; only this test's serial is read.
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBMeta.TIMING_URI,
				null, DBMeta.SN + " = ?", new String[] { sn }, null);
		while (c.moveToNext()) {
			rows.append(c.getString(1) + "|" + c.getString(7) + "|" + c.getString(8) + "|" + c.getString(5) + "|"
					+ c.getString(6) + "|" + c.getString(4) + "|" + c.getString(9) + "|" + c.getString(11) + "|"
					+ c.getString(10) + "|" + c.getInt(13) + "|" + c.getString(3) + "\n");
		}
		c.close();
		return rows.toString();
	}

	private static String today() {
		// The same yyyy-MM-dd form as the date part of run_date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The topic and frame the stand-in keeps for the job (its state page, as getTasks omits them). */
	private static void assertSent(JSONObject task, String topic, byte[] frame) throws Exception {
		// The service's state holds, for each job, the topic and the Base64 message it was given.
		JSONObject held = StandIns.state().getJSONObject("tasks")
				.getJSONObject(task.getString("job"));
		// Encodes the expected frame the same way, so topic and message are checked together.
		assertEquals(topic + "|" + Base64.getEncoder().encodeToString(frame), held.getString("topic") + "|" + held.getString("msg"));
	}

	// --- the cloud stand-in, as another client of it ---

	private static JSONObject tasks(String sn) throws Exception {
		// The reply's msg holds the serial's "crontasks" and "OnceTask" arrays.
		JSONObject reply = StandIns.http("http://api.example/task/getTasks/?sn=" + sn, null);
		return reply.getJSONObject("msg");
	}

	private static JSONObject task(String sn, String job) throws Exception {
		JSONArray cron = tasks(sn).getJSONArray("crontasks");
		for (int i = 0; i < cron.length(); i++) {
			if (cron.getJSONObject(i).getString("job").equals(job))
				return cron.getJSONObject(i);
		}
		throw new AssertionError("no job " + job);
	}

	private static String addCron(String name, String sn, String days, String hour, String minute) throws Exception {
		// Seeded tasks carry a fixed message and the same D-prefixed topic form that the app's
		// tasks use.
		return add("addCronTask", "taskName=" + enc(name) + "&taskTopic=D" + sn.substring(1) + "&taskMsg=HQI%3D&day_of_week="
				+ enc(days) + "&hour=" + hour + "&minute=" + minute + "&second=0&sn=" + sn);
	}

	private static String addOnce(String name, String sn, String runDate) throws Exception {
		return add("addOnceTask", "taskName=" + enc(name) + "&taskTopic=D" + sn.substring(1) + "&taskMsg=HQI%3D&run_date="
				+ enc(runDate) + "&sn=" + sn);
	}

	private static String add(String path, String form) throws Exception {
		JSONObject reply = StandIns.http("http://timer-service.example/task/" + path + "/", form);
		// The service replies with Successful true and the new job in msg.
		assertTrue(reply.getBoolean("Successful"));
		return reply.getString("msg");
	}

	private static String enc(String s) throws Exception {
		// UTF-8 keeps the non-ASCII task names intact in the form.
		return URLEncoder.encode(s, "UTF-8");
	}
}
