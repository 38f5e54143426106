package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;

import com.velvetor.R;

import org.junit.Test;

/** The fresh-air purifier screen (type 56) against the device stand-in D0B1A0000056. */
public class ControlVIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000056";

	private void shows(final int id, final int drawable) throws Exception {
		waitFor("drawable " + drawable + " on " + id, new Condition() {
			public boolean holds() {
				return image(id) == drawable;
			}
		});
	}

	/**
	 * Opening shows the device off from its status reply; power sends 1D 02 and follows the reply;
	 * defrost sends 1D 0E and its reply lights the defrost key.
	 */
	@Test
	public void openPowerOnAndDefrost() throws Exception {
		listen(SN);
		publish(SN, "1d03");
		signIn();
		open(SN, ControlVIFragment.class);
		assertEquals("新风净化一体机", text(R.id.title_textView));
		expect(SN, "1d01");
		shows(R.id.power_imageView, R.drawable.on_off_2);
		publish(SN, "1d42"); // another phone learns its remote: no dialog here to close
		run(2000);

		click(R.id.power_imageView);
		expect(SN, "1d02");
		shows(R.id.power_imageView, R.drawable.on_off_1);

		click(R.id.sleep_imageView);
		expect(SN, "1d0e");
		shows(R.id.sleep_imageView, R.drawable.chushaungmoshi_111);

		// Another phone's clean (1D 42): its reply comes with no countdown open here.
		publish(SN, "1d42");
		publish(SN, "1d03");
		shows(R.id.power_imageView, R.drawable.on_off_2);
	}
}
