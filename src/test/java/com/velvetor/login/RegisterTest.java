/*
 * Runs the whole phone sign-up from the sign-in screen. It opens the register screen, gets an SMS
 * code from the cloud stub, and checks the resend countdown, the wrong-code check and the password
 * checks. It then hands the register screen's result back to the sign-in screen, whose saved token
 * leads on to the main screen.
 */
package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.RegisterActivity;
import com.velvetor.StandIns;
import com.velvetor.customView.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends LoginTestBase {

	@Test
	public void registersWithTheSmsCodeAndGoesOnToTheMainScreen() throws Exception {
		LoginActivity login = login();
		click(login, R.id.go_register_button);
		// Registration is started for a result. Keeping the IntentForResult lets the test build
		// the register screen from that intent and later deliver its result back with the same
		// intent.
		IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, opened.intent).setup().get();
		CustomViewPager pages = (CustomViewPager) register.findViewById(R.id.register_viewPager);
		// newPhone gives a number not used earlier in this run, so the sign-up starts from no
		// account.
		String phone = newPhone();

		type(register, R.id.phone_editText, phone);
		click(register, R.id.ver_button);
		String code = waitForSmsCode();
		// One second after the code request the button counts down to 59s. Sixty more seconds end
		// the countdown, and the button shows its first label again.
		advance(1000);
		assertEquals("59s", text(register, R.id.ver_button));
		advance(60000);
		assertEquals("获取验证码", text(register, R.id.ver_button));

		// Any six digits other than the real code: 000000, or 000001 when the real code happens to
		// be 000000.
		type(register, R.id.ver_editText, code.equals("000000") ? "000001" : "000000");
		click(register, R.id.register_button);
		waitForToast("验证码错误");
		// A wrong code keeps the pager on page 0, and the right one moves it to the password page
		// 1.
		assertEquals(0, pages.getCurrentItem());
		type(register, R.id.ver_editText, code);
		click(register, R.id.register_button);
		waitForToast("验证成功");
		assertEquals(1, pages.getCurrentItem());
		assertEquals("设置密码", text(register, R.id.title_textView));

		// the password page's checks
		type(register, R.id.pwd_editText, "abc");
		type(register, R.id.again_pwd_editText, "abc");
		click(register, R.id.confirm_button);
		// These checks toast during the click itself, so no waitFor is needed. Three characters
		// fail the length check, while six pass it.
		assertEquals("密码长度不正确！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.pwd_editText, "abc123");
		type(register, R.id.again_pwd_editText, "abc124");
		click(register, R.id.confirm_button);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		type(register, R.id.pwd_editText, "abc123");
		type(register, R.id.again_pwd_editText, "abc123");
		click(register, R.id.confirm_button);
		waitForToast("注册成功");
		// The token saved on the device must be the one the cloud stub holds for the new phone's
		// account.
		assertEquals(account("phone", phone).getString("token"), pref().getStringValue("token"));
		assertEquals(phone, pref().getStringValue("userId"));
		assertEquals(1, shadowOf(register).getResultCode());
		assertFalse(StandIns.sentPlain("/account/signup", phone));

		// back on the sign-in screen, the saved token opens the main screen
		shadowOf(login).receiveResult(opened.intent, shadowOf(register).getResultCode(), null);
		assertMainScreenNext(login);
	}
}
