package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.velvetor.R;
import com.velvetor.customView.CircleView;
import com.velvetor.dbprovider.DBMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level unit's screen (type 51): its dial, new-function and power, against the device
 * stand-in D0B1A0000051 and the Zigbee node 1A04 of gateway ZB000001.
 */
public class ControlVIIFragmentTest extends ControlScreenBase {
	private static final String SN = "D0B1A0000051";

	private void shows(final int id, final int drawable) throws Exception {
		waitFor("drawable " + drawable + " on " + id, new Condition() {
			public boolean holds() {
				return image(id) == drawable;
			}
		});
	}

	private void level(final int value) throws Exception {
		waitFor("level " + value, new Condition() {
			public boolean holds() {
				return ((CircleView) view(R.id.my_CircleView)).getValue() == value;
			}
		});
	}

	/** A touch on the dial's top step (lower right, 31 degrees below the centre), then release. */
	private void dialToTop() {
		View dial = view(R.id.my_CircleView);
		assertTrue(dial.getWidth() > 0);
		float r = Math.min(dial.getWidth(), dial.getHeight()) / 4f;
		float x = dial.getWidth() / 2 + r * (float) Math.cos(Math.toRadians(31));
		float y = dial.getHeight() / 2 + r * (float) Math.sin(Math.toRadians(31));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The new-function button takes taps again once its flash (1.6 s) is over. */
	private void clickNewFunction() throws Exception {
		waitFor("the new-function button", new Condition() {
			public boolean holds() {
				return view(R.id.two_newfun_imageView).hasOnClickListeners();
			}
		});
		click(R.id.two_newfun_imageView);
	}

	/**
	 * Opening shows the level from the status reply; power goes off and on again as the replies
	 * say; the dial sends its top step (1D 0C 40) and new-function then sends 1D 0A 01.
	 */
	@Test
	public void levelPowerAndNewFunction() throws Exception {
		listen(SN);
		publish(SN, "1d0c37");
		signIn();
		open(SN, ControlVIIFragment.class);
		assertEquals("循环机", text(R.id.title_textView));
		expect(SN, "1d01");
		level(30);
		publish(SN, "1d42"); // another phone learns its remote: no dialog here to close
		run(2000);

		click(R.id.power_imageView);
		expect(SN, "1d03");
		run(500);
		click(R.id.power_imageView);
		expect(SN, "1d02");
		run(500);

		dialToTop();
		run(500);
		expect(SN, "1d0c40");
		level(40);

		clickNewFunction();
		expect(SN, "1d0a01");
		shows(R.id.two_newfun_imageView, R.drawable.openopen_2);

		// Another phone's clean (1D 42): its reply comes with no countdown open here.
		publish(SN, "1d42");
		publish(SN, "1d0a00");
		shows(R.id.two_newfun_imageView, R.drawable.openopen_1);
	}

	/**
	 * Which gateway rows are open is static (DevListFragment.addMaps); a new process starts with
	 * none, and a row left open by another test would close on the tap instead of opening.
	 */
	@Before
	@After
	public void noGatewayOpen() {
		DevListFragment.addMaps.clear();
	}

	/** A Zigbee node sends the gateway's 19-byte frame: new-function (A4 0A 01), then the dial (A4 0C 40). */
	@Test
	public void zigbeeNode() throws Exception {
		listen("D/" + GATEWAY);
		signIn();
		open(GATEWAY, "1A04", ControlVIIFragment.class);
		assertEquals("书房循环机", text(R.id.title_textView));
		clickNewFunction();
		assertEquals(38, expect("D/" + GATEWAY, "6801001a0431a40a01").length());
		shows(R.id.two_newfun_imageView, R.drawable.openopen_2);

		dialToTop();
		run(500);
		expect("D/" + GATEWAY, "6801001a0431a40c40");
		shows(R.id.two_newfun_imageView, R.drawable.openopen_1);

		// The air sensor linked to the node is not shown for the Wi-Fi unit, which has none.
		ContentValues bind = new ContentValues();
		bind.put(DBMeta.SN, GATEWAY);
		bind.put(DBMeta.BWDSN, "00124B000949F312");
		main.getContentResolver().insert(DBMeta.BIND_URI, bind);
		open(GATEWAY, "1A04", ControlVIIFragment.class);
		assertEquals("室内 空气检测仪", text(R.id.bwd_textView));
		open(SN, ControlVIIFragment.class);
		assertEquals("循环机", text(R.id.title_textView));
		assertNull(screen.findViewById(R.id.bwd_textView));
	}
}
