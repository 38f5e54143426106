#!/usr/bin/python3
"""Stand-in for the app's devices on MQTT (broker 127.0.0.1:1883): the Wi-Fi purifiers, fresh-air
units, fans, dehumidifier and air sensor, and the Zigbee gateways with their nodes, as listed in
stubs/devices.json. Each keeps its state (mode, run time, level, humidity, readings) and answers
the frames the app sends:
  Wi-Fi   commands 1D <code> [arg] on D<sn[1:]>; replies on M<sn[1:]>: status 01 <type> <mode> <run
          time hi> <lo> 00 (the level unit puts its level at byte 3), the dehumidifier also 35 <now>
          and 0F <target>, the air sensor 41 <readings> (also on S/<sn[2:]>). 81 02 <sensor sn[2:]>
          links an air sensor to the device (no reply).
  Zigbee  68 .. <short> 31 <A1 query|A2 on|A3 off|A4 code> <code> <arg> .. 11 16 on D/<gateway>;
          replies 68 01 00 <short> 31 D1 <code> <mode> <run time hi> <lo> 00*6 11 16 on Z/<gateway>.
A device waiting for setup stands in for the Wi-Fi smart-config too: a UDP datagram (the Wi-Fi
password) on 127.0.0.1:7681 gets its 6-byte MAC back, and it then announces its serial as text on
M<sn[1:]> once a second for 60 s, until 1D 01 asks its status.

    stubs/devices.py                 run the devices
    stubs/devices.py notice TEXT     publish a notice (GB2312) on topic VelveTor
    stubs/devices.py error SN CODE   device SN (or node MAC) reports error frame 43 <CODE>
"""
import json, os, socket, sys, threading, time
import paho.mqtt.client as mqtt

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'devices.json'), encoding='utf-8'))
LEVEL_UNIT, DEHUMIDIFIER, SENSOR = 0x33, 0x35, 0x39


class Device:
	"""A Wi-Fi device or a Zigbee node; code is the type byte (the app's devType)."""

	def __init__(self, d):
		self.sn, self.code, self.mode, self.runtime = d.get('sn') or d['mac'], d['type'] + 37, d.get('mode', 3), d.get('runtime', 0)
		self.on_since = time.time() if self.mode != 3 else None
		self.level, self.target, self.humidity = d.get('level', 20), d.get('target', 50), d.get('humidity', 60)
		self.readings, self.short, self.setup = d.get('readings'), d.get('short'), d.get('setup')
		self.joined, self.announcing = not self.setup, False

	def hours(self):
		return int(self.runtime + (time.time() - self.on_since) / 3600 if self.on_since else self.runtime)

	def set_mode(self, mode):
		if mode == 3 and self.on_since:
			self.runtime, self.on_since = self.hours(), None
		elif mode != 3 and not self.on_since:
			self.on_since = time.time()
		self.mode = mode

	def apply(self, code, args):
		"""Runs command code with its argument bytes; False for a code the device doesn't know."""
		arg = args[0] if args else None
		if code in (0x02, 0x03, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0B, 0x0D, 0x0E):
			self.set_mode(code)
		elif code == 0x0A:   # fresh air; the level unit's new-function switch carries on/off
			self.set_mode(0x0A if self.code != LEVEL_UNIT or arg else 0x0C)
		elif code == 0x0C:   # level: the dial's step / 4 + 30, written in decimal and sent as hex
			digits = '%x' % (arg or 0)
			if digits.isdigit() and int(digits) >= 30:
				self.level = (int(digits) - 30) * 4
				self.set_mode(0x0C)
		elif code == 0x04:   # smart mode, or (with arguments) the order of the sensor priorities
			if args:
				self.priority = args[::2]
			else:
				self.set_mode(0x04)
		elif code == 0x0F and args:
			self.target = arg
		elif code == 0x01 and self.code == DEHUMIDIFIER and self.mode != 3 and self.humidity > self.target:
			self.humidity -= 1
		elif code not in (0x01, 0x42, 0x43):
			return False
		return True

	def status(self, mode=None):
		rt = self.hours()
		tail = [round(self.level / 10.0), 0] if self.code == LEVEL_UNIT else [rt >> 8 & 255, rt & 255]
		return bytes([0x01, self.code, self.mode if mode is None else mode] + tail + [0])

	def sensor_frame(self):
		r = self.readings
		frame = [0x41]
		for key in ('PM10', 'PM25', 'CO2', 'CO', 'JQ', 'TEMP'):
			frame += [r[key] >> 8 & 255, r[key] & 255]
		return bytes(frame + [r['HUMI'] & 255])

	def zigbee(self, code):
		rt = self.hours()
		mode = 0x42 if code == 0x42 else self.mode
		return bytes([0x68, 0x01, 0x00] + list(bytes.fromhex(self.short)) + [0x31, 0xD1, code, mode, rt >> 8 & 255, rt & 255]
					 + [0] * 6 + [0x11, 0x16])


