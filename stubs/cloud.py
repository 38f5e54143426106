#!/usr/bin/python3
"""Stand-in for the app's cloud service (every *.example host: accounts, SMS codes, devices,
gateways, filters, sensors, feedback, timer tasks, welcome pictures) and for the three public
weather services (weather.123.duba.net, weatherapi.market.xiaomi.com, apis.baidu.com/heweather).

One server for all host names: the path decides. HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443.
State lives in memory, seeded from stubs/devices.json; every reply is built from it and from the
request. The SMS gateway "sends" a code by writing it to stdout and by naming it in the reply's msg
(which the app shows as a toast). GET /stubs/state shows the whole state, for tests, with the
requests that carried a password or token over plain HTTP ("plain"); POST /stubs/outage path=P makes the
next request to P get a web page in place of its reply ("outages" lists those still waiting).

    stubs/cloud.py CERT.pem KEY.pem
"""
import base64, json, math, os, random, re, ssl, struct, sys, threading, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'devices.json'), encoding='utf-8'))
accounts = [dict(a, devices=list(a['devices'])) for a in DATA['accounts']]
devices = {d['sn']: dict(d, type=11 if d.get('setup') else d['type'], city=d.get('city'), runtime=d.get('runtime', 0),
                         nodes=[dict(n) for n in d.get('nodes', [])]) for d in DATA['devices']}
sms = {}        # phone -> {'code', 'checked'}
tasks = {}      # job -> task
feedback = []
plain = []      # requests that carried a password or token over plain HTTP: {'path', 'params'}
outages = set() # paths whose next request gets a web page in place of JSON (POST /stubs/outage path=..., by tests)
lock = threading.Lock()
routes = {}


def route(*paths):
	def add(f):
		for p in paths:
			routes[p] = f
		return f
	return add


def ok(msg=''):
	return {'success': True, 'msg': msg}


def fail(msg):
	return {'success': False, 'msg': msg}


def now(fmt='%Y-%m-%d %H:%M:%S', t=None):
	return time.strftime(fmt, time.localtime(t))


# ---- accounts ----

def account(p):
	"""The account a sign-in names, by phone or by third-party uid (username)."""
	key, value = ('username', p['username']) if 'username' in p else ('phone', p.get('phone'))
	return next((a for a in accounts if value and a.get(key) == value), None)


def by_token(token):
	return next((a for a in accounts if token and a['token'] == token), None)


def code_ok(phone, code):
	s = sms.get(phone)
	return s is not None and s['code'] == code


@route('/tokenapi/token')
def token(p, rest):
	a = account(p)
	if a and a['password'] == p.get('password'):
		return ok({'token': a['token']})
	return fail('用户名或密码错误')


@route('/account/signup')
def signup(p, rest):
	if not p.get('password') or p.get('password') != p.get('repassword'):
		return fail('两次输入密码不一致')
	if account(p):
		return fail('该账号已注册')
	a = {'password': p['password'], 'token': uuid.uuid4().hex, 'devices': []}
	if 'username' in p:
		a['username'] = p['username']
	else:
		phone = p.get('phone', '')
		if not sms.get(phone, {}).get('checked'):
			return fail('请先验证手机号')
		del sms[phone]
		a['phone'] = phone
	accounts.append(a)
	return ok({'msg': '注册成功', 'token': a['token']})


@route('/account/sendsmsvercode')
def send_sms(p, rest):
	phone = p.get('phone', '')
	if not re.fullmatch(r'1\d{10}', phone):
		return fail('手机号格式不正确')
	code = '%06d' % random.randrange(10 ** 6)
	sms[phone] = {'code': code, 'checked': False}
	print('SMS to %s: %s' % (phone, code))
	return ok('验证码已发送：%s' % code)


@route('/account/checksmsvercode')
def check_sms(p, rest):
	if not code_ok(p.get('phone'), p.get('code')):
		return fail('验证码错误')
	sms[p['phone']]['checked'] = True
	return ok('验证成功')


@route('/account/forgetPWD')
def forget(p, rest):
	a = account({'phone': p.get('phone')})
	if not a:
		return fail('该手机号未注册')
	if not code_ok(a['phone'], p.get('code')):
		return fail('验证码错误')
	if not p.get('newPWD'):
		return fail('密码不能为空')
	del sms[a['phone']]
	a['password'] = p['newPWD']
	return ok('密码已重置')


@route('/account/changePWD')
def change_pwd(p, rest):
	a = by_token(p.get('token'))
	if not a:
		return fail('请重新登录')
	if a['password'] != p.get('oldPWD'):
		return fail('原密码错误')
	if not p.get('newPWD') or p.get('newPWD') != p.get('reNewPWD'):
		return fail('两次输入密码不一致')
	a['password'] = p['newPWD']
	return ok('密码修改成功')


