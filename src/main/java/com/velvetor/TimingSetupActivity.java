/*
 * Lets the user create or edit a scheduled device command. The screen collects a device, a
 * function, a repeat pattern, a time and a name into a Timings object, then registers a task with
 * a remote timer service and records it through the content provider. Each chooser pop-up returns
 * its pick through one SendCodeInterface callback, which is routed by the id of the view last
 * clicked. Saving encodes the chosen function as a Base64 control frame and posts it as a cron
 * task when the week string holds a digit, or as a one-off task for today otherwise. When editing,
 * the old job is removed first, and HTTP replies reach the UI thread as Handler messages 1 (task
 * added), 2 (old job removed) and 5 (save timeout).
 */
package com.velvetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.customView.CustomPopWindow;
import com.velvetor.customView.CustomPowerPw;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.interfaces.SendCodeInterface;
import com.velvetor.util.Timings;
import com.velvetor.util.Utils;
import com.velvetor.wheelpicker.core.AbstractWheelPicker;
import com.velvetor.wheelpicker.widget.curved.WheelTimePicker;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SN and type mirror the selected device and must be kept in step with timing whenever the device
 * changes.
 */
public class TimingSetupActivity extends Activity {
	/**
	 * 调用的控件事件
	 */
	private int touchViewId;
	/**
	 * 设置设备的文字
	 */
	private TextView devTextView;
	/**
	 * 电源开关状态的文字
	 */
	private TextView powerTextView;
	/**
	 * 循环周期的文字
	 */
	private TextView modeTextView;
	/**
	 * 返回键的文字
	 */
	private TextView exitTextView;
	/**
	 * 保存按键的文字
	 */
	private TextView saveTextView;
	/**
	 * 设备序列
	 */
	private int devPosition;
	/**
	 * 定时器序列
	 */
	private int position = -1;
	/**
	 * 输入名字
	 */
	private EditText nameEditText;
	/**
	 * 定时器滚轮时间控件
	 */
	private WheelTimePicker timePicker;
	/**
	 * 当前时间
	 */
	private Calendar mDate;
	/**
	 * 时间hour
	 */
	private int mHour;
	/**
	 * 时间minute
	 */
	private int mMinute;
	/**
	 * 定时器对象
	 */
	public Timings timing;
	/**
	 * 功能选项数组
	 */
	private String[] strings;
	/**
	 * 星期数组
	 */
	private String[] weekstrings;
	/**
	 * 功能选择
	 */
	private int powerId;
	/**
	 * 定时器控制消息
	 */
	private String msg;
	/**
	 * 原有定时器类型
	 */
	private String oldType;
	/**
	 * 一次性定时的执行时间
	 */
	private StringBuffer date;
	/**
	 * 设备类型
	 */
	private int type;
	/**
	 * 加载框
	 */
	private Dialog dialog;
	/**
	 * 控制码
	 */
	private byte[] choose;
	/**
	 * zigbee short协议头
	 */
	private byte[] zigbeeData = { 0x68, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 0, 0, 22 };
	/**
	 * 非zigbee设备控制数据
	 */
	private byte[] data = { 29, 0 };
	/**
	 * 功能名称到控制码的映射
	 */
	HashMap<String, Byte> hashMap = new HashMap<String, Byte>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing_setup_layout);
		// initView must run after setContentView, because it looks up the views of this layout.
		initView();
	}

	/**
	 * 初始化显示周期
	 */
	private void initModeView() {
		// Cleared first so an empty week string leaves the field blank, which makes the timer a
		// one-off at save.
		modeTextView.setText("");
		if (!timing.getWeeks().equals("")) {
			// Seven comma-separated entries mean every day, shown as one label instead of seven
			// names.
			if (timing.getWeeks().split(",").length == 7) {
				modeTextView.setText(getResources().getString(R.string.day));
			} else {
				StringBuffer weekBuffer = new StringBuffer();
				for (int i = 0; i < weekstrings.length; i++) {
					// Index i is matched as a substring of the week string, so weeks "1,3" picks
					// weekstrings[1] and weekstrings[3] and joins them with commas.
					if (timing.getWeeks().contains(String.valueOf(i))) {
						weekBuffer.append(weekstrings[i] + ",");
					}
				}
				// Drops the trailing comma left by the loop, which expects at least one day to
				// have matched.
				weekBuffer.replace(weekBuffer.length() - 1, weekBuffer.length(), "");
				modeTextView.setText(weekBuffer.toString());
			}
		}
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		weekstrings = getResources().getStringArray(R.array.weeks);
		timing = new Timings();
		devPosition = getIntent().getIntExtra("devPosition", -1);
		// Fills the function-name to control-code map that getTask reads, so it must happen before
		// any save.
		timeHash();
		position = getIntent().getIntExtra("position", -1);
		timePicker = (WheelTimePicker) findViewById(R.id.time_picker);
		nameEditText = (EditText) findViewById(R.id.name_editText);
		devTextView = (TextView) findViewById(R.id.dev_textView);
		powerTextView = (TextView) findViewById(R.id.power_textView);
		modeTextView = (TextView) findViewById(R.id.mode_textView);

		// A device index from the caller preselects that device, copying its serial, addresses,
		// name and type from the shared control list.
		if (devPosition != -1) {
			timing.setSn(ControlDBtoMap.controllist.get(devPosition).getSn());
			// Null MAC or short address is stored as "", as the device chooser below does.
			timing.setShortStr(ControlDBtoMap.controllist.get(devPosition).getShortSn() == null ? ""
					: ControlDBtoMap.controllist.get(devPosition).getShortSn());
			timing.setMac(ControlDBtoMap.controllist.get(devPosition).getMac() == null ? ""
					: ControlDBtoMap.controllist.get(devPosition).getMac());
			timing.setDevName(ControlDBtoMap.controllist.get(devPosition).getName());
			type = ControlDBtoMap.controllist.get(devPosition).getDevType();
			timing.setDevType(ControlDBtoMap.controllist.get(devPosition).getDevType());
			devTextView.setText(ControlDBtoMap.controllist.get(devPosition).getName());
		}

		saveTextView = (TextView) findViewById(R.id.save_textView);
		exitTextView = (TextView) findViewById(R.id.exit_textView);
		devTextView.setOnClickListener(clickListener);
		powerTextView.setOnClickListener(clickListener);
		modeTextView.setOnClickListener(clickListener);
		saveTextView.setOnClickListener(clickListener);
		exitTextView.setOnClickListener(clickListener);
		// New timers default to the current hour and minute as unpadded numbers, e.g. 9 rather
		// than 09, until the wheel is moved.
		mDate = Calendar.getInstance();
		timing.setHour(String.valueOf(mDate.get(Calendar.HOUR_OF_DAY)));
		timing.setMinute(String.valueOf(mDate.get(Calendar.MINUTE)));

		timePicker.setOnWheelChangeListener(changeListener);
		// A timer index means edit mode: the stored Timings replaces the object built above, so
		// any preselected device and the default time are discarded, and oldType keeps the task
		// type needed to remove the old job.
		if (position != -1) {
			timing = ControlDBtoMap.timingList.get(position);
			oldType = timing.getTimeType();
			devTextView.setText(timing.getDevName());
			nameEditText.setText(timing.getTimeName());
			timePicker.setCurrentTime(Integer.parseInt(timing.getHour()), Integer.parseInt(timing.getMinute()));
			powerTextView.setText(timing.getPower());
			initModeView();
		}
		// SN and type are cached from whichever Timings is now current; the send methods and
		// powers() read these fields rather than timing.
		SN = timing.getSn();
		type = timing.getDevType();
	}

	/**
	 * All pop-ups share this callback, so touchViewId decides whether position indexes the
	 * function names or the device list, or is ignored in favour of the week string.
	 */
	SendCodeInterface codeInterface = new SendCodeInterface() {

		@Override
		public void sendCode(int position, String str) {
			switch (touchViewId) {
			case R.id.power_textView:
				// position indexes the strings array that powers() filled for the current device
				// type.
				powerId = position;
				timing.setPower(strings[position]);
				powerTextView.setText(timing.getPower());
				break;
			case R.id.mode_textView:
				timing.setWeeks(str);
				initModeView();
				break;
			case R.id.dev_textView:
				// position indexes ControlDBtoMap.controllist here; SN, type, the MAC and the
				// short address (null becomes "") are refreshed together so getTask and the send
				// methods see the new device.
				timing.setDevName(ControlDBtoMap.controllist.get(position).getName());
				devTextView.setText(timing.getDevName());
				timing.setSn(ControlDBtoMap.controllist.get(position).getSn());
				SN = timing.getSn();
				type = ControlDBtoMap.controllist.get(position).getDevType();
				timing.setDevType(type);
				if (ControlDBtoMap.controllist.get(position).getMac() == null) {
					timing.setMac("");
				} else {
					timing.setMac(ControlDBtoMap.controllist.get(position).getMac());
				}
				if (ControlDBtoMap.controllist.get(position).getShortSn() == null) {
					timing.setShortStr("");
				} else {
					timing.setShortStr(ControlDBtoMap.controllist.get(position).getShortSn());
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 根据设备类型获取可选功能
	 */
	private void powers() {
		// Device type selects parallel arrays: strings holds the labels offered in the chooser and
		// choose holds the code at the same index, e.g. type 53 index 5 is "新风" with code 10. An
		// unlisted type leaves both arrays as they were.
		switch (type) {
		case 50:
			strings = new String[] { "开", "关", "低速", "中速", "高速", "极速", "睡眠" };
			choose = new byte[] { 2, 3, 8, 7, 6, 5, 9 };
			break;
		case 52:
			strings = new String[] { "开", "关", "低速", "中速", "高速", "睡眠" };
			choose = new byte[] { 2, 3, 8, 7, 6, 9 };
			break;
		case 55:
			strings = new String[] { "开", "关", "低速", "中速", "高速", "睡眠" };
			choose = new byte[] { 2, 3, 8, 7, 6, 9 };
			break;
		case 53:
			strings = new String[] { "开", "关", "低速", "中速", "高速", "新风" };
			choose = new byte[] { 2, 3, 8, 7, 6, 10 };
			break;
		case 56:
			strings = new String[] { "开", "关", "低速", "中速", "高速", "睡眠", "除霜模式" };
			choose = new byte[] { 2, 3, 8, 7, 6, 9, 14 };
			break;
		case 51:
			strings = new String[] { "开", "关" };
			choose = new byte[] { 2, 3 };
			break;
		case 49:
			strings = new String[] { "开", "关" };
			choose = new byte[] { 2, 3 };
			break;
		case 54:
			strings = new String[] { "开", "关" };
			choose = new byte[] { 2, 3 };
			break;
		default:
			break;
		}

	}

	/**
	 * 点击监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Recorded before any pop-up opens so sendCode can tell which chooser produced a later
			// pick.
			touchViewId = v.getId();
			switch (v.getId()) {
			case R.id.power_textView:
				// Rebuilt on each click because the device, and so the offered functions, may have
				// changed since the last one.
				powers();
				// 开启功能选择弹窗
				CustomPowerPw customWindow = new CustomPowerPw(TimingSetupActivity.this, codeInterface, strings);
				customWindow.initCustomPopWindow(v);
				break;
			case R.id.save_textView:
				// Saving starts only once device, function and name are filled in; the dialog and
				// its timeout are set up before the network call.
				if (infoOk()) {
					timing.setTimeName(nameEditText.getText().toString());
					showSaveDialog();
					getTask();
				}
				break;
			case R.id.exit_textView:
				finish();
				break;
			case R.id.mode_textView:
				// The current week string is passed so the chooser can show the days already
				// chosen.
				CustomPowerPw weekCustomPopWindow = new CustomPowerPw(TimingSetupActivity.this, codeInterface, strings);
				weekCustomPopWindow.initWeekCustomPopWindow(v,timing.getWeeks());
				break;
			case R.id.dev_textView:
				CustomPopWindow devCustomWindow = new CustomPopWindow(TimingSetupActivity.this,
						ControlDBtoMap.controllist, codeInterface);
				devCustomWindow.initCustomPopWindow(v);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * what 1 is the reply to adding a task, 2 the reply to removing the old job, and 5 the timeout
	 * posted by showSaveDialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog != null) {
					dialog.cancel();
				}
				// A null obj means the HTTP call did not return status 0.
				if (msg.obj == null) {
					Toast.makeText(TimingSetupActivity.this,
							getResources().getString(R.string.time_set_fail), Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(msg.obj.toString());
						// The job id that the service returns in "msg" is stored so a later edit
						// can remove that job.
						if (object.getBoolean("Successful")) {
							ContentValues contentValues = new ContentValues();
							contentValues.put(DBMeta.DEVNAME, timing.getDevName());
							contentValues.put(DBMeta.SN, timing.getSn());
							contentValues.put(DBMeta.POWER, timing.getPower());
							contentValues.put(DBMeta.MODE, timing.getWeeks());
							contentValues.put(DBMeta.JOB, object.getString("msg"));
							contentValues.put(DBMeta.SHORT, timing.getShortStr());
							contentValues.put(DBMeta.TIMETYPE, timing.getTimeType());
							contentValues.put(DBMeta.HOUR, timing.getHour());
							contentValues.put(DBMeta.MINUTE, timing.getMinute());
							contentValues.put(DBMeta.EFFE, "true");
							contentValues.put(DBMeta.DEVMAC, timing.getMac());
							contentValues.put(DBMeta.DEVTYPE, timing.getDevType());
							contentValues.put(DBMeta.NAME, timing.getTimeName());
							// A non-empty job marks an existing row, which is updated by its id;
							// otherwise a new row is inserted.
							if (!timing.getJob().equals("")) {
								getContentResolver().update(DBMeta.TIMING_URI, contentValues, DBMeta.ID + " = ?",
										new String[] { String.valueOf(timing.getId()) });
							} else {
								getContentResolver().insert(DBMeta.TIMING_URI, contentValues);
							}
							// Reloads the timing list for this device so the stored change is
							// visible to the rest of the app.
							ControlDBtoMap.inflateTiming(TimingSetupActivity.this, SN);
							timing.setWeeks("");
							Toast.makeText(TimingSetupActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(TimingSetupActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (dialog != null) {
					dialog.cancel();
				}
				if (msg.obj == null) {
					Toast.makeText(TimingSetupActivity.this, "定时设置失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// With the old job gone, the task is added again as cron or once by the
						// same digit rule as getTask, and that reply arrives as what 1.
						if (Boolean.parseBoolean((new JSONObject(msg.obj.toString())).getString("Successful"))) {
							if (hasDigit(timing.getWeeks())) {
								timing.setTimeType("cron");
								sendCron();
							} else {
								timing.setTimeType("date");
								sendOnce();
							}
						} else {
							Toast.makeText(TimingSetupActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 5:
				// The timeout only warns while the dialog is still open; if a reply has already
				// cancelled it, nothing happens.
				if (dialog != null && dialog.isShowing()) {
					Toast.makeText(TimingSetupActivity.this, "设置超时", Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
				break;

			default:
				break;
			}
		};
	};
	/**
	 * 时间选择数据松手监听
	 */
	private AbstractWheelPicker.OnWheelChangeListener changeListener = new AbstractWheelPicker.OnWheelChangeListener() {

		@Override
		public void onWheelScrollStateChanged(int state) {

		}

		@Override
		public void onWheelScrolling(float offset, float speed) {

		}

		// data is "hour:minute" and each part is zero-padded, e.g. "7:5" gives hour "07" and
		// minute "05".
		@Override
		public void onWheelSelected(int position, String data) {
			String[] time = data.split(":");
			timing.setHour(String.format("%02d", Integer.parseInt(time[0])));
			timing.setMinute(String.format("%02d", Integer.parseInt(time[1])));
		}
	};
	/**
	 * Serial of the chosen device, used in the task topic and in the sn parameter.
	 */
	private String SN;

	/**
	 * The long and short labels for on and off map to the same codes. getTask unboxes the
	 * looked-up value, so the stored function name must be one of these keys.
	 */
	private void timeHash() {
		hashMap.put("开机", (byte) 0x02);
		hashMap.put("开", (byte) 0x02);
		hashMap.put("关机", (byte) 0x03);
		hashMap.put("关", (byte) 0x03);
		hashMap.put("低速", (byte) 0x08);
		hashMap.put("中速", (byte) 0x07);
		hashMap.put("高速", (byte) 0x06);
		hashMap.put("极速", (byte) 0x05);
		hashMap.put("睡眠", (byte) 0x09);
		hashMap.put("新风", (byte) 0x0a);
		hashMap.put("除霜模式", (byte) 0x0e);
	}

	/**
	 * The whole string must match, so the result is true when any digit appears anywhere: "1,3"
	 * gives true and "" gives false.
	 */
	public boolean hasDigit(String content) {

		boolean flag = false;
		Pattern p = Pattern.compile(".*\\d+.*");
		Matcher m = p.matcher(content);
		if (m.matches())
			flag = true;
		return flag;
	}

	/**
	 * 提交保存加载框
	 */
	public void showSaveDialog() {
		// Message 5 fires three seconds later whether or not a reply has come; handler case 5
		// checks isShowing for that.
		handler.sendEmptyMessageDelayed(5, 3000);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(this, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_dialog_layout, null);
		TextView infoTextView = (TextView) layout.findViewById(R.id.info_textView);
		infoTextView.setText(getResources().getString(R.string.saving));
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Touches outside do not close it, so a reply or the timeout is what normally dismisses
		// it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 提交定时器
	 */
	private void getTask() {
		// A short address selects the fixed frame: the first two bytes of the hex address go to
		// slots 11 and 12, slot 14 gets 1 and slot 15 the function code, e.g. "关" puts 3 in slot
		// 15. Without one, only the two-byte data array is sent, with the code in its second byte.
		if (!timing.getShortStr().equals("")) {
			// The short address must decode to at least two bytes.
			byte[] src = Utils.hexStringToBytes(timing.getShortStr());
			zigbeeData[11] = src[0];
			zigbeeData[12] = src[1];
			zigbeeData[14] = 0x01;
			zigbeeData[15] = hashMap.get(timing.getPower());
			// NO_WRAP keeps the Base64 text on one line for use as a request parameter.
			msg = Base64.encodeToString(zigbeeData, Base64.NO_WRAP);
		} else {
			data[1] = hashMap.get(timing.getPower());
			msg = Base64.encodeToString(data, Base64.NO_WRAP);
		}
		// An existing job is removed first, and the re-add happens in handler case 2 once removal
		// succeeds.
		if (!timing.getJob().equals("")) {
			deletTime();
		} else {
			// Weeks containing a digit become a repeating cron task; an empty week string becomes
			// a one-off date task.
			if (hasDigit(timing.getWeeks())) {
				timing.setTimeType("cron");
				sendCron();
			} else {
				timing.setTimeType("date");
				sendOnce();
			}
		}
	}

	/**
	 * Checks the visible texts rather than timing, and reports only the first missing item.
	 */
	private boolean infoOk() {
		boolean ok = false;
		if (TextUtils.isEmpty(devTextView.getText().toString())) {
			Toast.makeText(TimingSetupActivity.this, getResources().getString(R.string.choose_dev), Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(powerTextView.getText().toString())) {
			Toast.makeText(TimingSetupActivity.this, getResources().getString(R.string.choose_func),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(nameEditText.getText().toString())) {
			Toast.makeText(TimingSetupActivity.this, getResources().getString(R.string.input_name), Toast.LENGTH_SHORT)
					.show();
		} else {
			ok = true;
		}

		return ok;
	}

	/**
	 * 一次性定时器
	 */
	private void sendOnce() {
		// Runs today at the chosen time: hour "08" and minute "30" give today's yyyy-MM-dd date
		// followed by " 08:30:00".
		date = new StringBuffer();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		date.append(sDateFormat.format(new Date()));
		date.append(" " + timing.getHour() + ":");
		date.append(timing.getMinute() + ":00");
		HashMap<String, String> params = new HashMap<String, String>();
		// The name, function label and MAC are joined with # into the task name.
		params.put("taskName", timing.getTimeName() + "#" + timing.getPower() + "#" + timing.getMac());
		// Without a short address the topic is "D" plus SN minus its first character, e.g. SN
		// "X123" gives "D123"; with one it is "D/" plus the whole SN.
		if (timing.getShortStr().equals("")) {
			params.put("taskTopic", "D" + SN.substring(1, SN.length()));
		} else {
			params.put("taskTopic", "D/" + SN);
		}
		params.put("taskMsg", msg);
		params.put("run_date", date.toString());
		params.put("sn", SN);
		String url = "http://timer-service.example/task/addOnceTask/";
		// Status 0 posts what 1 with the parsed JSON and any other status posts it with null; a
		// body that fails to parse posts nothing, which leaves the dialog to the timeout.
		FastHttp.ajax(url, params, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					r.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = 1;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = 1;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	/**
	 * 删除定时器
	 */
	private void deletTime() {
		// The job id and the type the job was created with are sent as query parameters.
		String url = "http://timer-service.example/task/removeJob/task/removeJob/?job=" + timing.getJob() + "&type="
				+ oldType;
		// Replies are posted as what 2, with null for any status other than 0.
		FastHttp.ajaxGet(url, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity r) {

				switch (r.getStatus()) {
				case 0:
					r.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = 2;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = 2;
					handler.sendMessage(message);
					break;
				}
			}
		});

	}

	/**
	 * 周期性定时器
	 */
	private void sendCron() {
		// Repeats on the days in the week string at the chosen hour and minute with second 0; the
		// topic and message are built as in sendOnce.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("taskName", timing.getTimeName() + "#" + timing.getPower() + "#" + timing.getMac());
		if (timing.getShortStr().equals("")) {
			params.put("taskTopic", "D" + SN.substring(1, SN.length()));
		} else {
			params.put("taskTopic", "D/" + SN);
		}
		params.put("taskMsg", msg);
		params.put("day_of_week", timing.getWeeks());
		params.put("hour", timing.getHour());
		params.put("minute", timing.getMinute());
		params.put("second", "0");
		params.put("sn", SN);
		String url = "http://timer-service.example/task/addCronTask/";
		// Replies are handled as in sendOnce and land in handler case 1.
		FastHttp.ajax(url, params, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					r.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = 1;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = 1;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

}
