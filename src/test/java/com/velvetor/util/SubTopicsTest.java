/*
 * Checks that SubTopics.subTopics maps rows, in order, to topics by device type: 100 gives
 * VelveTor, 50 gives M plus the serial after its first character, 67 gives Z/ plus the whole
 * serial.
 */
package com.velvetor.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;

import org.junit.Test;

public class SubTopicsTest {
	private static ControlInfo row(String sn, int type) {
		ControlInfo info = new ControlInfo();
		info.setSn(sn);
		info.setDevType(type);
		return info;
	}

	@Test
	public void eachRowGetsTheTopicItsDeviceAnswersOn() {
		ArrayList<ControlInfo> list = new ArrayList<ControlInfo>();
		list.add(row("000000000000", 100));
		list.add(row("A0000001", 50));
		list.add(row("G0000009", 67));
		assertArrayEquals(new String[] { "VelveTor", "M0000001", "Z/G0000009" }, SubTopics.subTopics(list));
	}
}