@route('/account/bindphone')
def bind_phone(p, rest):
	a, phone = by_token(p.get('token')), p.get('phone')
	if not a:
		return fail('请重新登录')
	if not code_ok(phone, p.get('code')):
		return fail('验证码错误')
	if account({'phone': phone}) not in (None, a):
		return fail('该手机号已被绑定')
	del sms[phone]
	a['phone'] = phone
	return ok('手机号绑定成功')


# ---- welcome view ----

@route('/jobs/getWelcomeView')
def welcome(p, rest, host=''):
	views = DATA['welcome']['views']
	urls = {'view%d' % i: 'http://%s/jobs/welcome/%d.png' % (host, i) if i <= len(views) else '' for i in (1, 2, 3)}
	return ok({'version': DATA['welcome']['version'], 'views': urls})


@route('/jobs/welcome')
def welcome_png(p, rest):
	"""A 320x480 picture in the colour of the view the name numbers."""
	views = DATA['welcome']['views']
	i = int(rest.split('.')[0]) - 1
	if not 0 <= i < len(views):
		return 404, 'text/plain', b'no such picture'
	w, h, rgb = 320, 480, bytes.fromhex(views[i])
	chunk = lambda tag, data: struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
	raw = (b'\0' + rgb * w) * h
	png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
		+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
	return 200, 'image/png', png


# ---- devices and gateways ----

def device(sn):
	"""A device by serial; the app also asks with the first character replaced ("D" + sn[1:])."""
	sn = (sn or '').upper()
	return devices.get(sn) or next((d for k, d in devices.items() if len(sn) > 1 and k[1:] == sn[1:]), None)


def node(mac):
	"""(gateway, node) for a Zigbee node's MAC, or (None, None)."""
	for d in devices.values():
		for n in d['nodes']:
			if n['mac'] == (mac or '').upper():
				return d, n
	return None, None


@route('/sensor/bindDevice')
def bind_device(p, rest, method='GET'):
	a = by_token(p.get('token'))
	if not a:
		return fail('token无效')
	if method == 'GET':
		return ok({'Devices': [{'sn': d['sn'], 'type': str(d['type']), 'name': d['name'], 'ip': d['city']}
							   for d in map(device, a['devices'])]})
	d = device(p.get('sn'))
	if not d:
		return fail('设备不存在')
	if d['sn'] not in a['devices']:
		a['devices'].append(d['sn'])
	return ok('绑定成功')


@route('/sensor/unBindDevice')
def unbind_device(p, rest):
	a = by_token(p.get('token'))
	if not a or p.get('sn') not in a['devices']:
		return fail('设备未绑定')
	a['devices'].remove(p['sn'])
	return ok('解绑成功')


@route('/sensor/getDevBysn')
def dev_by_sn(p, rest):
	"""Read as top-level Successful/sn/type/name/ip/DevRunTime, or as Successful + msg.sn/msg.DevRunTime.
	A Zigbee node (asked by MAC) answers with its gateway's serial, as the app's rows hold it."""
	d = device(rest)
	gateway, n = node(rest)
	if d:
		info = {'sn': d['sn'], 'type': str(d['type']), 'name': d['name'], 'ip': d['city'], 'DevRunTime': d['runtime']}
	elif n:
		info = {'sn': gateway['sn'], 'mac': n['mac'], 'type': str(n['type']), 'name': n['name'], 'ip': gateway['city'],
				'DevRunTime': n['runtime']}
	else:
		return {'Successful': False, 'msg': '设备不存在'}
	return dict(info, Successful=True, msg=info)


@route('/sensor/addNewDev')
def add_new_dev(p, rest):
	sn = p.get('sn', '').upper()
	if not re.fullmatch('[0-9A-Z]{8,16}', sn):
		return {'success': False, 'msg': {'msg': '设备ID无效'}}
	d = devices.setdefault(sn, {'sn': sn, 'type': int(p.get('type') or 11), 'name': p.get('name') or '智能设备',
								'city': p.get('ip') or None, 'runtime': 0, 'nodes': []})
	return dict(ok('注册成功'), sn=d['sn'], type=str(d['type']))


@route('/sensor/changeDevInfo')
def change_dev_info(p, rest):
	d = device(p.get('sn'))
	if not d:
		return fail('设备不存在')
	for key, field, cast in (('name', 'name', str), ('type', 'type', int), ('ip', 'city', str)):
		if key in p:
			d[field] = cast(p[key])
	return ok('修改成功')


