/*
 * Each call goes to a Paho client that connect() builds anew, first closing any earlier one.
 * Paho's callbacks reach whichever handler registerSimpleHandler last set, read at call time so it
 * may come before or after connect, and any exception that handler throws is only printed.
 */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for IBM's old MQTT client (wmqtt), which no registry serves. It keeps that client's
 * calls (the client id is given at connect, topics and QoS come as arrays) and hands the work on
 * to Eclipse Paho.
 */
public class MqttClient {

	private final String connection;
	private org.eclipse.paho.client.mqttv3.MqttClient client;
	private MqttSimpleCallback handler;

	public MqttClient(String connection) throws MqttException {
		if (connection == null || !connection.startsWith("tcp://"))
			throw new MqttException("unsupported connection: " + connection);
		this.connection = connection;
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		try {
			if (client != null)
				client.close(true);
			if (clientId == null || clientId.isEmpty())
				clientId = org.eclipse.paho.client.mqttv3.MqttClient.generateClientId();
			client = new org.eclipse.paho.client.mqttv3.MqttClient(connection, clientId, new MemoryPersistence());
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
					if (handler != null) {
						try {
							handler.connectionLost();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void messageArrived(String topic, MqttMessage message) {
					if (handler != null) {
						try {
							handler.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
			});
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			client.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void registerSimpleHandler(MqttSimpleCallback handler) {
		this.handler = handler;
	}

	public void subscribe(String[] topics, int[] qos) throws MqttException {
		checkConnected();
		try {
			client.subscribe(topics, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void unsubscribe(String[] topics) throws MqttException {
		checkConnected();
		try {
			client.unsubscribe(topics);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
		checkConnected();
		try {
			client.publish(topic, payload, qos, retained);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	private void checkConnected() throws MqttNotConnectedException {
		if (!isConnected())
			throw new MqttNotConnectedException("not connected to " + connection);
	}
}
