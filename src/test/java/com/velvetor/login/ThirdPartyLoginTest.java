package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import com.velvetor.LoginActivity;
import com.velvetor.R;
import com.velvetor.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest extends LoginTestBase {

	/** Taps a sign-in platform's button on a new sign-in screen; checks the token of the uid's account. */
	private static void signIn(int button, String uid) throws Exception {
		pref().commitStringValue("token", "");
		pref().commitStringValue("userThirdId", "");
		final LoginActivity login = login();
		click(login, button);
		waitFor(new Condition() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		assertEquals(account("username", uid).getString("token"), pref().getStringValue("token"));
		assertEquals(uid, pref().getStringValue("userThirdId"));
		assertMainScreenNext(login);
		assertFalse(StandIns.sentPlain("/tokenapi/token", uid) || StandIns.sentPlain("/account/signup", uid));
	}

	@Test
	public void signsUpEachPlatformsNewUidThenSignsItInAgain() throws Exception {
		// a device the sign-in stand-in has not seen, so its uids are new to the cloud
		String device = "t" + System.currentTimeMillis();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		signIn(R.id.weichat_imageView, "weixin_" + device);
		signIn(R.id.qq_imageView, "qq_" + device);
		signIn(R.id.sina_imageView, "sina_" + device);
		// the uid has an account now: the token request alone signs it in
		signIn(R.id.weichat_imageView, "weixin_" + device);
	}
}