@route('/cloud/getGateWay', '/velvetor/getGateWay')
def gateway(p, rest):
	d = device(rest)
	if not d:
		return fail('网关不存在')
	return ok({'gateway': {'sn': d['sn'], 'name': d['name'], 'ip': d['city'], 'type': str(d['type'])},
			   'zbDevices': [{'shortAddr': n['short'], 'name': n['name'], 'type': n['type'] + 37, 'mac': n['mac'],
							  'id': n['id']} for n in d['nodes']]})


@route('/app/delete_room_zbdevice')
def delete_node(p, rest):
	gw, n = node(p.get('mac'))
	if not n:
		return fail('设备不存在')
	gw['nodes'].remove(n)
	return ok('删除成功')


@route('/app/alter_zbdevice_name')
def rename_node(p, rest):
	gw, n = node(p.get('mac'))
	if not n or not p.get('name'):
		return fail('设备不存在')
	n['name'] = p['name']
	return ok('修改成功')


# ---- filters, sensors, feedback ----

@route('/velvetor/get_city_info')
def filter_life(p, rest):
	"""city is "<city>:<model name>"; the life is the model's."""
	city, _, model = p.get('city', '').rpartition(':')
	life = DATA['filterLife'].get(model)
	if life is None:
		return fail('未知型号')
	return ok({'city': city, 'life': life})


@route('/velvetor/cleanHEPATime')
def clean_hepa(p, rest):
	d = device(rest) or node(rest)[1]
	if not d:
		return fail('设备不存在')
	for x in [d] + d.get('nodes', []):
		x['runtime'] = 0
	return ok('滤网已重置')


def readings(sn):
	d = device(sn) or node(sn)[1]
	return d and d.get('readings')


@route('/sensor/getdatabysn')
def sensor_data(p, rest):
	r = readings(rest)
	if not r:
		return {'Successful': False, 'msg': '没有该传感器'}
	return dict({k: str(v) for k, v in r.items()}, Successful=True, updataTime=now())


@route('/velvetor/getBWSensorHistory')
def sensor_history(p, rest):
	"""The last 24 hours (mode=1) or days (mode=2), drifting around the sensor's readings."""
	r = readings(rest)
	if not r:
		return fail('没有该传感器')
	step, fmt = (86400, '%Y-%m-%d') if p.get('mode') == '2' else (3600, '%Y-%m-%d %H:00')
	t0 = time.time()
	datas = []
	for i in range(24):
		f = 1 + 0.25 * math.sin(i / 3.0)
		datas.append({'CO2': int(r['CO2'] * f), 'CO': int(r['CO'] * f), 'T': int(r['TEMP'] * f), 'H': int(r['HUMI'] * f),
					  'TVOC': int(r['TVOC'] * f), 'PM10': int(r['PM10'] * f), 'PM25': int(r['PM25'] * f),
					  'postTime': now(fmt, t0 - (23 - i) * step)})
	return ok({'sn': rest, 'Datas': datas})


@route('/velvetor/get_user_faceback')
def user_feedback(p, rest):
	if not p.get('reply'):
		return fail('反馈内容不能为空')
	feedback.append(dict(p, time=now()))
	return ok('提交成功')


# ---- timer tasks (stored and listed; running them is the real server's job) ----

TASK_FIELDS = {'date': ('name', 'device_sn', 'job', 'status', 'run_date'),
			   'cron': ('name', 'device_sn', 'job', 'status', 'day_of_week', 'hour', 'minute')}


def add_task(p, kind, **when):
	base64.b64decode(p['taskMsg'], validate=True)
	job = uuid.uuid4().hex
	tasks[job] = dict(when, job=job, type=kind, name=p['taskName'], device_sn=p['sn'], topic=p['taskTopic'],
					  msg=p['taskMsg'], status=0)
	return {'Successful': True, 'msg': job}


@route('/task/addOnceTask')
def add_once(p, rest):
	run = time.strptime(p['run_date'], '%Y-%m-%d %H:%M:%S')
	return add_task(p, 'date', run_date=time.strftime('%Y-%m-%d %H:%M:%S', run))


@route('/task/addCronTask')
def add_cron(p, rest):
	hour, minute = int(p['hour']), int(p['minute'])
	if not (0 <= hour < 24 and 0 <= minute < 60 and re.fullmatch(r'[0-6](,[0-6])*', p['day_of_week'])):
		return {'Successful': False, 'msg': '参数错误'}
	return add_task(p, 'cron', day_of_week=p['day_of_week'], hour=p['hour'], minute=p['minute'],
					second=p.get('second', '0'))


@route('/task/getTasks')
def get_tasks(p, rest):
	mine = [t for t in tasks.values() if p.get('sn') in ('', None, t['device_sn'])]  # no serial: every task
	pick = lambda kind: [{k: t[k] for k in TASK_FIELDS[kind]} for t in mine if t['type'] == kind]
	return ok({'OnceTask': pick('date'), 'crontasks': pick('cron')})


