/*
 * Inserts rows through the content provider's URIs and checks what ControlDBtoMap's static inflate
 * methods load into its shared lists: folders before top-level devices, one folder's devices, all
 * devices, and timers. The lists are static fields, so each check reads them right after the call
 * that fills them.
 */
package com.velvetor.dbprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velvetor.util.Timings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlDBtoMapTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * DEVTYPE goes in as the text 50 and is read back as the int 50; a FOLDER_ID of -1 keeps the
	 * device at the top level.
	 */
	private void device(String sn, String name, int folder) {
		ContentValues values = new ContentValues();
		values.put(DBMeta.SN, sn);
		values.put(DBMeta.NAME, name);
		values.put(DBMeta.DEVTYPE, "50");
		values.put(DBMeta.IP, "深圳");
		values.put(DBMeta.FOLDER_ID, folder);
		resolver.insert(DBMeta.CONTROL_URI, values);
	}

	@Test
	public void foldersComeFirstAndDevicesAreReadByFolder() {
		ContentValues folder = new ContentValues();
		folder.put(DBMeta.DEVTYPE, 100);
		folder.put(DBMeta.NAME, "客厅");
		folder.put(DBMeta.TOKEN, "t1");
		// parseId takes the new row's id from the URI that insert returns; it becomes the second
		// device's FOLDER_ID.
		int folderId = (int) android.content.ContentUris.parseId(resolver.insert(DBMeta.FOLDER_URI, folder));
		device("A0000001", "净化器", -1);
		device("A0000002", "新风", folderId);

		// Folder -1 yields the folder row first, then A0000001; A0000002 sits inside the folder
		// and is left out.
		ControlDBtoMap.inflateSensors("t1", -1, context);
		assertEquals(2, ControlDBtoMap.controllist.size());
		assertEquals(100, ControlDBtoMap.controllist.get(0).getDevType());
		assertEquals("客厅", ControlDBtoMap.controllist.get(0).getName());
		assertEquals("A0000001", ControlDBtoMap.controllist.get(1).getSn());
		assertEquals(50, ControlDBtoMap.controllist.get(1).getDevType());
		assertEquals("深圳", ControlDBtoMap.controllist.get(1).getIp());

		ControlDBtoMap.inflateSensors("t1", folderId, context);
		assertEquals(1, ControlDBtoMap.controllist.size());
		assertEquals("A0000002", ControlDBtoMap.controllist.get(0).getSn());

		// Two calls still give two entries, so the list is rebuilt rather than appended to, and
		// controllist keeps its one row from the last inflateSensors.
		ControlDBtoMap.inflateAllSensors(context);
		ControlDBtoMap.inflateAllSensors(context);
		assertEquals(2, ControlDBtoMap.allControllist.size());
		assertEquals(1, ControlDBtoMap.controllist.size());
	}

	@Test
	public void timersComeBackWithTheirColumnsInOrder() {
		ContentValues values = new ContentValues();
		values.put(DBMeta.NAME, "早上");
		values.put(DBMeta.SN, "A0000001");
		values.put(DBMeta.JOB, "job1");
		values.put(DBMeta.TIMETYPE, "cron");
		values.put(DBMeta.HOUR, "7");
		values.put(DBMeta.MINUTE, "30");
		values.put(DBMeta.POWER, "开");
		values.put(DBMeta.MODE, "1,3,5");
		values.put(DBMeta.EFFE, "true");
		values.put(DBMeta.SHORT, "1A2B");
		values.put(DBMeta.DEVNAME, "净化器");
		values.put(DBMeta.DEVMAC, "00124B00");
		values.put(DBMeta.DEVTYPE, 70);
		resolver.insert(DBMeta.TIMING_URI, values);

		// An unmatched serial gives no timers, while the empty string gives the stored one.
		ControlDBtoMap.inflateTiming(context, "A0000002");
		assertEquals(0, ControlDBtoMap.timingList.size());
		ControlDBtoMap.inflateTiming(context, "");
		assertEquals(1, ControlDBtoMap.timingList.size());
		Timings t = ControlDBtoMap.timingList.get(0);
		// One joined string checks all thirteen getters in column order; DEVTYPE went in as the
		// int 70 and reads back as 70.
		assertEquals("早上|A0000001|job1|cron|7|30|开|1,3,5|true|1A2B|净化器|00124B00|70",
				t.getTimeName() + "|" + t.getSn() + "|" + t.getJob() + "|" + t.getTimeType() + "|" + t.getHour() + "|"
						+ t.getMinute() + "|" + t.getPower() + "|" + t.getWeeks() + "|" + t.getEffe() + "|"
						+ t.getShortStr() + "|" + t.getDevName() + "|" + t.getMac() + "|" + t.getDevType());
	}
}
