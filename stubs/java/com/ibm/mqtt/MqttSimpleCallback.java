package com.ibm.mqtt;

/**
 * Stand-in for IBM's old MQTT client (wmqtt), which no registry serves: the callback that
 * {@link MqttClient#registerSimpleHandler} hands incoming messages to.
 */
public interface MqttSimpleCallback {
	void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;

	void connectionLost() throws Exception;
}
