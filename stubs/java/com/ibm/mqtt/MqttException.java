package com.ibm.mqtt;

/** Stand-in for IBM's old MQTT client (wmqtt): any failure of the client. */
public class MqttException extends Exception {
	public MqttException(String message) {
		super(message);
	}

	public MqttException(Throwable cause) {
		super(cause);
	}
}
