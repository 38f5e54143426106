package com.velvetor.interfaces;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.velvetor.HistoryActivity;
import com.velvetor.R;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.fragments.ControlIVFragment;
import com.velvetor.fragments.ControlScreenBase;
import com.velvetor.fragments.ControlVIFragment;

import org.junit.Test;

/** The weather panel of a control screen, against the cloud, weather and device stand-ins. */
public class WeatherInterfaceTest extends ControlScreenBase {

	private void shows(final int id, final String text) throws Exception {
		waitFor("\"" + text + "\" on " + id, new Condition() {
			public boolean holds() {
				return text(id).equals(text);
			}
		});
	}

	/**
	 * With an air sensor bound, the panel shows its readings from the cloud, and the outdoor
	 * temperature and PM2.5 of the device's city (海淀: PM2.5 from the second weather service, as
	 * the first has none); the history button opens the sensor's history.
	 */
	@Test
	public void outdoorValuesAndTheBoundSensor() throws Exception {
		signIn();
		ContentValues bind = new ContentValues();
		bind.put(DBMeta.SN, "D0B1A0000052");
		bind.put(DBMeta.BWDSN, "00124B000949F312");
		main.getContentResolver().insert(DBMeta.BIND_URI, bind);
		open("D0B1A0000052", ControlIVFragment.class);
		shows(R.id.out_temp_textView, "室外 15℃");
		shows(R.id.out_pm25_textView, "PM2.5 95");
		assertEquals("室内 空气检测仪", text(R.id.bwd_textView));
		shows(R.id.temp_textView, "温度 26℃");
		assertEquals("PM2.5 35", text(R.id.pm_textView));
		assertEquals("甲醛 4", text(R.id.jq_textView));

		click(R.id.history_imageView);
		Intent history = shadowOf(main).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("00124B000949F312", history.getStringExtra("sn"));
	}

	/** The device's error frame (43 03) shows its text in the panel until it is cleared. */
	@Test
	public void deviceError() throws Exception {
		listen("D0B1A0000056");
		signIn();
		open("D0B1A0000056", ControlVIFragment.class);
		expect("D0B1A0000056", "1d01");
		publish("M0B1A0000056", "4303");
		waitFor("the error", new Condition() {
			public boolean holds() {
				return view(R.id.error_layout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("风机故障", text(R.id.error_textView));
		click(R.id.clean_error_textView);
		assertEquals(View.GONE, view(R.id.error_layout).getVisibility());
	}
}
