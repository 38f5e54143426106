/*
 * Tests the dehumidifier control screen over MQTT. Each test listens on topics, signs in and opens
 * the screen for a serial or for a Zigbee node behind GATEWAY. It then checks the frames the
 * screen publishes with expect and the views it updates from published replies. A publish before
 * signIn plays another phone's command, so the screen opens on that state; run advances the clock
 * so timed polls fire. The Zigbee tests open two nodes on one gateway to check that the title,
 * poll and target follow the node shown.
 */
package com.velvetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.velvetor.InstructionsWebActivity;
import com.velvetor.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The dehumidifier's screen (type 53, Zigbee 73). */
public class ControlHumidityFragmentTest extends ControlScreenBase {
	/**
	 * Commands go to the serial's topic; replies come back on the same serial with M in place of
	 * the leading D.
	 */
	private static final String SN = "D0B1A0000053", REPLIES = "M0B1A0000053";

	@Test
	public void opensWithPowerAndHumidityAndTurnsOff() throws Exception {
		listen(SN, REPLIES);
		publish(SN, "1d02"); // another phone turns it on
		expect(REPLIES, "013502");
		signIn();
		open(SN, ControlHumidityFragment.class);
		assertEquals("除湿机", text(R.id.title_textView));
		// Opening publishes a state query on the serial and a request on the replies topic.
		expect(SN, "1d01");
		expect(REPLIES, "35");
		waitFor("on shown", new Condition() {
			public boolean holds() {
				return image(R.id.power_on_off) == R.drawable.power_on;
			}
		});
		run(1000);
		publish(REPLIES, "352a"); // the device reports 42 %
		waitFor("the current humidity", new Condition() {
			public boolean holds() {
				return text(R.id.tv_now_humdity).equals("42");
			}
		});
		click(R.id.power_on_off);
		// The screen showed on, so the tap sends the off frame; the icon change is awaited, not
		// read at once.
		expect(SN, "1d03");
		waitFor("off shown", new Condition() {
			public boolean holds() {
				return image(R.id.power_on_off) == R.drawable.power_off;
			}
		});
		click(R.id.direction_imageView);
		Intent manual = shadowOf(main).getNextStartedActivity();
		assertEquals(InstructionsWebActivity.class.getName(), manual.getComponent().getClassName());
		// The manual screen is chosen by the device type, passed as the string 53.
		assertEquals("53", manual.getStringExtra("type"));
	}

	@Test
	public void targetDialogSendsLevelAndTarget() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlHumidityFragment.class);
		click(R.id.iv_setup_humidity);
		Dialog target = dialog();
		EditText value = (EditText) dialogView(R.id.et_setup);
		value.setText("150");
		// Input above 100 is capped to 100 and the limit is toasted while typing, before any
		// commit.
		assertEquals("100", value.getText().toString());
		assertEquals("湿度不能大于100", ShadowToast.getTextOfLatestToast());
		value.setText("");
		click(R.id.btn_commit);
		// An empty value is refused with a toast, and the dialog stays open.
		assertEquals("请先设置湿度", ShadowToast.getTextOfLatestToast());
		assertTrue(target.isShowing());
		value.setText("45");
		click(R.id.rl_low);
		assertTrue(dialogView(R.id.rl_low).isSelected());
		// Runs past the 20 s poll, so the commit is checked after a poll fired while the dialog
		// was open.
		run(21000); // the 20 s poll comes while the dialog is open
		click(R.id.btn_commit);
		assertFalse(target.isShowing());
		// One commit publishes both the selected level's frame and the target's frame.
		expect(SN, "1d08");
		expect(SN, "1d0f2d");
		// The toast and the shown target wait for the device's answering frame, not for the
		// commit.
		waitFor("the device's 0F frame", new Condition() {
			public boolean holds() {
				return "设置目标湿度为45".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("45", text(R.id.tv_setup_humdity));
	}

	@Test
	public void remoteLearningCountsDownUntilTheDeviceAnswers() throws Exception {
		listen(SN);
		signIn();
		open(SN, ControlHumidityFragment.class);
		click(R.id.remote_imageView);
		Dialog choice = dialog();
		// Choosing learn closes the choice dialog and opens a separate countdown dialog.
		click(R.id.clean_retome);
		assertFalse(choice.isShowing());
		final Dialog loading = dialog();
		assertTrue(loading != choice);
		expect(SN, "1d42");
		waitFor("the device's 0x42 reply", new Condition() {
			public boolean holds() {
				return !loading.isShowing();
			}
		});
		// Closed by the reply, while the countdown from 20 still ran.
		assertTrue(Integer.parseInt(dialogText(R.id.loading_textView)) > 0);
		click(R.id.remote_imageView);
		// Clearing the learned remote publishes its frame with no countdown dialog left showing.
		click(R.id.clear_retome);
		expect(SN, "1d43");
		assertFalse(dialog().isShowing());
	}

	/** A second dehumidifier, a Zigbee node, takes over the screen: its title, its poll, its frames. */
	@Test
	public void zigbeeNodeReusesTheScreen() throws Exception {
		listen("D/" + GATEWAY);
		signIn();
		open(SN, ControlHumidityFragment.class);
		// Opening a node by gateway and node address reuses the fragment class after the Wi-Fi
		// unit, so the title must switch.
		open(GATEWAY, "1A03", ControlHumidityFragment.class);
		assertEquals("地下室除湿机", text(R.id.title_textView));
		expect("D/" + GATEWAY, "6801001a0331a101"); // the list's query as the gateway opened
		run(15000);
		expect("D/" + GATEWAY, "6801001a0331a101"); // the screen's poll, 20 s on
		run(1000);
		// The current icon decides which of the two power frames a tap sends, so the expected
		// frame is chosen from it.
		final int before = image(R.id.power_on_off);
		click(R.id.power_on_off);
		expect("D/" + GATEWAY, before == R.drawable.power_on ? "6801001a0331a303" : "6801001a0331a202");
		waitFor("the node's reply", new Condition() {
			public boolean holds() {
				return image(R.id.power_on_off) != before;
			}
		});
	}

	/** The target this node's screen sets stays out of the frames of another node's screen. */
	@Test
	public void zigbeeTargetStaysOffAnotherNodesFrames() throws Exception {
		listen("D/" + GATEWAY);
		signIn();
		open(GATEWAY, "1A03", ControlHumidityFragment.class);
		click(R.id.iv_setup_humidity);
		((EditText) dialogView(R.id.et_setup)).setText("45");
		click(R.id.btn_commit);
		expect("D/" + GATEWAY, "6801001a0331a40f2d");
		// A purifier node on the same gateway must send its speed frame with nothing of the target
		// set on the dehumidifier node.
		open(GATEWAY, "1A01", ControlIFragment.class);
		click(R.id.three_speed_imageView);
		expect("D/" + GATEWAY, "6801001a0131a40600");
	}

	/** Paused, the screen stops its 20 s poll; resumed, it polls again. */
	@Test
	public void pollStopsWhilePaused() throws Exception {
		signIn();
		// The helper is given the screen's poll handler field by its name, myHandler.
		assertPollStopsWhilePaused(open(SN, ControlHumidityFragment.class), "myHandler", 5001);
	}
}
