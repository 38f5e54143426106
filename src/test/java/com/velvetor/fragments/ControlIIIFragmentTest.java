package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;

import com.velvetor.R;

import org.junit.Test;

/** The fresh-air unit's screen (type 49): power and the fresh-air ("newfun") modes. */
public class ControlIIIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000049";

	@Test
	public void opensWithTheDevicesStateAndTurnsFreshAirOn() throws Exception {
		listen(SN, "M" + SN.substring(1));
		publish(SN, "1d02"); // another phone turns it on, fresh air off
		expect("M" + SN.substring(1), "013102");
		signIn();
		open(SN, ControlIIIFragment.class);
		assertEquals("新风机", text(R.id.title_textView));
		expect(SN, "1d01");
		waitFor("on shown", new Condition() {
			public boolean holds() {
				return image(R.id.power_imageView) == R.drawable.on_off_1;
			}
		});
		publish(SN, "1d42"); // another phone learns its remote: no dialog here to close
		expect("M" + SN.substring(1), "013142");
		run(1000);
		assertEquals(R.drawable.newfun_1, image(R.id.newfun_imageView));
		click(R.id.newfun_layout);
		expect(SN, "1d0a");
		waitFor("fresh air shown", new Condition() {
			public boolean holds() {
				return image(R.id.newfun_imageView) == R.drawable.newfun_2;
			}
		});
		assertEquals(R.drawable.close_clear_2, image(R.id.close_imageView));
	}
}
