/*
 * Shows that the notices screen reads AppControlVariables.msgTip, a static list. When the list is
 * empty, the screen shows its no-message text. With two notices, it hides that text and lists both
 * in the order they were added.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.InfoTipActivity;
import com.velvetor.R;
import com.velvetor.util.AppControlVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTipActivityTest extends ScreensTestBase {

	@Test
	public void listsTheNoticesOrSaysThereAreNone() {
		// The list is static and outlives the test, so it is cleared at the start and again at the
		// end.
		AppControlVariables.msgTip.clear();
		InfoTipActivity empty = openFromSettings(R.id.message_view, InfoTipActivity.class);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_message_textView).getVisibility());

		AppControlVariables.msgTip.add("滤网需要更换");
		AppControlVariables.msgTip.add("设备离线");
		InfoTipActivity activity = openFromSettings(R.id.message_view, InfoTipActivity.class);
		assertEquals("消息提醒", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.no_message_textView).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.msg_listView);
		// Both notices are laid out as rows. Index 1 holds the second notice added, so the order
		// is kept.
		assertEquals(2, list.getChildCount());
		assertEquals("设备离线", ((TextView) list.getChildAt(1)).getText().toString());
		AppControlVariables.msgTip.clear();
	}
}
