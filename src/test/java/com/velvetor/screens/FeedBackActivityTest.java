/*
 * Opens the feedback screen from settings and checks that a too-short phone number is refused with
 * a toast. It then sends valid feedback and checks that the fields are cleared and that the
 * feedback stub has stored the text.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velvetor.FeedBackActivity;
import com.velvetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest extends ScreensTestBase {

	@Test
	public void sendsTheFeedbackOnceTheFieldsAreRight() throws Exception {
		FeedBackActivity activity = openFromSettings(R.id.feedback_view, FeedBackActivity.class);
		EditText phone = (EditText) activity.findViewById(R.id.phone_editText);
		EditText feedback = (EditText) activity.findViewById(R.id.feedback_editText);
		// The nanoTime suffix makes the text unique, so the final lookup cannot match feedback
		// stored by an earlier run.
		String words = "夜间模式太亮 " + System.nanoTime();
		((EditText) activity.findViewById(R.id.name_editText)).setText("王");
		((EditText) activity.findViewById(R.id.city_editText)).setText("深圳");
		feedback.setText(words);
		// Seven digits fail the phone check, so this click stops at the toast.
		phone.setText("1380000");
		click(activity, R.id.send_textView);
		assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());

		phone.setText("13800000000");
		click(activity, R.id.send_textView);
		waitForToast("提交成功");
		assertEquals("", feedback.getText().toString());
		assertEquals("", phone.getText().toString());
		// The stub's state lists the stored feedback, and the sent words must appear in it as a
		// reply field.
		assertTrue(http("http://test.feedback.example/stubs/state", null).getJSONArray("feedback").toString()
				.contains("\"reply\":\"" + words + "\""));
	}
}
