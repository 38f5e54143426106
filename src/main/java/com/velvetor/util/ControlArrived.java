/*
 * Connects a CloudClient to the message server, subscribes to device and sensor topics, and turns
 * each arriving message into Handler messages, changes to the shared ControlDBtoMap.controllist
 * and, for the "VelveTor" topic, a system notification. A constructor sets the static
 * CloudClient.SUB_TOPICS, then an inflate method starts cloudRunnable, which waits for the socket
 * and either sends the single-device request via mHandler or subscribes the whole list.
 * CloudClient then calls publishArrived, which routes by topic and ends in reBackInfo.
 */
package com.velvetor.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.preference.MyPreference;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlArrived implements CloudClient.PublishArrived{
	private Context context;
	private Handler handler;
	/**
	 * Request payload published to device topics; in reBackInfo a two-byte message whose first
	 * byte equals this 29 is skipped.
	 */
	private byte data[] = new byte[]{29, 0x01};
	/**
	 * Static, so all instances share it; only the first constructor assigns it, and reBackInfo
	 * calls it after each message.
	 */
	private static UpdateListListenr updateListListenr;//获取了家电返回信息更新界面
	
	private CloudClient cloudClient;
	private String pubTopcs;// 某一家电的订阅课题
	
	private int TYPE;
	private boolean connectedFlag;//判断是否连接成功
	private String sn;
	private String bwdSN;//空气质量传感器编号
	
	public ControlArrived(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		cloudClient= new CloudClient(context);
		cloudClient.setArrived(this);
		// The context must implement UpdateListListenr, or this cast throws ClassCastException.
		updateListListenr = (UpdateListListenr) context;
	}
	
	public ControlArrived(Context context, Handler handler,String subSn) {
		super();
		this.context = context;
		this.handler = handler;
		pubTopcs = subSn;
		cloudClient= new CloudClient(context);
		cloudClient.setArrived(this);
		// SUB_TOPICS is static, so this replaces the topic list for every CloudClient user with
		// the client topic of subSn.
		CloudClient.SUB_TOPICS = new String[]{getClientSN(pubTopcs)};
	}
	
	public ControlArrived(Context context, Handler handler,String subSn,String bwdSN) {
		super();
		this.context = context;
		this.handler = handler;
		pubTopcs = subSn;
		this.bwdSN = bwdSN;
		cloudClient= new CloudClient(context);
		cloudClient.setArrived(this);
		// Subscribes to the device's client topic and the sensor topic; e.g. a sensor number
		// "AB1234" adds "S/1234".
		CloudClient.SUB_TOPICS = new String[]{getClientSN(pubTopcs),getSensorClientSN(bwdSN)};
	}
	
	public void inflateControlArrived(){//控制界面单台告诉消息，连接服务器判断网络连接情况
		TYPE = 0;
		new Thread(cloudRunnable).start();
	}
	
	public void inflateControlListArrived(){//家电控制界面
		CloudClient.SUB_TOPICS = SubTopics.subTopics(ControlDBtoMap.controllist);
		TYPE = 1;
		new Thread(cloudRunnable).start();
	}
	
	/**
	 * Only replaces the client and registers this object; no thread is started and SUB_TOPICS is
	 * left as it is.
	 */
	public void inflateControlAimgoArrived(){//AIMGO内机家电单台订阅信息
		cloudClient= new CloudClient(context);
		cloudClient.setArrived(this);
	}
	
	/**
	 * A 10-character number keeps everything after its first two characters behind "Z/", so
	 * "AB12345678" gives "Z/12345678"; any other length swaps the first character for "M", so
	 * "X123" gives "M123".
	 */
	private String getClientSN(String gateSN){
		String clinetSN = null;
		if (gateSN.length() == 10) {
			clinetSN = "Z/" + gateSN.substring(2, gateSN.length());
		} else {
			clinetSN = "M" + gateSN.substring(1, gateSN.length());
		}
		return clinetSN;
	}
	
	private String getSensorClientSN(String bwdSN){
		String sensorSN = null;
		sensorSN = "S" + "/" + bwdSN.substring(2, bwdSN.length());
		return sensorSN;
	}

	@Override
	public void publishArrived(String topic, byte[] msg, int Qos,boolean retained) {
		// GateSN is the topic without its first two characters, e.g. "Z/12345678" gives
		// "12345678". The three checks below are independent, so one message can trigger several.
		int topicLength = topic.length();
		String GateSN = topic.substring(2, topicLength);
		/**
		 * 收到消息提示
		 */
		if (topic.equals("VelveTor")) { //Topic地址为BlueWind
			String str = null;
			try {
				str = new String(msg, "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			MyPreference myPreference = new MyPreference(context);
			String oldMsg = myPreference.getStringValue("info");//取原来的消息提示
			// Only the last stored message is compared, so a repeat of an older message is shown
			// again.
			if (!oldMsg.equals(str)) { //判断是否相同
				String myInfo = Utils.showInfo(str);//信息提示解析
				if (myInfo != null) {
					myPreference.commitStringValue("info", str);//存储收到的消息提示
					AppControlVariables.msgTip.add(myInfo);
					myNotification(myInfo);//消息提示
				}
			}
		}
         
		if (pubTopcs != null && pubTopcs.contains(GateSN)) {
			Message message = new Message();
			message.obj = msg;
			message.what = 4;
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
		
		if (bwdSN != null && !bwdSN.equals("") && bwdSN.contains(topic.substring(2, topic.length()))) {
			// Sensor payloads are decoded with the platform default charset and sent as a String
			// with what=9.
			String str = new String(msg);
			Message message = new Message();
			message.obj = str;
			message.what = 9;
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
		
		// Runs for every topic, including "VelveTor".
		reBackInfo(GateSN, msg);
	}
	
	byte[] shortSnBuffer = new byte[2];
	/**
	 * 返回信息
	 * @param msg
	 */
	private void reBackInfo(String GateSN, byte[] msg) {
		if (msg.length == 1) {
			for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
				if (ControlDBtoMap.controllist.get(i).getSn().contains(GateSN)) {
					ControlDBtoMap.controllist.get(i).setMode("在线");
					if (isPowerIndex(msg[0])) {
						ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[msg[0]]);
					}
				}
			}
		} else if (msg.length == 2) {
			if (msg[0] != 29) {
				for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
					if (ControlDBtoMap.controllist.get(i).getSn().contains(GateSN)) {
						ControlDBtoMap.controllist.get(i).setMode("在线");
						ControlDBtoMap.controllist.get(i).setPower("档位" + msg[msg.length - 1]);
					}
				}
			}
		} else if(msg.length > 2){
			if (msg.length == 19) {//AIMGO
				shortSnBuffer[0] = msg[3];
				shortSnBuffer[1] = msg[4];
				// Bytes 3 and 4 become an upper-case hex string, e.g. 0x1a, 0x2b give "1A2B",
				// which is compared with each entry's short serial number.
				String shortStr = Utils.bytesToHexString(shortSnBuffer).toUpperCase();
				for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
					if (ControlDBtoMap.controllist.get(i).getShortSn() != null && ControlDBtoMap.controllist.get(i).getShortSn().equals(shortStr)) {
						ControlDBtoMap.controllist.get(i).setMode("在线");
						// Java bytes are signed, so a negative msg[6] is shifted into 0..255; e.g.
						// -47 becomes 209.
						int dataMSG = 0;
						if (msg[6] >= 0){
							dataMSG = msg[6];
						}else{
							dataMSG = 256 + msg[6];
						}
						// Code 209 takes the power index from byte 8, 210 and 211 fix it to
						// DEVPOWER[2] and DEVPOWER[3], and any other code reads byte 7.
						switch (dataMSG) {
						case 209:
							if (isPowerIndex(msg[8])) {
								ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[msg[8]]);
							}
							break;
						case 210:
							ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[2]);
							break;
						case 211:
							ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[3]);
							break;
						default:
							if (isPowerIndex(msg[7])) {
								ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[msg[7]]);
							}
							break;
						}
					} 
				}			
			}else {
				// 0x0c in byte 2 marks a gear value in byte 3; otherwise byte 2 is itself a
				// DEVPOWER index.
				if (msg[2] == 0x0c) {//外置三面风
					for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
						if (ControlDBtoMap.controllist.get(i).getSn().contains(GateSN.substring(1, GateSN.length()))) {
							ControlDBtoMap.controllist.get(i).setMode("在线");
							ControlDBtoMap.controllist.get(i).setPower("档位" + msg[3]);
						}
					}
				} else {
					for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
						if (ControlDBtoMap.controllist.get(i).getSn().contains(GateSN.substring(1, GateSN.length()))) {
							ControlDBtoMap.controllist.get(i).setMode("在线");
							if (isPowerIndex(msg[2])) {
								ControlDBtoMap.controllist.get(i).setPower(AppConstants.DEVPOWER[msg[2]]);
							}
						}
					}
				}
			
			}
					
		} 
		// Called even when no entry matched, so the list view refreshes after every message.
		updateListListenr.onUpdateListListenr();
	}
	
	private static boolean isPowerIndex(int index) {
		return index >= 0 && index < AppConstants.DEVPOWER.length;
	}
	
	
	/**
	 * Numbers longer than 12 characters get their first character replaced by "0", e.g.
	 * "M1234567890123" becomes "01234567890123". The lookup result reaches the handler as what=3,
	 * with obj null on a non-zero status.
	 */
	private void checkTopic(){
		//如果topic的长度大于12，那么这个topic是新内机
		if (pubTopcs.length() > 12) {
			sn = "0"+pubTopcs.substring(1, pubTopcs.length());
		}else {
			sn = pubTopcs;
		}
		String url = "http://devices.example/sensor/getDevBysn/" + sn;
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
		            	message.what = 3;
		            	handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				default:
					Message message2 = new Message();
					message2.obj = null;
            		message2.what = 3;
		            handler.sendMessage(message2);
					break;
				}
			}
		});
	}
	
	/**
	 * Tries the socket at most twice, sleeping 2 s after each failure. On success TYPE 0 hands off
	 * to mHandler, and TYPE 1 subscribes the list directly on this background thread; after two
	 * failures nothing is sent.
	 */
	Runnable cloudRunnable = new Runnable() {
		@Override
		public void run() {
			int count = 0;
			while (count <= 1) {
				connectedFlag = CloudClient.getClientSocket();
				if (!connectedFlag) {
					count++;
					SystemClock.sleep(2000);
				}else {
					switch (TYPE) {
					case 0:
						mHandler.sendEmptyMessage(0);
						break;
					case 1://(订阅家电的)外机
						SubTopics.sendTopics(ControlDBtoMap.controllist,data);
						break;
					default:
						break;
					}
					break;
				}
			}

		}
	};
	
	/**
	 * Bound to the looper of the thread that builds this object, so message 0 publishes the
	 * request and starts checkTopic on that thread rather than in cloudRunnable.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://订阅某一台家电
				CloudClient.sendByteClientSocket(pubTopcs, data);
				checkTopic();
				break;
			case 1:
				SubTopics.sendTopics(ControlDBtoMap.controllist,data);
				break;
			}
		};
	};

	private void myNotification(String sayString) {
		Bitmap btm = BitmapFactory.decodeResource(context.getResources(), R.drawable.message);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon_36).setContentTitle("消息推送").setContentText(sayString);
		mBuilder.setTicker("示例科技");// 第一次提示消息的时候显示在通知栏上
		mBuilder.setLargeIcon(btm);// 设置图标
		// 点击自动删除消息提示
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(context, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 0, so each new notice replaces the previous one; tapping it opens MainActivity.
		mNotificationManager.notify(0, mBuilder.build());
	}
	
	/**
	 * 控制界面获取状态信息，更新适配器
	 *
	 */
	public interface UpdateListListenr{
		public abstract void onUpdateListListenr();
	}
}
