/*
 * Publishes three bytes on Mtest0001 through CloudClient and expects them back through the
 * listener. The listener is set and SUB_TOPICS assigned before getClientSocket connects. Each
 * arrival reaches the test thread through a blocking queue, since the callback may run on another
 * thread.
 */
package com.velvetor.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the broker of stubs/run on 127.0.0.1:1883. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
	@Test
	public void publishedPayloadComesBackOnTheSubscribedTopic() throws Exception {
		final BlockingQueue<Object[]> arrived = new ArrayBlockingQueue<Object[]>(4);
		CloudClient client = new CloudClient(RuntimeEnvironment.getApplication());
		client.setArrived(new CloudClient.PublishArrived() {
			@Override
			public void publishArrived(String topicName, byte[] receivedCode, int qos, boolean retained) {
				arrived.add(new Object[] { topicName, receivedCode });
			}
		});
		// SUB_TOPICS is static, so this value stays for any later test in the same JVM.
		CloudClient.SUB_TOPICS = new String[] { "VelveTor", "Mtest0001" };
		assertTrue(CloudClient.getClientSocket());

		CloudClient.sendByteClientSocket("Mtest0001", new byte[] { 0x01, 0x32, 0x02 });
		// poll gives null after ten seconds, so a missing arrival fails on message[0] instead of
		// hanging the run.
		Object[] message = arrived.poll(10, TimeUnit.SECONDS);
		assertEquals("Mtest0001", message[0]);
		assertArrayEquals(new byte[] { 0x01, 0x32, 0x02 }, (byte[]) message[1]);
	}
}
