/*
 * Wires the top bar of a device control screen: the warning area opens a bottom popup showing
 * filter run time against filter life, and the other icons open ShowDialogUtils dialogs for adding
 * a sensor, sharing or settings. Every FastHttp reply is posted as a Message to one Handler, which
 * dispatches on what: 3 is run time, 4 is filter reset, 5 is filter life. A run-time reply updates
 * the matching row of the shared ControlDBtoMap.controllist and then requests the filter life,
 * whose reply sets the seek bar's range and may show a close dialog. The seek bar and text views
 * are created only in initAddPopWindow, and dialog only in showMyDialog, so the handler cases rely
 * on those having run first.
 */
package com.velvetor.interfaces;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.R;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.util.AppConstants;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.ControlInfo;
import com.velvetor.util.ShowDialogUtils;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

	public class ControlTopInterface {
		private Context context;
		private Dialog dialog;
		/**
		 * Shared by all requests: each request method overwrites it just before sending, so it
		 * holds whichever URL was built last.
		 */
		private String url;
		TextView runtimeTextView;
		TextView allTimeTextView;
		private LinearLayout warningLayout ;
		private TextView warningTextView ;
		private ControlInfo controlInfo;
		private ImageView shareImageView,addSensorImageView,setDeImageView;
		private PopupWindow popupWindow;
		/**
		 * Run time in hours from the case-3 reply, kept so case 5 can compare it with the filter
		 * life and restore the progress after changing the max.
		 */
		private int runTime;
		/**
		 * Reassigned on every popup open, so handler cases write to the most recently inflated
		 * popup.
		 */
		SeekBar seekBar ;
		private BindSensorInterface bindSensorInterface;
		/**
		 * The no-argument Handler binds to the Looper of the thread that builds this object, so
		 * FastHttp callbacks reach the views through it.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:// 获得运行时间
					// obj is null when the request returned a non-zero status; otherwise it holds
					// the parsed JSONObject, re-parsed here from its string form.
					if (msg.obj != null ) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg.obj.toString());
							// This reply reports its status under "Successful" while the reset and
							// life replies use "success"; a missing key throws JSONException,
							// which is only printed.
							if (jsonObject.getBoolean("Successful")) {
								for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
									// get returns an Object, so a match needs "sn" to be a JSON
									// string equal to getSn().
									// A Zigbee node's reply names its gateway, whose rows share that
									// sn: the short address picks the node's row.
									if (ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn"))
											&& ControlDBtoMap.controllist.get(i).getShortSn().equals(controlInfo.getShortSn())) {
										// Writing to the shared row lets other readers of
										// controllist see the new run time.
										ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
										String city = null ;
										try {
											// Every JVM must support UTF-8, so the catch is not
											// expected to run.
											city = URLEncoder.encode(ControlDBtoMap.controllist.get(i).getIp(), "UTF-8");
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										}
										// Chains the filter-life request with the query "<encoded
										// ip>:<type name>", the name looked up in
										// AppConstants.DEVTYPESTR by device type; its reply
										// arrives as case 5.
										getDevMeTime(city+":"+AppConstants.DEVTYPESTR.get(ControlDBtoMap.controllist.get(i).getDevType()), 5);
										// Although the life request is sent first, its reply is
										// handled by this same Handler after this message
										// finishes, so runTime is already set when case 5 reads
										// it.
										runTime = jsonObject.getInt("DevRunTime");
										// The progress is clamped to the current max, so a run
										// time of 300 against the default max of 100 shows as full
										// until case 5 sets the real max and re-applies runTime.
										seekBar.setProgress(jsonObject.getInt("DevRunTime"));
										runtimeTextView.setText(jsonObject.getString("DevRunTime")+"h");
									}
								}
							} else {
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:// 设备更换滤网
					// The reset dialog closes whatever the reply, so dialog must already exist,
					// which showMyDialog ensures.
					dialog.cancel();
					if (msg.obj != null ) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg.obj.toString());
							if (jsonObject.getBoolean("success")) {
								for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
									// Matches on sn only, unlike case 3, so every row sharing this
									// sn gets run time "0".
									if (ControlDBtoMap.controllist.get(i).getSn().equals(controlInfo.getSn())) {
										ControlDBtoMap.controllist.get(i).setRunTime("0");
										seekBar.setProgress(0);
										runtimeTextView.setText("0h");
									}
								}
							} else {
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:// 获得HEPA使用寿命
					if (msg.obj != null ) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(msg.obj.toString());
							if (jsonObject.getBoolean("success")) {
								jsonObject = jsonObject.getJSONObject("msg");
								// Strictly greater: a run time of 2100 against a life of 2000
								// shows the close dialog, while equal values do not.
								if (runTime > jsonObject.getInt("life")) {
									ShowDialogUtils dialogUtils = new ShowDialogUtils(context, controlInfo.getSn());
									dialogUtils.showCloseDialog();
								}
								System.out.println(jsonObject.getInt("life"));
								// The max is set before the progress so that runTime is not
								// clamped to a stale max.
								seekBar.setMax(jsonObject.getInt("life"));
								seekBar.setProgress(runTime);
								allTimeTextView.setText(jsonObject.getInt("life")+"h");
							} else {
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
					}
					
					break;
					

				default:
					break;
				}
			}
		};
		/**
		 * view must contain all five ids below; clickListener is a field initializer, so it is
		 * already set when the body runs despite being declared later.
		 */
		public ControlTopInterface(Context context,View view,ControlInfo controlInfo,BindSensorInterface bindSensorInterface) {
			this.context  = context;
			this.controlInfo = controlInfo;
			this.bindSensorInterface=bindSensorInterface;
			shareImageView = (ImageView) view.findViewById( R.id.share_imageView);
			addSensorImageView = (ImageView) view.findViewById( R.id.add_sensor_imageView);
			setDeImageView = (ImageView) view.findViewById( R.id.set_dev_imageView);
			warningTextView = (TextView) view.findViewById( R.id.warning_textView);
			warningLayout = (LinearLayout) view.findViewById(R.id.warning_layout);
			warningLayout.setOnClickListener(clickListener);
			addSensorImageView.setOnClickListener(clickListener);
			setDeImageView.setOnClickListener(clickListener);
			shareImageView.setOnClickListener(clickListener);
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.warning_layout:
					// The warning text view serves only as the anchor; the popup is shown at the
					// bottom of its window.
					initAddPopWindow(warningTextView);
					break;
				case R.id.add_sensor_imageView://添加传感器
					// Only the add-sensor dialog receives bindSensorInterface, so it alone can
					// call back into the caller.
					ShowDialogUtils dialogUtils = new ShowDialogUtils(context, controlInfo.getSn(),bindSensorInterface);
					dialogUtils.showListDialog(null , 0, null);
					break;
				case R.id.share_imageView://分享
					ShowDialogUtils scanDialogUtils = new ShowDialogUtils(context, controlInfo.getSn());
					scanDialogUtils.showScanDialog();
					break;
				case R.id.set_dev_imageView://设置
					ShowDialogUtils listDialogUtils = new ShowDialogUtils(context, controlInfo.getSn());
					listDialogUtils.showListDialog(AppControlVariables.smartSetList , 1, null);					
						
					break;
				default:
					break;
				}
			}
		};
		private void initAddPopWindow(View view){
			String SN;
			// A non-empty short address selects the device's MAC, otherwise its sn; getShortSn
			// must not return null or this line throws.
			if (!controlInfo.getShortSn().equals("")) {
				SN = controlInfo.getMac();
			}else {
				SN = controlInfo.getSn();
			}
			// Fresh views are inflated on each open, replacing the fields the handler writes to.
			View addLayoutParent = LayoutInflater.from(context).inflate(R.layout.runtime_layout, null);
			 seekBar = (SeekBar) addLayoutParent.findViewById(R.id.runtime_seekBar);
			 runtimeTextView = (TextView) addLayoutParent.findViewById(R.id.runtime_textView);
			 allTimeTextView = (TextView) addLayoutParent.findViewById(R.id.all_time_textView);
			 Button button = (Button) addLayoutParent.findViewById(R.id.reset_button);
			 button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showMyDialog();
					
				}
			});
			 // Disabled so the user cannot drag it; it only displays run time against life.
			 seekBar.setEnabled(false);
			popupWindow = new PopupWindow(addLayoutParent, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			// A non-null background drawable, even one without a bitmap, lets the popup close on
			// outside touches and the back key on older Android versions.
			popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));   
			popupWindow.getContentView().setFocusableInTouchMode(true); 
			popupWindow.getContentView().setFocusable(true); 
			popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
			popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
				}
			});
			// The run-time reply is handled as case 3, which then requests the filter life.
			url = "http://service.example/sensor/getDevBysn/"+SN;
			getRunTime(url, 3);
		}
		/**
		 * 请求运行时间或重置滤网时间，结果交给handler处理
		 * @param url
		 * @param msg
		 */
		private void getRunTime(String url,final int msg){
			FastHttp.ajaxGet(url, new AjaxCallBack() {

				@Override
				public void callBack(ResponseEntity response) {
					// Status 0 is success; any other status posts a null obj so the handler shows
					// the failure toast.
					switch (response.getStatus()) {
					case 0:
						response.getContentAsString();
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response.getContentAsString());
							Message message = new Message();
							message.obj = jsonObject;
							message.what = msg;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						Message message = new Message();
						message.obj = null;
						message.what = msg;
						handler.sendMessage(message);
						break;
					}
				}

			});
		}
		/**
		 * 获取滤网使用寿命
		 * 
		 * @param city
		 * @param msg
		 */
		private void getDevMeTime(String city,final int msg) {
			// When city is null nothing is sent and no message reaches the handler, so the seek
			// bar keeps its previous max.
			if (city != null) {
			
			url = "http://service.example/velvetor/get_city_info?city=" + city;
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
							message.what = msg;
							handler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						Message message = new Message();
						message.obj = null ;
						message.what = msg;
						handler.sendMessage(message);
						break;
					}
				}
			});
			}
		}
		public void showMyDialog(){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Stored in the field so handler case 4 can close it once the reset reply arrives.
			dialog = new Dialog(context,R.style.share_dialog);
			View viewLayout = inflater.inflate(R.layout.dialig_reset_layout, null);
			TextView btn_ok = (TextView) viewLayout.findViewById(R.id.dialog_btn_config);
			TextView btn_cancel = (TextView) viewLayout.findViewById(R.id.dialog_btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
				}
			});
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Resets the filter run time on the server; the reply is handled as case 4.
					// A Zigbee node is named by its MAC, as for its run time, not by its gateway.
					url = "http://service.example/velvetor/cleanHEPATime/"+(controlInfo.getShortSn().equals("") ? controlInfo.getSn() : controlInfo.getMac());
					getRunTime(url, 4);
				}
			});
			dialog.addContentView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setContentView(viewLayout);
			// Only the two buttons close it; touches outside are ignored.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			 
		}
		public void initControlTop() {
			
		}
	}