@route('/task/pauseJob', '/task/resumeJob', '/task/removeJob/task/removeJob')
def change_task(p, rest, path=''):
	t = tasks.get(p.get('job'))
	if not t:
		return {'Successful': False, 'msg': '任务不存在'}
	if path.endswith('removeJob'):
		del tasks[t['job']]
	else:
		t['status'] = 2 if path == '/task/pauseJob' else 0
	return {'Successful': True, 'msg': t['job']}


# ---- weather services ----

def city(code=None, name=None):
	return next(((n, c) for n, c in DATA['weather'].items() if c['code'] == code or n == name), (None, {}))


@route('/static/weather_info')
def duba(p, rest):
	name, c = city(code=rest.rsplit('.', 1)[0])
	if 'temp' not in c:
		return 404, 'text/html', b'<h1>404 Not Found</h1>'
	info = {'city': name, 'cityid': c['code'], 'temp': c['temp']}
	return 200, 'text/html; charset=utf-8', ('weather_callback(%s);' % json.dumps({'weatherinfo': info}, ensure_ascii=False)).encode()


@route('/wtr-v2/weather')
def xiaomi(p, rest):
	name, c = city(code=p.get('cityId'))
	return {'aqi': {'pm25': c.get('pm25', '--')}, 'realtime': {'temp': c.get('temp', '')}}


@route('/heweather/weather/free')
def heweather(p, rest, headers=None):
	if not headers.get('apikey'):
		return {'errNum': 300202, 'errMsg': 'Missing apikey'}
	name, c = city(name=p.get('city'))
	if 'hePm25' not in c:
		return {'HeWeather data service 3.0': [{'status': 'unknown city'}]}
	return {'HeWeather data service 3.0': [{'status': 'ok', 'basic': {'city': name, 'id': 'CN' + c['code']},
											'aqi': {'city': {'pm25': c['hePm25']}}}]}


@route('/stubs/outage')
def outage(p, rest):
	outages.add(p['path'])
	return ok()


@route('/stubs/state')
def state(p, rest):
	return {'accounts': accounts, 'devices': devices, 'sms': sms, 'tasks': tasks, 'feedback': feedback, 'plain': plain,
			'outages': sorted(outages)}


class Handler(BaseHTTPRequestHandler):

	def do_GET(self):
		self.handle_request(b'')

	def do_POST(self):
		self.handle_request(self.rfile.read(int(self.headers.get('Content-Length') or 0)))

	def handle_request(self, body):
		url = urlsplit(self.path)
		# The app's URLs may hold raw UTF-8, which arrives here as Latin-1.
		query = url.query.encode('latin-1', 'replace').decode('utf-8', 'replace')
		params = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
		params.update({k: v[0] for k, v in parse_qs(body.decode('utf-8'), keep_blank_values=True).items()})
		path = '/' + '/'.join(s for s in url.path.split('/') if s)
		name = max((r for r in routes if path == r or path.startswith(r + '/')), key=len, default=None)
		extra = {'method': self.command, 'host': self.headers.get('Host', ''), 'headers': self.headers, 'path': path}
		reply = 404, 'text/plain', b'no such path'
		if path in outages:
			outages.discard(path)
			reply = 200, 'text/html; charset=utf-8', '<html><body>服务维护中</body></html>'.encode()
		elif name:
			f = routes[name]
			# Besides the parameters and the rest of the path, a route gets what its signature names.
			kwargs = {k: v for k, v in extra.items() if k in f.__code__.co_varnames[:f.__code__.co_argcount]}
			with lock:
				if not isinstance(self.connection, ssl.SSLSocket) and ('password' in params or 'token' in params):
					plain.append({'path': path, 'params': params})
				try:
					reply = f(params, path[len(name) + 1:], **kwargs)
				except Exception as e:
					reply = dict(fail('参数错误: %r' % e), Successful=False)
		if isinstance(reply, dict):
			reply = 200, 'application/json; charset=utf-8', json.dumps(reply, ensure_ascii=False).encode()
		status, kind, data = reply
		print('%s %s%s %s -> %d %s' % (self.command, extra['host'], path, json.dumps(params, ensure_ascii=False), status,
									   data[:300].decode('utf-8', 'replace') if kind.startswith(('app', 'text')) else kind))
		self.send_response(status)
		self.send_header('Content-Type', kind)
		self.send_header('Content-Length', str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def log_message(self, *args):
		pass


def serve(port, context=None):
	server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
	if context:
		server.socket = context.wrap_socket(server.socket, server_side=True)
	threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(sys.argv[1], sys.argv[2])
	serve(443, context)
	serve(80)
	print('cloud stand-in on 127.0.0.1:80 and :443', flush=True)
	threading.Event().wait()
