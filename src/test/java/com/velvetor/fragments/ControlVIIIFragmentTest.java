package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velvetor.R;
import com.velvetor.SystemSetupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The fan screen (type 55, on the VI layout) against the device stand-in D0B1A0000055. */
public class ControlVIIIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000055";

	private void shows(final int id, final int drawable) throws Exception {
		waitFor("drawable " + drawable + " on " + id, new Condition() {
			public boolean holds() {
				return image(id) == drawable;
			}
		});
	}

	/** Opening lights the device's middle speed from its reply; the fourth button sends 1D 05 and follows the reply. */
	@Test
	public void openAndFourthSpeed() throws Exception {
		listen(SN);
		publish(SN, "1d07");
		signIn();
		open(SN, ControlVIIIFragment.class);
		assertEquals("风机", text(R.id.title_textView));
		expect(SN, "1d01");
		shows(R.id.two_speed_imageView, R.drawable.mediumspeed2);
		publish(SN, "1d42"); // another phone learns its remote: no dialog here to close
		run(2000);

		click(R.id.four_speed_imageView);
		expect(SN, "1d05");
		shows(R.id.four_speed_imageView, R.drawable.sleep2);
		assertEquals(R.drawable.mediumspeed1, image(R.id.two_speed_imageView));

		// Another phone's clean (1D 42): its reply comes with no countdown open here.
		publish(SN, "1d42");
		publish(SN, "1d07");
		shows(R.id.two_speed_imageView, R.drawable.mediumspeed2);
	}

	/** The menu button slides the device list in and out; the settings button opens the settings for a result. */
	@Test
	public void menuAndSettings() throws Exception {
		signIn();
		open(SN, ControlVIIIFragment.class);
		click(R.id.menu_imageView);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		click(R.id.menu_imageView);
		assertTrue(!main.getSlidingMenu().isMenuShowing());

		click(R.id.direction_imageView);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SystemSetupActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(1, settings.requestCode);
	}
}
