package yhq.jad.easysdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Stand-in for the Wi-Fi module's smart-config SDK (EasySdk), a device's SDK that is not rebuilt
 * here. Start() sends the password as UDP datagrams to 127.0.0.1:7681 (the device stand-in; the
 * system property easysdk.port names another port) every 500 ms on a background thread, until
 * Stop() or a reply. A reply is a module's MAC: chek_data() gives it (null until one comes) and
 * chek_ip() the address it came from.
 */
public class EasySdk {
	private volatile boolean running;
	private volatile byte[] data;
	private volatile String ip;
	private DatagramSocket socket;

	public synchronized void Start(final byte[] psk, int len) {
		Stop();
		data = null;
		ip = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(500);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		running = true;
		final DatagramSocket s = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[64];
				try {
					InetAddress to = InetAddress.getByName("127.0.0.1");
					int port = Integer.parseInt(System.getProperty("easysdk.port", "7681"));
					while (running) {
						s.send(new DatagramPacket(psk, psk.length, to, port));
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
						try {
							s.receive(reply);
						} catch (java.net.SocketTimeoutException e) {
							continue;
						}
						ip = reply.getAddress().getHostAddress();
						data = Arrays.copyOf(reply.getData(), reply.getLength());
						break;
					}
				} catch (IOException e) {
					// Stop() closed the socket.
				} finally {
					s.close();
				}
			}
		}).start();
	}

	public synchronized void Stop() {
		running = false;
		if (socket != null)
			socket.close();
		socket = null;
	}

	public byte[] chek_data() {
		return data;
	}

	public String chek_ip() {
		return ip;
	}
}
