/*
 * Opens InstructionsWebActivity with type "53" in its extras, checks that the WebView loaded the
 * asset page named after that type, checks that pages for types 53 and 73 are among the assets,
 * and checks that the back button finishes the activity.
 */
package com.velvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manual page the dehumidifier screen opens, with the type as it passes it. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsWebActivityTest {
	@Test
	public void showsTheShippedPageOfTheTypeAndGoesBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionsWebActivity.class)
				.putExtra("type", "53");
		InstructionsWebActivity activity = Robolectric.buildActivity(InstructionsWebActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertEquals("file:///android_asset/instructions/53.html", shadowOf(webView).getLastLoadedUrl());
		// open throws when an asset is absent, so opening and closing each page checks that it
		// ships.
		activity.getAssets().open("instructions/53.html").close();
		activity.getAssets().open("instructions/73.html").close();
		activity.findViewById(R.id.back_imageView).performClick();
		assertTrue(activity.isFinishing());
	}
}
