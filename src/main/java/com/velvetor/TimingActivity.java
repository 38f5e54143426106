/*
 * Lists timers for one device, or for all devices when the SN is empty, and keeps the local timing
 * table in step with the server. On start it loads the local rows into ControlDBtoMap.timingList,
 * shows them through the adapter, and requests the task list; each HTTP callback only posts a
 * message, and handler does the parsing, database writes and list refresh. The adapter sends DELET
 * and CHANGE messages with the row position in arg1; these start a remove or a pause/resume
 * request whose reply arrives as message 4 or 3. Message 5 rebuilds the local table from the
 * server's one-off and cron tasks and deletes rows whose job the server no longer lists.
 */
package com.velvetor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvetor.adapter.MianTimingListAdapter;
import com.velvetor.customView.SilderListView;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.util.ControlInfo;
import com.velvetor.util.Timings;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingActivity extends Activity {

	/**
	 * Message codes sent by the list adapter through handler; codes 3, 4 and 5 carry the server
	 * replies to change, delete and fetch requests.
	 */
	final static public int DELET = 1;
	final static public int CHANGE = 2;
	
	private String url;
	private ImageView backImageView;
	private ImageView addImageView;
	private SilderListView listView;
	private MianTimingListAdapter adapter;
	private String SN;
	private int devType;
	private int devPosition, delePostion;
	/**
	 * job, type, effe and delePostion are set by a CHANGE message and read again by the reply in
	 * case 3, so they describe the latest toggle only.
	 */
	private String job;
	private String type;
	private boolean effe;
	/**
	 * Job ids from the most recent task list reply; myNewList keeps only local rows whose job
	 * appears here.
	 */
	private ArrayList<String> newArrayList = new ArrayList<String>();
	
	/**
	 * Created while the activity is built on the main thread, so the posted network results are
	 * parsed and applied on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DELET:
				delePostion = msg.arg1;
				// arg1 indexes ControlDBtoMap.timingList, so it must match the adapter's positions
				// in that same list.
				Timings timings = ControlDBtoMap.timingList.get(delePostion);
				deletTime(timings.getJob(), timings.getTimeType());
				break;
			case CHANGE:
				// msg.obj is turned into text first, and only "true" in any letter case gives
				// true; any other value means pause.
				effe = Boolean.parseBoolean(String.valueOf(msg.obj));
				delePostion = msg.arg1;
				timings = ControlDBtoMap.timingList.get(delePostion);
				job = timings.getJob();
				type = timings.getTimeType();
				if (effe) {
					url = "http://api.example/task/resumeJob/";
				}else {
					url = "http://api.example/task/pauseJob/";
				}
				sendChangeTiming();
				break;
			// Reply to sendChangeTiming; on success the new state is written both to the table row
			// with this job and to the cached Timings at delePostion.
			case 3:
				if (msg.obj == null) {
					Toast.makeText(TimingActivity.this, "定时设置失败，请检查网络", Toast.LENGTH_SHORT).show();
				}else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("Successful")) {
							ContentValues contentValues = new ContentValues();
							contentValues.put(DBMeta.EFFE, String.valueOf(effe));
							TimingActivity.this.getContentResolver().update(DBMeta.TIMING_URI, contentValues, DBMeta.JOB + " = ?", new String[]{job});
							ControlDBtoMap.timingList.get(delePostion).setEffe(String.valueOf(effe));
						}else {
							Toast.makeText(TimingActivity.this, "定时设置失败，请检查网络", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs whether or not the server accepted, so the row redraws from the cached
					// state, which was changed only on success.
					adapter.notifyDataSetChanged();
				}
				break;
			// Reply to deletTime; a null obj, meaning a failed request, is ignored without a
			// message.
			case 4:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("Successful")) {
							// Deletes by the row id of the item at delePostion, so this must
							// happen before timingList is reloaded below.
							TimingActivity.this.getContentResolver().delete(DBMeta.TIMING_URI, DBMeta.ID + " = ?", new String[]{
									String.valueOf(ControlDBtoMap.timingList.get(delePostion).getId())});
							
							ControlDBtoMap.inflateTiming(TimingActivity.this, SN);
							adapter = new MianTimingListAdapter(TimingActivity.this, ControlDBtoMap.timingList, handler);
							listView.setAdapter(adapter);
						}else {
							Toast.makeText(TimingActivity.this, "定时删除失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Reply to the task list request; the server's tasks replace the local ones row by
			// row.
			case 5:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject =new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							JSONObject msgjsonObject = jsonObject.getJSONObject("msg");
							newArrayList.clear();
							JSONArray onceJsonArray = msgjsonObject.getJSONArray("OnceTask");
							
							for (int i = 0; i < onceJsonArray.length(); i++) {
								JSONObject jsonObject2 = onceJsonArray.getJSONObject(i);
								Timings onceTimings = new Timings();
								// The task name packs fields separated by '#': "a#b#c" gives name
								// a, power b and device MAC c; "a#b" gives name and power with the
								// device found by device_sn; anything else keeps only the first
								// part.
								String[] strings = jsonObject2.getString("name").split("#");
								if (strings.length == 3) {
									onceTimings.setTimeName(strings[0]);
									onceTimings.setPower(strings[1]);
									onceTimings.setMac(strings[2]);
								
									for (int j = 0; j < ControlDBtoMap.controllist.size(); j++) {
										ControlInfo controlInfo = ControlDBtoMap.controllist.get(j);
										// The loop does not stop at a match, so when several
										// controls share a MAC the last one sets the device
										// fields.
										if (controlInfo.getMac().equals(strings[2])) {
											onceTimings.setDevName(controlInfo.getName());
											onceTimings.setShortStr(controlInfo.getShortSn());
											onceTimings.setDevType(controlInfo.getDevType());
										}
									}
								} else if (strings.length == 2) {
									onceTimings.setTimeName(strings[0]);
									onceTimings.setPower(strings[1]);
									onceTimings.setMac("");
									for (int j = 0; j < ControlDBtoMap.controllist.size(); j++) {
										ControlInfo controlInfo = ControlDBtoMap.controllist.get(j);
										if (controlInfo.getSn().equals(jsonObject2.getString("device_sn"))) {
											onceTimings.setDevName(controlInfo.getName());
											onceTimings.setDevType(controlInfo.getDevType());
										}
									}
								} else {
									onceTimings.setTimeName(strings[0]);
									onceTimings.setPower("");
									onceTimings.setMac("");
								}
								onceTimings.setSn(jsonObject2.getString("device_sn"));
								onceTimings.setJob(jsonObject2.getString("job"));
								newArrayList.add(jsonObject2.getString("job"));
								onceTimings.setTimeType("date");
								onceTimings.setWeeks("");
								// Status 2 marks the timer as not in effect; every other status
								// stores "true".
								if (jsonObject2.getInt("status") == 2) {
									onceTimings.setEffe("flase");
								}else {
									onceTimings.setEffe("true");
								}
								String timeString =  jsonObject2.getString("run_date");
								// Hour and minute are taken from fixed positions, so run_date must
								// be laid out as YYYY-MM-DD hh:mm:ss, where characters 11–12 are
								// hh and 14–15 are mm.
								onceTimings.setHour(timeString.substring(11, 13));
								onceTimings.setMinute(timeString.substring(14, 16));
								
								saveTime(onceTimings);
							}
							// Cron tasks keep their own hour, minute and day_of_week fields
							// instead of a run date, and are stored with time type "cron".
							JSONArray cronJsonArray = msgjsonObject.getJSONArray("crontasks");
							for (int i = 0; i < cronJsonArray.length(); i++) {
								JSONObject jsonObject2 = cronJsonArray.getJSONObject(i);
								Timings cronTimings = new Timings();
								String[] strings = jsonObject2.getString("name").split("#");
								if (strings.length == 3) {
									cronTimings.setTimeName(strings[0]);
									cronTimings.setPower(strings[1]);
									cronTimings.setMac(strings[2]);
									
									for (int j = 0; j < ControlDBtoMap.controllist.size(); j++) {
										ControlInfo controlInfo = ControlDBtoMap.controllist.get(j);
										if (controlInfo.getMac().equals(strings[2])) {
											cronTimings.setDevName(controlInfo.getName());
											cronTimings.setShortStr(controlInfo.getShortSn());
											cronTimings.setDevType(controlInfo.getDevType());
										}
									}
								}else if(strings.length == 2){
									cronTimings.setTimeName(strings[0]);
									cronTimings.setPower(strings[1]);
									cronTimings.setMac("");
									for (int j = 0; j < ControlDBtoMap.controllist.size(); j++) {
										ControlInfo controlInfo = ControlDBtoMap.controllist.get(j);
										if (controlInfo.getSn().equals(jsonObject2.getString("device_sn"))) {
											cronTimings.setDevName(controlInfo.getName());
											cronTimings.setDevType(controlInfo.getDevType());
										}
									}
								}else{
									cronTimings.setTimeName(strings[0]);
									cronTimings.setPower("");
									cronTimings.setMac("");
								}
								cronTimings.setSn(jsonObject2.getString("device_sn"));
								cronTimings.setJob(jsonObject2.getString("job"));
								newArrayList.add(jsonObject2.getString("job"));
								cronTimings.setTimeType("cron");
								cronTimings.setWeeks(jsonObject2.getString("day_of_week"));
								if (jsonObject2.getInt("status") == 2) {
									cronTimings.setEffe("flase");
								}else {
									cronTimings.setEffe("true");
								}
								cronTimings.setHour(jsonObject2.getString("hour"));
								cronTimings.setMinute(jsonObject2.getString("minute"));
								
								saveTime(cronTimings);
							}
							// myNewList walks the list loaded before this reply to find stale
							// jobs, so it must run before inflateTiming replaces that list with
							// the rows just saved.
							myNewList();
							ControlDBtoMap.inflateTiming(TimingActivity.this, SN);
							adapter.notifyDataSetChanged();
						}else {
							Toast.makeText(TimingActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing_layout);
		
		initView();
	}
	
	/**
	 * Reloads the list on every return, for example after TimingSetupActivity adds a timer,
	 * because the adapter shares the static timingList.
	 */
	@Override
	protected void onResume() {
		ControlDBtoMap.inflateTiming(this, SN);
		adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	private void initView() {
		// Without devPosition (from settings) SN comes from the "SN" extra, "" meaning every timer.
		devPosition = getIntent().getIntExtra("devPosition", -1);
		// devPosition indexes ControlDBtoMap.controllist, so that list must be loaded before this
		// screen opens with a position.
		SN = devPosition == -1 ? getIntent().getStringExtra("SN") : ControlDBtoMap.controllist.get(devPosition).getSn();
		devType = devPosition == -1 ? 0 : ControlDBtoMap.controllist.get(devPosition).getDevType();
		
		ControlDBtoMap.inflateTiming(this, SN);
		
		listView = (SilderListView)findViewById(R.id.silderlistView);
		adapter = new MianTimingListAdapter(TimingActivity.this, ControlDBtoMap.timingList, handler);
		listView.setAdapter(adapter);
		
		backImageView = (ImageView)findViewById(R.id.exit_imageView);
		backImageView.setOnClickListener(clickListener);
		addImageView = (ImageView)findViewById(R.id.add_imageView);
		addImageView.setOnClickListener(clickListener);
		
		// The same SN filters the server request, so an empty SN asks for every task.
		url = "http://api.example/task/getTasks/?sn=" + SN;
		getTimingTask(url);
	}
	
	/**
	 * Sends the job and type stored by the latest CHANGE message to the resume or pause url chosen
	 * there; status 0 counts as success, and any other status posts message 3 with a null obj.
	 */
	private void sendChangeTiming() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("job", job);
		params.put("type", type);
		FastHttp.ajaxGet(url, params, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(response.getContentAsString());
						Message msg = new Message();
						msg.obj = jsonObject;
						msg.what = 3;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message msg = new Message();
					msg.obj = null;
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Status 0 posts the parsed reply as message 5; any other status posts message 5 with a null
	 * obj, which case 5 ignores.
	 */
	private void getTimingTask(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		FastHttp.ajaxGet(url, params, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity response) {
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(response.getContentAsString());
						Message msg = new Message();
						msg.obj = jsonObject;
						msg.what = 5;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message msg = new Message();
					msg.obj = null;
					msg.what = 5;
					handler.sendMessage(msg);
				}
			}
		});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.exit_imageView:
				TimingActivity.this.finish();
				break;
			case R.id.add_imageView:
				Intent intent = new Intent(TimingActivity.this, TimingSetupActivity.class);
				// Passes -1 on when this screen was opened without a device position.
				intent.putExtra("devPosition", devPosition);
				TimingActivity.this.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Job and type go in the query string as they are, without URL encoding, and the reply arrives
	 * as message 4.
	 */
	private void deletTime(String job, String type) {
		String deburl = "http://api.example/task/removeJob/task/removeJob/?job=" +job+"&type="+type;
		FastHttp.ajaxGet(deburl, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(response.getContentAsString());
						Message msg = new Message();
						msg.obj = jsonObject;
						msg.what = 4;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Message msg = new Message();
					msg.obj = null;
					msg.what = 4;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Deleting rows with the same job before inserting makes each save replace any earlier copy,
	 * so fetching the list again never duplicates a timer.
	 */
	private void saveTime(Timings timings) {

		TimingActivity.this.getContentResolver().delete(DBMeta.TIMING_URI, DBMeta.JOB + " = ?", new String[]{timings.getJob()});
		ContentValues contentValues = new ContentValues();
		contentValues.put(DBMeta.DEVNAME, timings.getDevName());
		contentValues.put(DBMeta.SN, timings.getSn());
		contentValues.put(DBMeta.POWER, timings.getPower());
		contentValues.put(DBMeta.MODE, timings.getWeeks());
		contentValues.put(DBMeta.JOB, timings.getJob());
		contentValues.put(DBMeta.SHORT, timings.getShortStr());
		contentValues.put(DBMeta.TIMETYPE, timings.getTimeType());
		// Hour and minute must be whole numbers, as Integer.parseInt throws on anything else; they
		// are stored padded to two digits, so "7" becomes "07".
		contentValues.put(DBMeta.HOUR, String.format("%02d", Integer.parseInt(timings.getHour())));
		contentValues.put(DBMeta.MINUTE, String.format("%02d", Integer.parseInt(timings.getMinute())));
		contentValues.put(DBMeta.EFFE, timings.getEffe());
		contentValues.put(DBMeta.DEVMAC, timings.getMac());
		contentValues.put(DBMeta.NAME, timings.getTimeName());
		contentValues.put(DBMeta.DEVTYPE, timings.getDevType());
		TimingActivity.this.getContentResolver().insert(DBMeta.TIMING_URI, contentValues);
	}

	/**
	 * Deletes every local row whose job the latest server reply did not list; rows with no match
	 * are removed by job, not by position.
	 */
	private void myNewList() {
		for (int i = 0; i < ControlDBtoMap.timingList.size(); i++) {
			Timings timings = ControlDBtoMap.timingList.get(i);
			if (!theSame(timings)) {
				TimingActivity.this.getContentResolver().delete(DBMeta.TIMING_URI, DBMeta.JOB + " = ?", new String[]{timings.getJob()});
			}
		}
	}
	
	/**
	 * Linear search over newArrayList that returns true at the first equal job id; an empty list
	 * gives false for every timer.
	 */
	private boolean theSame(Timings timings) {
		boolean theSame = false;
		for (int i = 0; i < newArrayList.size(); i++) {
			if (timings.getJob().equals(newArrayList.get(i))) {
				theSame = true;
				return theSame;
			}
		}
		return theSame;
	}
	
}