wifi = {}       # command topic -> Device
gateways = {}   # command topic -> (reply topic, {short address: Device})
for d in DATA['devices']:
	if d['type'] == 30:
		gateways['D/' + d['sn']] = ('Z/' + d['sn'], {n['short'].upper(): Device(n) for n in d.get('nodes', [])})
	else:
		wifi['D' + d['sn'][1:]] = Device(d)
client = mqtt.Client('velvetor-devices-%d' % os.getpid())
subscribed = threading.Event()


def send(topic, payload):
	client.publish(topic, payload)
	print('> %s %s' % (topic, payload.hex(' ') if isinstance(payload, bytes) else payload), flush=True)


def on_wifi(dev, p):
	reply = 'M' + dev.sn[1:]
	if dev.joined and p[:2] == bytes([0x81, 0x02]):
		dev.sensor = p[2:].decode('ascii', 'replace')
		print('%s linked to sensor ..%s' % (dev.sn, dev.sensor), flush=True)
		return
	if not dev.joined or len(p) < 2 or p[0] != 0x1D:
		return
	code = p[1]
	if code == 0x01:
		dev.announcing = False
	if dev.code == SENSOR:
		if code == 0x01:
			send(reply, dev.sensor_frame())
			send('S/' + dev.sn[2:], dev.sensor_frame())
		return
	if not dev.apply(code, p[2:]):
		return
	if dev.code == DEHUMIDIFIER and code in (0x01, 0x0F):
		send(reply, bytes([0x35, dev.humidity]) if code == 0x01 else bytes([0x0F, dev.target]))
	send(reply, dev.status(0x42 if code == 0x42 else None))


def on_gateway(reply, nodes, p):
	if len(p) != 19 or p[0] != 0x68:
		return
	dev = nodes.get(p[3:5].hex().upper())
	code = {0xA1: 0x01, 0xA2: 0x02, 0xA3: 0x03}.get(p[6], p[7])
	if dev and dev.apply(code, p[8:9]):
		send(reply, dev.zigbee(code))


def on_message(c, userdata, m):
	print('< %s %s' % (m.topic, m.payload.hex(' ')), flush=True)
	if m.topic in wifi:
		on_wifi(wifi[m.topic], m.payload)
	elif m.topic in gateways:
		on_gateway(*gateways[m.topic], m.payload)


def on_connect(c, userdata, flags, rc):
	c.subscribe([(t, 0) for t in list(wifi) + list(gateways)])


def announce(dev):
	for _ in range(60):
		if not dev.announcing:
			break
		send('M' + dev.sn[1:], dev.sn.encode())
		time.sleep(1)
	dev.announcing = False


def smart_config(sock):
	"""The phone's smart-config: every device waiting for setup joins and answers with its MAC."""
	while True:
		psk, sender = sock.recvfrom(1024)
		for dev in wifi.values():
			if dev.setup:
				sock.sendto(bytes.fromhex(dev.sn[-12:]), sender)
				if not dev.announcing:
					print('%s joins Wi-Fi (password %r)' % (dev.sn, psk.decode('utf-8', 'replace')), flush=True)
					dev.joined = dev.announcing = True
					threading.Thread(target=announce, args=(dev,), daemon=True).start()


def publish_once(topic, payload):
	client.connect('127.0.0.1', 1883)
	client.loop_start()
	client.publish(topic, payload).wait_for_publish()
	client.disconnect()
	client.loop_stop()


if __name__ == '__main__':
	if sys.argv[1:2] == ['notice']:
		publish_once('VelveTor', sys.argv[2].encode('gb2312'))
	elif sys.argv[1:2] == ['error']:
		sn, code = sys.argv[2].upper(), int(sys.argv[3], 0)
		gateway = next((d['sn'] for d in DATA['devices'] for n in d.get('nodes', []) if n['mac'] == sn), None)
		publish_once('Z/' + gateway if gateway else 'M' + sn[1:], bytes([0x43, code]))
	else:
		client.on_connect, client.on_message = on_connect, on_message
		client.on_subscribe = lambda *args: subscribed.set()
		client.reconnect_delay_set(1, 2)   # a broker of another checkout may stop and come back
		client.connect('127.0.0.1', 1883)
		client.loop_start()
		subscribed.wait(10)
		# Bound only once subscribed, so a taken port tells stubs/run the devices are ready.
		udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
		udp.bind(('127.0.0.1', 7681))
		print('devices stand-in on MQTT 127.0.0.1:1883, smart-config on UDP 127.0.0.1:7681', flush=True)
		smart_config(udp)
