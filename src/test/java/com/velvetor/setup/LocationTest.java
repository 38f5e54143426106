/*
 * Checks how the location step turns a fix into a city: a failed fix and its retry, a city picked
 * by hand from the province list, a county and a municipality address, and stopping the client on
 * destroy. Each fix's address comes from the LocationClient.ADDRESS_PROPERTY system property; the
 * After method clears it so no test inherits another's address.
 */
package com.velvetor.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.velvetor.LocationActivity;
import com.velvetor.R;
import com.velvetor.SetupWiFiActivity;
import com.velvetor.provinceList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends SetupTestBase {
	@After
	public void defaultAddress() {
		System.clearProperty(LocationClient.ADDRESS_PROPERTY);
	}

	@Test
	public void aFailedFixOffersARetryThatLocatesTheCity() {
		// An empty address makes the client report a failed fix, so locate leaves the failure
		// alert showing.
		System.setProperty(LocationClient.ADDRESS_PROPERTY, "");
		LocationActivity location = locate(0);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("自动定位失败。", shadowOf(alert).getMessage().toString());

		// Cleared before the retry so the new fix carries the default address, shown as 广东 深圳.
		System.clearProperty(LocationClient.ADDRESS_PROPERTY);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs just one queued main-thread task, so the progress dialog is checked before idle()
		// below delivers the posted fix.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals("正在定位...", shadowOf((ProgressDialog) progress).getMessage().toString());

		idle();
		assertEquals("广东 深圳", text(location, R.id.city_textView));
		click(location, R.id.next_button);
		Intent setup = shadowOf(location).getNextStartedActivity();
		assertEquals(SetupWiFiActivity.class.getName(), setup.getComponent().getClassName());
		// The city extra is province#city with the 省 and 市 suffixes dropped.
		assertEquals("广东#深圳", setup.getStringExtra("city"));
	}

	@Test
	public void aCityChosenByHandComesBack() {
		LocationActivity location = locate(0);
		click(location, R.id.hand_enter_button);
		provinceList list = next(location, provinceList.class);
		// choose matches the item text exactly, so names keep the 省 and 市 suffixes the lists show.
		choose(list, R.id.listview_province, "浙江省");
		choose(list, R.id.listview_city, "杭州市");
		returnResult(location, list);
		assertEquals("浙江 杭州", text(location, R.id.city_textView));
		click(location, R.id.next_button);
		assertEquals("浙江#杭州", shadowOf(location).getNextStartedActivity().getStringExtra("city"));
	}

	@Test
	public void aCountyOrAMunicipalityStreetGivesItsCity() {
		// Each row is address, shown text, extra: a county address still gives its city 湖州, and
		// the municipality 天津 shows once but fills both halves of the extra.
		String[][] fixes = { { "浙江省湖州市长兴县雉城街道", "浙江 湖州", "浙江#湖州" }, { "天津市和平区南市街道", "天津", "天津#天津" } };
		for (String[] fix : fixes) {
			System.setProperty(LocationClient.ADDRESS_PROPERTY, fix[0]);
			LocationActivity location = locate(0);
			assertEquals(fix[1], text(location, R.id.city_textView));
			click(location, R.id.next_button);
			assertEquals(fix[2], shadowOf(location).getNextStartedActivity().getStringExtra("city"));
		}
	}

	@Test
	public void leavingTheScreenStopsTheLocationClient() {
		LocationActivity location = locate(0);
		click(location, R.id.location_back_imageView);
		// The back click only finishes; destroy is run by hand, and after it the client must no
		// longer be started.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(location);
		assertFalse(location.mLocationClient.isStarted());
	}

	/**
	 * Clicks the first entry equal to name, passing its position as the id, and fails with
	 * AssertionError when no entry matches.
	 */
	private static void choose(provinceList list, int listId, String name) {
		ListView listView = (ListView) list.findViewById(listId);
		for (int i = 0; i < listView.getCount(); i++) {
			if (name.equals(listView.getItemAtPosition(i))) {
				listView.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
