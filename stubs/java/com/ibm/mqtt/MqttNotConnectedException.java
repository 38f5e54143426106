package com.ibm.mqtt;

/** Stand-in for IBM's old MQTT client (wmqtt): an operation that needs a connection had none. */
public class MqttNotConnectedException extends MqttException {
	public MqttNotConnectedException(String message) {
		super(message);
	}
}
