/*
 * Tests the sign-in screen: its empty-field checks, a wrong password, a successful sign-in, a
 * stored token that skips the form, and a cloud that does not answer. Outcomes are read from
 * toasts, the stored preferences, and the next activity started.
 */
package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.StandIns;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LoginTestBase {

	@Test
	public void signsInAfterTheFieldChecksAndAWrongPassword() throws Exception {
		// The count taken here lets the last assertion look only at requests sent during this
		// test.
		int plain = StandIns.plainCount();
		LoginActivity login = login();
		click(login, R.id.login_button);
		// Each empty field is reported at once by a toast.
		assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_editText, "13800000000");
		click(login, R.id.login_button);
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());

		type(login, R.id.pwd_editText, "654321");
		click(login, R.id.login_button);
		waitForToast("登陆失败");
		// A failed sign-in starts no screen and stores no token.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", pref().getStringValue("token"));

		type(login, R.id.pwd_editText, "123456");
		click(login, R.id.login_button);
		waitForToast("登陆成功");
		assertEquals("T13800000000", pref().getStringValue("token"));
		assertEquals("13800000000", pref().getStringValue("userId"));
		assertMainScreenNext(login);
		assertFalse(StandIns.sentPlain("/tokenapi/token", "13800000000", plain));
	}

	@Test
	public void aStoredTokenSkipsLogin() {
		// The token is stored before the screen starts, so the screen moves straight on to the
		// main screen.
		pref().commitStringValue("token", "T13800000000");
		assertMainScreenNext(login());
	}

	@Test
	public void timesOutWhenTheCloudDoesNotAnswer() throws Exception {
		LoginActivity login = login();
		type(login, R.id.user_editText, "13800000000");
		type(login, R.id.pwd_editText, "123456");
		ServerSocket silent = silentCloud();
		try {
			click(login, R.id.login_button);
			// At 4.9 s the loading dialog is still up; the timeout fires at 5 s.
			advance(4900);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			advance(100);
			assertEquals("登陆超时！", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			answerAgain(silent, login.getString(R.string.cu_get_log_failure));
		}
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
