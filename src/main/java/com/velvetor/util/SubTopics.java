/*
 * Builds the topic list to subscribe to and sends command payloads to devices through CloudClient.
 * subTopics maps each device through receiveTopics. The send paths use the same SN rules with a
 * "D" prefix: a type above 0x3a gets "D/"+sn and a 19-byte frame whose bytes 3 and 4 carry the
 * device's short address, and a lower type gets "D" plus sn without its first character and a
 * short payload. Types 0x43 and 0x64 (67 and 100, the two types receiveTopics treats apart) are
 * skipped, and each loop pauses after every device, whether it sent anything or not.
 */
package com.velvetor.util;

import android.os.SystemClock;

import com.velvetor.cloud.CloudClient;

import java.util.ArrayList;

public class SubTopics {
	/**
	 * Cleared to "" at each subTopics call; nothing here writes any other value.
	 */
	public static String zigbee;

	/**
	 * The result always starts with "VelveTor" and is never null here. Topics are joined with '#'
	 * and split again, so an SN containing '#' would become two entries. Empty topics are skipped.
	 */
	public static String[] subTopics(ArrayList<ControlInfo> datas) {
		String topics = "";
		zigbee = "";
		// Devices "A1" (type 5) and "B2" (type 100) build "VelveTor#M1#", and split drops the
		// trailing empty piece, giving ["VelveTor", "M1"].
		topics += "VelveTor" + "#";
		for (int i = 0; i < datas.size(); i++) {
			String receiveSn = receiveTopics(datas.get(i));
			if (!receiveSn.equals("")) {
				topics += receiveSn + "#";
			}
		}
		String[] strs = null;
		if (!topics.equals("")) {
			strs = topics.split("#");
		}
		return strs;
	}

	/**
	 * 获取发送订阅topic
	 */
	public static String receiveTopics(ControlInfo controlInfo) {
		int type = controlInfo.getDevType();
		String sn = controlInfo.getSn();
		String topic = null;
		// A gateway (type 67 in the list) gives "Z/"+sn and type 100 gives no topic. Any other type
		// gives "M" plus sn without its first character, e.g. "A123" becomes "M123".
		if (type == 67) {
			topic = "Z/" + sn;
		} else if (type == 100) {
			topic = "";
		} else {
			// For these types an empty sn makes substring(1, 0) throw.
			topic = "M" + sn.substring(1, sn.length());
		}

		return topic;
	}

	/**
	 * Sends one command per device and sleeps 200 ms after each one on the calling thread, so a
	 * list of 10 devices blocks for about 2 seconds.
	 */
	public static void sendTopics(ArrayList<ControlInfo> list, byte[] data) {
		// Built fresh on each call and patched in place for each device, so bytes 3 and 4 always
		// hold the short address of the device being sent to.
		byte[] ZIGBEE = new byte[] { 0x68, 0x01, 0x00, (byte) 0xAA, (byte) 0xAA,
				0x31, (byte) 0xA1, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x11, 0x16 };

		for (int i = 0; i < list.size(); i++) {
			int devType = list.get(i).getDevType();
			String sn = list.get(i).getSn();

			if (devType != 0x64 && devType != 0x43) {
				// Above 0x3a the device gets the frame on "D/"+sn. At 0x3a or below it gets the
				// caller's data on "D" plus sn without its first character, so "A123" becomes
				// "D123".
				if (devType > 0x3a) {
					String shortSN = list.get(i).getShortSn();
					// hexStringToBytes must return at least two bytes.
					byte[] shortSUBZIGBEE = Utils.hexStringToBytes(shortSN);
					ZIGBEE[3] = shortSUBZIGBEE[0];
					ZIGBEE[4] = shortSUBZIGBEE[1];
					String topics = "D" + "/" + sn;
					CloudClient.sendByteClientSocket(topics, ZIGBEE);
				} else {
					String topics = "D"
							+ sn.substring(1, sn.length());
					CloudClient.sendByteClientSocket(topics, data);

				}
			}
			SystemClock.sleep(200);
		}
	}

	public static void sendChooseTopics(ArrayList<ControlInfo> list, int control) {
	}

	// 全开/全关
	class sendChooseThread extends Thread {
		ArrayList<ControlInfo> list;
		int control;

		public sendChooseThread(ArrayList<ControlInfo> list, int control) {
			this.list = list;
			this.control = control;
		}

		/**
		 * The frames are instance fields patched per device, like sendTopics' ZIGBEE, so one
		 * thread object always sends the current device's short address.
		 */
		byte[] onData = new byte[] { 0x1D, 0x02 };
		byte[] offData = new byte[] { 0x1D, 0x03 };

		byte[] onZIGBEE = new byte[] { 0x68, 0x01, 0x00, (byte) 0xAA, (byte) 0xAA,
				0x31, (byte) 0xA2, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x11, 0x16 };
		byte[] offZIGBEE = new byte[] { 0x68, 0x01, 0x00, (byte) 0xAA, (byte) 0xAA,
				0x31, (byte) 0xA3, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x11, 0x16 };
		byte[] shortSUBZIGBEE = new byte[2];

		public void run() {
			super.run();
			// control 0 sends the off payloads and 1 the on payloads; any other value sends
			// nothing. Both loops pause 500 ms after each device.
			switch (control) {
			case 0:
				for (int i = 0; i < list.size(); i++) {
					int devType = list.get(i).getDevType();
					String sn = list.get(i).getSn();
					if (devType != 0x64 && devType != 0x43) {
						if (devType > 0x3a) {
							String shortSN = list.get(i).getShortSn();
							shortSUBZIGBEE = Utils.hexStringToBytes(shortSN);
							offZIGBEE[3] = shortSUBZIGBEE[0];
							offZIGBEE[4] = shortSUBZIGBEE[1];
							String topics = "D" + "/" + sn;
							CloudClient.sendByteClientSocket(topics, offZIGBEE);
						} else {
							String topics = "D"
									+ sn.substring(1, sn.length());
							CloudClient.sendByteClientSocket(topics, offData);
						}
					}
					// An interrupt is printed and the loop goes on, so interrupting the thread
					// does not end the run early.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			case 1:
				for (int i = 0; i < list.size(); i++) {
					int devType = list.get(i).getDevType();
					String sn = list.get(i).getSn();
					if (devType != 0x64 && devType != 0x43) {
						if (devType > 0x3a) {
							String shortSN = list.get(i).getShortSn();
							shortSUBZIGBEE = Utils.hexStringToBytes(shortSN);
							onZIGBEE[3] = shortSUBZIGBEE[0];
							onZIGBEE[4] = shortSUBZIGBEE[1];
							String topics = "D" + "/" + sn;
							CloudClient.sendByteClientSocket(topics, onZIGBEE);
						} else {
							String topics = "D"
									+ sn.substring(1, sn.length());
							CloudClient.sendByteClientSocket(topics, onData);
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
}
