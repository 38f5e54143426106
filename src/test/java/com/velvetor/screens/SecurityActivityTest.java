/*
 * Tests the account security screen, a pager whose page 0 is the menu, page 1 the phone change and
 * page 2 the password change. Each test signs up and signs in a fresh account through
 * signedInAccount, then opens the screen from settings. Results are checked in the preferences and
 * against the cloud stub. The password test also delivers the result to the settings screen, which
 * then signs out.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.SecurityActivity;
import com.velvetor.StandIns;
import com.velvetor.customView.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest extends ScreensTestBase {

	private static String text(SecurityActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(SecurityActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The pager index tells which page is on screen.
	 */
	private static int page(SecurityActivity activity) {
		return ((CustomViewPager) activity.findViewById(R.id.register_viewPager)).getCurrentItem();
	}

	@Test
	public void changesThePasswordAfterTheFieldChecks() throws Exception {
		// signedInAccount sets the password to 123456, which is typed as the old password below.
		String phone = signedInAccount();
		String token = pref().getStringValue("token");
		SecurityActivity activity = openFromSettings(R.id.security_view, SecurityActivity.class);
		assertEquals(0, page(activity));
		click(activity, R.id.change_password_textView);
		assertEquals(2, page(activity));
		assertEquals("修改密码", text(activity, R.id.title_textView));

		type(activity, R.id.oldpwd_editText, "123456");
		type(activity, R.id.pwd_editText, "abc");
		type(activity, R.id.again_pwd_editText, "abc");
		click(activity, R.id.confirm_button);
		// The length check answers during the click, so three characters are refused before
		// anything is awaited.
		assertEquals("密码长度不正确！", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.pwd_editText, "654321");
		type(activity, R.id.again_pwd_editText, "654321");
		click(activity, R.id.confirm_button);
		waitForToast("密码修改成功");
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		// The token is the one read before the change, and StandIns.sentPlain must report false
		// for it on the change request.
		assertFalse(StandIns.sentPlain("/account/changePWD", token));
		// Getting a token with the new password shows that the change reached the stub.
		assertTrue(http("http://api.example/tokenapi/token/", "phone=" + phone + "&password=654321").getBoolean("success"));
		// the settings screen then signs out
		shadowOf(settings).receiveResult(opened, 1, null);
		assertEquals("", pref().getStringValue("token"));
		assertTrue(settings.isFinishing());
		assertEquals(1, shadowOf(settings).getResultCode());
	}

	@Test
	public void bindsANewPhoneWithTheSmsCode() throws Exception {
		signedInAccount();
		String phone = newPhone();
		SecurityActivity activity = openFromSettings(R.id.security_view, SecurityActivity.class);
		click(activity, R.id.change_phone_textView);
		assertEquals(1, page(activity));
		// Back on a sub-page returns to the menu page, page 0, instead of closing the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, page(activity));
		click(activity, R.id.change_phone_textView);
		assertEquals("修改手机号码", text(activity, R.id.title_textView));

		type(activity, R.id.phone_editText, phone);
		click(activity, R.id.ver_button);
		waitFor(new Condition() {
			public boolean holds() {
				// String.valueOf turns a missing toast into the text "null", so startsWith cannot
				// throw before the toast appears.
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码已发送");
			}
		});
		// The code is the last six characters of the toast.
		type(activity, R.id.ver_editText, smsCode(ShadowToast.getTextOfLatestToast()));
		click(activity, R.id.register_button);
		waitForToast("手机号绑定成功");
		assertEquals(0, page(activity));
		// The shown number hides its middle four digits, so 13912345678 shows as 139****5678.
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(activity, R.id.phone_textView));
		assertEquals(phone, pref().getStringValue("userId"));
		assertFalse(StandIns.sentPlain("/account/bindphone", pref().getStringValue("token")));
	}
}
