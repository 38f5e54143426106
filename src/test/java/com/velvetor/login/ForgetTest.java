/*
 * Tests the forgot-password screen, opened from the sign-in screen's link. The tests request an
 * SMS code and reset the password with it, then sign in with the new password. They also cover the
 * loading dialog closing when the cloud is silent, and the code button coming back after a reply
 * that is not JSON.
 */
package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velvetor.ForgetActivity;
import com.velvetor.LoginActivity;
import com.velvetor.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgetTest extends LoginTestBase {

	/** The forgot-password screen, opened from the sign-in screen's link. */
	private static ForgetActivity forget(LoginActivity login) {
		// The link's intent is taken from the shadow and used to start the screen as the system
		// would.
		click(login, R.id.getback_textView);
		return Robolectric.buildActivity(ForgetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void resetsThePasswordWithTheSmsCodeThenSignsInWithIt() throws Exception {
		// A fresh account is made so that changing its password leaves the ready account
		// untouched.
		String phone = newAccount("123456");
		LoginActivity login = login();
		ForgetActivity forget = forget(login);
		type(forget, R.id.phone_editText, phone);
		click(forget, R.id.ver_button);
		String code = waitForSmsCode();
		advance(1000);
		// One second after the request the button shows 59s, so the countdown starts from 60.
		assertEquals("59s", text(forget, R.id.ver_button));

		type(forget, R.id.ver_editText, code);
		type(forget, R.id.pwd_editText, "654321");
		type(forget, R.id.again_pwd_editText, "654321");
		click(forget, R.id.confirm_button);
		waitForToast("密码已重置");
		assertTrue(forget.isFinishing());

		// The same sign-in screen is reused after the reset screen finishes.
		type(login, R.id.user_editText, phone);
		type(login, R.id.pwd_editText, "654321");
		click(login, R.id.login_button);
		waitForToast("登陆成功");
		assertEquals(account("phone", phone).getString("token"), pref().getStringValue("token"));
		assertMainScreenNext(login);
	}

	@Test
	public void closesTheLoadingDialogWhenNoAnswerComesIn5s() throws Exception {
		ForgetActivity forget = forget(login());
		type(forget, R.id.phone_editText, newPhone());
		ServerSocket silent = silentCloud();
		try {
			click(forget, R.id.ver_button);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The dialog must close after 5 s of looper time even with no answer.
			advance(5000);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Runs whatever the assertions do.
			answerAgain(silent, forget.getString(R.string.cu_get_ver_failure));
		}
	}

	@Test
	public void givesTheCodeButtonBackWhenTheReplyIsNotJson() throws Exception {
		ForgetActivity forget = forget(login());
		type(forget, R.id.phone_editText, newPhone());
		http("http://api.example/stubs/outage", "path=/account/sendsmsvercode");
		click(forget, R.id.ver_button);
		waitForToast(forget.getString(R.string.cu_get_ver_failure));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The button takes taps again after the failure.
		assertTrue(forget.findViewById(R.id.ver_button).hasOnClickListeners());
	}
}
