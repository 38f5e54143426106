/*
 * Keeps one process-wide MQTT connection in static fields and exposes static calls to subscribe,
 * publish and unsubscribe. Constructing a CloudClient only stores the Android ID as the client id,
 * so it should run before getClientSocket connects. Incoming messages go through
 * SimpleCallbackHandler to the single PublishArrived listener.
 */
package com.velvetor.cloud;

import android.content.Context;
import android.provider.Settings;

import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttSimpleCallback;

public class CloudClient {

	public PublishArrived getArrived() {
		return arrived;
	}

	/**
	 * The listener is static, so all instances share it and the latest call replaces it; with
	 * null, incoming messages are dropped.
	 */
	public void setArrived(PublishArrived arrived) {
		CloudClient.arrived = arrived;
	}

	private static final String CONNECT_STRING = "tcp://broker.example:1883";

	private static String CLIENT_ID = "";

	public static String[] SUB_TOPICS = null;
	/**
	 * Starts with one zero entry so publishes made before any subscribe still use QoS 0.
	 */
	private static int[] QOS_VALUES = new int[1];

	private static final boolean CLEAN_START = true;
	private static final short KEEP_ALIVE = 30;

	public static MqttClient mqttClient = null;

	public CloudClient(Context context) {
		super();

		// Every new instance overwrites the shared id; it only takes effect on the next connect.
		CLIENT_ID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

	}

	/**
	 * Creates the client once and connects if needed. Each call with topics set re-subscribes and
	 * registers a fresh handler. All subscriptions use QoS 0, and publishes read QOS_VALUES[0], so
	 * SUB_TOPICS needs at least one entry. An MqttException is printed and reported as false.
	 */
	public static boolean getClientSocket() {
		try {
			if (mqttClient == null)
				mqttClient = new MqttClient(CONNECT_STRING);

			if (!mqttClient.isConnected())
				mqttClient.connect(CLIENT_ID, CLEAN_START, KEEP_ALIVE);
			if (SUB_TOPICS != null) {
				// A fresh int array is all zeros, so every topic is subscribed at QoS 0.
				QOS_VALUES = new int[SUB_TOPICS.length];
				mqttClient.subscribe(SUB_TOPICS, QOS_VALUES);
				SimpleCallbackHandler simpleCallbackHandler = new SimpleCallbackHandler();
				mqttClient.registerSimpleHandler(simpleCallbackHandler);
			}
		} catch (MqttException e) {
			e.printStackTrace();
			return false;
		}
		// connectionLost only logs, so calling this again is what reconnects, since isConnected is
		// then false.
		return mqttClient.isConnected();
	}

	public static void sendClientSocket(String pubTopic, String sendCode) {
		if (mqttClient != null) {
			try {
				// The payload uses the platform default charset, and messages are never retained.
				mqttClient.publish(pubTopic, sendCode.getBytes(),
						QOS_VALUES[0], false);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	public static void sendByteClientSocket(String pubTopic, byte[] sendCode) {

		try {

			// This path has no null check, so getClientSocket must have created the client or this
			// throws NullPointerException.
			mqttClient.publish(pubTopic, sendCode, QOS_VALUES[0], false);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only unsubscribes; the connection itself stays open.
	 */
	public static void closedClientSocket(String[] unsubTopics) {
		try {
			mqttClient.unsubscribe(unsubTopics);
		} catch (MqttNotConnectedException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public interface PublishArrived {
		public void publishArrived(String topicName, byte[] receivedCode,
				int qos, boolean retained);

	}

	private static PublishArrived arrived;

	private static class SimpleCallbackHandler implements MqttSimpleCallback {

		@Override
		public void publishArrived(String topicName, byte[] receivedCode,
				int qos, boolean retained) throws Exception {
			if (arrived != null)
				arrived.publishArrived(topicName, receivedCode, qos, retained);
		}

		@Override
		public void connectionLost() throws Exception {
			// Only logs; the connection is left as it is.
			System.out.println("Loss of connection");
		}

	}

}
