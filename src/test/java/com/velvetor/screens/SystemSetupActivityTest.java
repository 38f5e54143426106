/*
 * Drives the settings screen under Robolectric: each of its six rows must open its own screen, the
 * phone row must ask for CALL_PHONE before it places a call, and logout must clear the token and
 * finish with result 1. A token and user id are stored first, so the screens opened from the rows
 * see a signed-in user.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.velvetor.AboutBwdActivity;
import com.velvetor.FeedBackActivity;
import com.velvetor.InfoTipActivity;
import com.velvetor.PersonalCenterActivity;
import com.velvetor.R;
import com.velvetor.SecurityActivity;
import com.velvetor.SystemSetupActivity;
import com.velvetor.TimingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSetupActivityTest extends ScreensTestBase {

	@Test
	public void rowsOpenTheirScreensAndLogoutSignsOut() {
		pref().commitStringValue("token", "T13800000000");
		pref().commitStringValue("userId", "13800000000");
		// rows and screens are parallel arrays: index i pairs a row id with the activity it must
		// open, so both need the same order and length.
		int[] rows = { R.id.personal_center_view, R.id.timing_view, R.id.message_view, R.id.feedback_view,
				R.id.aboutour_view, R.id.security_view };
		Class<?>[] screens = { PersonalCenterActivity.class, TimingActivity.class, InfoTipActivity.class,
				FeedBackActivity.class, AboutBwdActivity.class, SecurityActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// asSubclass narrows Class<?> to an Activity type and throws ClassCastException for
			// any entry that is not an activity.
			Activity screen = openFromSettings(rows[i], screens[i].asSubclass(Activity.class));
			assertTrue(screen.getWindow().getDecorView().isShown());
			// Index 0 is the personal center, which must show the stored userId as its phone
			// number; index 1 is the timing screen.
			if (i == 0) {
				assertEquals("13800000000", ((TextView) screen.findViewById(R.id.phone_textView)).getText().toString());
			} else if (i == 1) {
				// every timer: no device position, and an empty serial
				assertEquals("", opened.getStringExtra("SN"));
			}
		}
		SystemSetupActivity activity = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
		assertEquals("设置", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());

		// without the call permission, confirming asks for it and places no call
		click(activity, R.id.phone_view);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.findViewById(R.id.dialog_btn_config).performClick());
		// Without the permission, confirming only requests CALL_PHONE, and Robolectric records
		// that request as a started REQUEST_PERMISSIONS activity rather than a call.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		// Once the permission is granted, the same confirm places an ACTION_CALL to the service
		// number.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		click(activity, R.id.phone_view);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_config).performClick());
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:12345678900", call.getDataString());

		// Logout empties the stored token and closes the screen with result code 1.
		click(activity, R.id.unlogin_view);
		assertEquals("", pref().getStringValue("token"));
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
	}
}
