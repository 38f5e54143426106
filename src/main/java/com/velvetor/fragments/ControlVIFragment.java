/*
 * Drives the control screen for one appliance. It sends command codes through CloudClient and
 * redraws the power and mode buttons from the mode code the device reports back. The host activity
 * must first call onMainCloud with a list position and device type, which posts message 5001 so
 * updateCloud reads the device's serials from ControlDBtoMap.controllist, builds the destination
 * and frames, and starts the reply listener, weather and top-bar views. Device replies reach the
 * handler as message 4 and become the model field, which initMode turns into button images. Taps
 * write a command code into one of two shared frames, and a shared animation listener detaches the
 * six control buttons while a press animation plays, reattaching them through message 5002.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.interfaces.BindSensorInterface;
import com.velvetor.interfaces.ControlTopInterface;
import com.velvetor.interfaces.WeatherInterface;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppConstants;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.RunTimeUtil;
import com.velvetor.util.ShowDialogUtils;
import com.velvetor.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MainActivity.OnMainListener so the activity can push device selection through
 * onMainCloud and weather refreshes through onMainAction.
 */
public class ControlVIFragment extends Fragment implements MainActivity.OnMainListener{

	private View rootView;
	private LayoutInflater inflater;
	private ImageView retomeImageView;
	private LinearLayout layout;
	private ImageView powerImageView,onespeedImageView,twospeedImageView,threespeedImageView,fourspeedImageView,
	onespeedbgImageView,twospeedbgImageView,threespeedbgImageView,fourspeedbgImageView,sleepImageView,sleepbgImageView;
	private ShowDialogUtils dialogUtils;
	private TextView titleTextView;
	private ImageView menuImageView,setDeImageView,directionImageView,shareImageView,addSensorImageView;
	private LinearLayout weatherLayout,controlTopLayout;
	private TextView warningTextView;
	private LinearLayout warningLayout;
	private MainActivity mActivity;
	private int i;
	private WeatherInterface weatherInterface;
	/**
	 * Full serial of the selected entry, refreshed from controllist in updateCloud; also the key
	 * for the bind-table lookups.
	 */
	private String SN;
	private Dialog retomeDialog;
	private boolean isOpen;
	private TextView loadingTextView;
	private Dialog loadingDialog;
	private static final int REBACK=10001;
	private static final int CLICK=10002;
	/**
	 * model holds the last mode code read from a device reply and drives initMode; runtime is
	 * parsed from replies; loadNum is the countdown shown in the loading dialog.
	 */
	private int model,runtime,loadNum;
	private String mPageName;
	private AnimationSet outscaleAnimationSet;
	private Animation powerAnimation;
	private int width;
	private MyPreference myPreference ;
	/**
	 * position indexes ControlDBtoMap.controllist; a type above 58 sends every command in
	 * zigbeeData instead of data.
	 */
	private int position,type;
	/**
	 * Destination passed to CloudClient and ControlArrived, built in updateCloud from SN.
	 */
	private String sendSN;
	/**
	 * shortData is the two-byte short address decoded from the entry's short serial; zigbeeData
	 * carries it at indexes 3 and 4 and each command at indexes 6 and 7.
	 */
	private byte[]shortData,zigbeeData;
	/**
	 * Serial read from column 2 of the bind table and handed to WeatherInterface.
	 */
	private String bwdSN="";
	/**
	 * Two-byte frame for devices with type 58 or below; only index 1 is rewritten per tap, so
	 * between taps it still holds the last code sent.
	 */
	private byte[]data = {0x1D,0x09};
	
	/**
	 * All screen updates pass through this handler: 3 is a runtime JSON reply, 4 a device reply in
	 * bytes, 6 a countdown tick, 9 and 5000 weather, 5001 a refresh and 5002 re-enabling buttons.
	 */
	private Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			// The msg.DevRunTime value is copied into every controllist entry whose serial equals
			// msg.sn; a missing key throws JSONException, which is only printed.
			case 3:
				if(msg.obj==null)return;
				 JSONObject jsonObject;
				try {
					
				     jsonObject = new JSONObject(msg.obj.toString());
				     if(jsonObject.getBoolean("Successful")){
				    	 
				    	 jsonObject=jsonObject.getJSONObject("msg");
				    	 for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
				    		 if(ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn"))){
				    			 ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
				    		 }
							
						}
				     }
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				//接收消息
				byte[] data = (byte[]) msg.obj;
				// The local data shadows the field of the same name; its first byte selects how
				// the reply is read.
				switch (data[0]) {
				case 0x01:
					// Only a six-byte status reply sets model from index 2; other lengths keep the
					// previous model but still redraw.
					if(data.length==6){
						model=data[2];
						runtime=RunTimeUtil.getRunTimes(data);
					}

					initMode();
					break;
				case 0x43://错误指令返回
					// The second reply byte goes to the weather view as the error code, then the
					// buttons are redrawn from the unchanged model.
					weatherInterface.showError(data[1]);
					initMode();
					break;
				case 0x68:
					// Only 19-byte frames whose bytes 3 and 4 match this device's shortData,
					// compared as hex strings, change model; any other frame just redraws.
					if(data.length==19){
						byte[]reback={data[3],data[4]};
						String rebackString = Utils.bytesToHexString(reback);
						String valueString = Utils.bytesToHexString(shortData);
						if(rebackString.equals(valueString)){
							int cmd = data[6];
							// Java bytes are signed, so a command byte 0xD1 arrives as -47 and
							// adding 256 gives 209, which matches case 0xd1.
							if (cmd<0) {
							cmd=data[6]+256;
							}
							// 0xd1 reads mode from index 8 plus the runtime, 0xd2 and 0xd3 force
							// on (2) and off (3), and any other command reads mode from index 7.
							switch (cmd) {
								case 0xd1://开关机状态返回
									model = data[8];
									runtime=RunTimeUtil.getZigbeeRunTimes(data);
									break;
								case 0xd2:
									model = 2;
									break;
								case 0xd3:
									model = 3;
									break;
								default:
									model = data[7];
									break;
							}
						}
					}
					initMode();
					break;
				default:
					// A reply led by any other byte is taken as the mode itself; for example a
					// first byte 0x42 makes initMode close the countdown dialog.
					model = data[0];
					initMode();
					break;
				}
				
				break;
			case 6:
				// Removing pending ticks first keeps a single one-second chain running even if
				// showRetomeLoadingDialog posted another.
				handler.removeMessages(6);
				loadNum--;
				// Starting from 20, the text steps 19 down to 0 one second apart and the dialog is
				// cancelled on the tick after 0, about 21 seconds after it opened.
				if(loadNum<0){
					loadingDialog.cancel();
					return;
				}
				loadingTextView.setText(loadNum+"");
				handler.sendEmptyMessageDelayed(6, 1000);
				break;
			case 9:
				weatherInterface.initWeather(msg);
				break;
			case 5000:
				weatherInterface.initOutWeather();
				break;
			case 5001:
				// Posted by onMainCloud, so the refresh runs here after mActivity, position and
				// type are set.
				updateCloud();
				break;
			case 5002:
				// Reattaches the six control buttons that unClick detached; the remote, menu,
				// direction and warning views are never detached.
				powerImageView.setOnClickListener(clickListener);
				sleepImageView.setOnClickListener(clickListener);
				onespeedImageView.setOnClickListener(clickListener);
				twospeedImageView.setOnClickListener(clickListener);
				threespeedImageView.setOnClickListener(clickListener);
				fourspeedImageView.setOnClickListener(clickListener);
				break;
			default:
				break;
			}
    	}
    };
	/**
	 * Callback handed to ControlTopInterface that re-reads the bound serial for SN and rebuilds
	 * the weather view; when no row matches, bwdSN keeps its previous value instead of being
	 * cleared.
	 */
	BindSensorInterface bindSensorInterface=new BindSensorInterface(){
		@Override
		public void updateWeather() {
		    Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN+" = ?", new String[]{SN}, null);
		    cursor.moveToNext();
		    // On an empty cursor moveToNext leaves no current row, so column 2 is read only when
		    // the count is non-zero.
		    if (cursor.getCount()!=0) {
		    	bwdSN=cursor.getString(2);
			}
		    cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN, false);
			weatherInterface.initHttpWeather();
		}
	};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
		// The inflated view is kept across view recreation, yet initView still runs each time,
		// re-finding views and re-setting listeners.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_vi_layout, null);
		}
		// mActivity is assigned only in onMainCloud, so that callback has to run before this view
		// is created.
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
    }

	@Override
	public void onPause() {
		super.onPause();
		  MobclickAgent.onPageEnd(mPageName); 
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only while visible and while position is a valid index, since updateCloud
		// reads controllist at that position.
		if (!isHidden() && ControlDBtoMap.controllist.size()>position) {
			 updateCloud();
		}
	  MobclickAgent.onPageStart(mPageName);
	}

	/**
	 * Rebuilds everything tied to the entry at position: destination, frames, title, bind lookup,
	 * reply listener, weather and top bar.
	 */
	private void updateCloud() {
		String shortString=ControlDBtoMap.controllist.get(position).getShortSn();
		SN=ControlDBtoMap.controllist.get(position).getSn();
		// A non-empty short serial is decoded into shortData, whose indexes 0 and 1 are copied
		// into the frame, so it must yield at least two bytes.
		if (!shortString.equals("")) {
			shortData=Utils.hexStringToBytes(shortString);
			// A copy of AppConstants.ZIGBEE, so the bytes written into zigbeeData here and in the
			// click handler stay this screen's.
			zigbeeData=AppConstants.ZIGBEE.clone();
			zigbeeData[3]=shortData[0];
			zigbeeData[4]=shortData[1];
			sendSN="D/"+SN;
		}
		else {
			// Without a short serial the first character of SN is replaced by D, e.g. SN X1234
			// gives D1234; an empty SN would throw on this substring.
			sendSN="D"+SN.substring(1, SN.length());
		}
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		// Looks up the bound sensor serial, starts ControlArrived on sendSN with this handler, and
		// rebuilds the weather and top-bar views for the selected entry.
		if (SN!=null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {
            Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN+" = ?", new String[]{SN}, null);
            cursor.moveToNext();
            if (cursor.getCount()!=0) {
		    	bwdSN=cursor.getString(2);
			} else {
				bwdSN="";
			}
            cursor.close();
            ControlArrived arrived=new ControlArrived(mActivity, handler, sendSN);
            arrived.inflateControlArrived();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN, false);
			weatherInterface.initHttpWeather();
			ControlTopInterface controlTopInterface=new ControlTopInterface(mActivity, controlTopLayout, ControlDBtoMap.controllist.get(position), bindSensorInterface);	
			controlTopInterface.initControlTop();
		}	
	}
	
	/**
	 * Binds every view once per view creation and routes all taps to clickListener.
	 */
	private void initView() {
		myPreference=new MyPreference(mActivity);
		layout=(LinearLayout)rootView.findViewById(R.id.cross_layout);
		directionImageView=(ImageView)rootView.findViewById(R.id.direction_imageView);
		menuImageView=(ImageView)rootView.findViewById(R.id.menu_imageView);
		titleTextView=(TextView)rootView.findViewById(R.id.title_textView);
		controlTopLayout=(LinearLayout)rootView.findViewById(R.id.control_top_layout);
		warningLayout=(LinearLayout)rootView.findViewById(R.id.warning_layout);
		warningTextView=(TextView)rootView.findViewById(R.id.warning_textView);
		sleepImageView=(ImageView)rootView.findViewById(R.id.sleep_imageView);
		onespeedImageView=(ImageView)rootView.findViewById(R.id.one_speed_imageView);
		onespeedbgImageView=(ImageView)rootView.findViewById(R.id.one_speed_bg_imageView);
		twospeedImageView=(ImageView)rootView.findViewById(R.id.two_speed_imageView);
		twospeedbgImageView=(ImageView)rootView.findViewById(R.id.two_speed_bg_imageView);
		threespeedImageView=(ImageView)rootView.findViewById(R.id.three_speed_imageView);
		threespeedbgImageView=(ImageView)rootView.findViewById(R.id.three_speed_bg_imageView);
		fourspeedImageView=(ImageView)rootView.findViewById(R.id.four_speed_imageView);
		fourspeedbgImageView=(ImageView)rootView.findViewById(R.id.four_speed_bg_imageView);
		powerImageView=(ImageView)rootView.findViewById(R.id.power_imageView);
		weatherLayout=(LinearLayout)rootView.findViewById(R.id.weather_layout);
		retomeImageView=(ImageView)rootView.findViewById(R.id.remote_imageView);
		retomeImageView.setOnClickListener(clickListener);
		sleepImageView.setOnClickListener(clickListener);
		onespeedImageView.setOnClickListener(clickListener);
		twospeedImageView.setOnClickListener(clickListener);
		threespeedImageView.setOnClickListener(clickListener);
		fourspeedImageView.setOnClickListener(clickListener);
		powerImageView.setOnClickListener(clickListener);
		warningTextView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		// The control pad is kept square at three quarters of the screen width minus 20 pixels,
		// e.g. a width of 1080 gives 790 by 790.
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layout.getLayoutParams();
		params.height=(int)(width*0.75)-20;
		params.width=(int)(width*0.75)-20;
		layout.setLayoutParams(params);
		// The animations must exist before the first tap, and initMode draws the buttons from
		// whatever model holds at this point.
		initAnimation();
		initMode();
	}
	/**
	 * isOpen is set only in the listed cases and is read by the power tap, so an unlisted code
	 * leaves it unchanged.
	 */
	private void initMode(){
		// Model 0x42 (66) is the same value the clean_retome button sends. Receiving it closes the
		// countdown dialog, if one was shown, instead of redrawing buttons.
		if (model==0x42) {
			if (loadingDialog!=null) {
				loadingDialog.cancel();
			}
		}
		else {
			clearButton();
			// Model codes: 2 means on, 3 means off, 6, 7 and 8 light the high, medium and low
			// speed buttons, 9 lights the fourth button, and 14 lights the defrost (sleep) button. Any
			// other code leaves everything cleared.
			switch (model) {
			case 2:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				break;
			case 3:
				isOpen=false;
				powerImageView.setImageResource(R.drawable.on_off_2);
				break;
			case 6:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				threespeedImageView.setImageResource(R.drawable.highspeed2);
				break;
			case 7:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				twospeedImageView.setImageResource(R.drawable.mediumspeed2);
				break;
			case 8:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				onespeedImageView.setImageResource(R.drawable.lowspeed2);
				break;
			case 9:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				fourspeedImageView.setImageResource(R.drawable.sleep2);
				break;
			case 14:
				isOpen=true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				sleepImageView.setImageResource(R.drawable.chushaungmoshi_111);
				break;

			default:
				break;
			}
		}

	}
	/**
	 * Resets all five mode buttons to their unselected images and stops their animations before
	 * initMode lights one.
	 */
	private void clearButton(){
		sleepImageView.setImageResource(R.drawable.chushaungmoshi_222);
		onespeedImageView.setImageResource(R.drawable.lowspeed1);
		twospeedImageView.setImageResource(R.drawable.mediumspeed1);
		threespeedImageView.setImageResource(R.drawable.highspeed1);
		fourspeedImageView.setImageResource(R.drawable.sleep1);
		clearAnim();
	}
	/**
	 * Both press animations fade over 400 ms and repeat three times in reverse, about 1.6 seconds
	 * in total; the speed-button set also plays the loaded scale animation, and both share
	 * animationListener.
	 */
	private void initAnimation(){
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.image_out_scale_animation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(Animation.REVERSE);	
		outscaleAnimationSet=new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);
		outscaleAnimationSet.setAnimationListener(animationListener);
		powerAnimation=new AlphaAnimation(1f, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);
		powerAnimation.setAnimationListener(animationListener);
	}
	/**
	 * Offers two remote actions that are routed through clickListener: clean sends 66 and opens
	 * the countdown, clear sends 67; cancel only closes the dialog.
	 */
	public void showRetomeDialog(){
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		retomeDialog = new Dialog(mActivity,R.style.share_dialog);
		View layout = inflater.inflate(R.layout.retome_dialog_layout, null);
		TextView cleanRetomeTextView=(TextView)layout.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView=(TextView)layout.findViewById(R.id.clear_retome);
		cleanRetomeTextView.setOnClickListener(clickListener);
		clearRetomeTextView.setOnClickListener(clickListener);
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				retomeDialog.cancel();	
			}
			
		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT)); 
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show(); 
	}
	/**
	 * Starts a 20-second countdown driven by handler message 6; the dialog closes when the count
	 * runs out, when cancel is tapped, or when initMode sees model 0x42.
	 */
	public void showRetomeLoadingDialog(){
		loadNum=20;
		handler.sendEmptyMessageDelayed(6 ,1000);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity,R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView=(ImageView)layout.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
		 LinearInterpolator lin = new LinearInterpolator();
		 operatingAnim.setInterpolator(lin);
		 retomeImageView.setAnimation(operatingAnim);
		 loadingTextView=(TextView)layout.findViewById(R.id.loading_textView);
		 loadingTextView.setText(loadNum+"");
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadingDialog.cancel();	
			}
		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT , LayoutParams.WRAP_CONTENT)); 
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show(); 
	}
	
	/**
	 * Each control tap animates its button, then sends one code: 8, 7, 6 and 9 for the four speed
	 * buttons, 14 for sleep, 2 or 3 for power, and 66 or 67 from the remote dialog. With type
	 * above 58 the code goes into zigbeeData index 7 with 0xA4 at index 6; otherwise it goes into
	 * data index 1.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			case R.id.one_speed_imageView:
				onespeedbgImageView.startAnimation(outscaleAnimationSet);
				// This branch uses zigbeeData, which updateCloud builds only for an entry with a
				// non-empty short serial.
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=8;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=8;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				break;
			case R.id.four_speed_imageView:
				fourspeedbgImageView.startAnimation(outscaleAnimationSet);
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=9;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}
				else {
					data[1]=9;
					CloudClient.sendByteClientSocket(sendSN,data);
				}			
				break;
			case R.id.sleep_imageView:
				sleepImageView.startAnimation(powerAnimation);
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=14;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=14;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				break;
			case R.id.two_speed_imageView:
				twospeedbgImageView.startAnimation(outscaleAnimationSet);
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=7;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=7;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				break;
			case R.id.three_speed_imageView:
				threespeedbgImageView.startAnimation(outscaleAnimationSet);
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=6;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=6;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				break;
			case R.id.power_imageView:
				powerImageView.startAnimation(powerAnimation);
				// isOpen follows the last reported mode, so a tap sends off (3) when the button
				// shows on and on (2) otherwise; the image changes only once a reply arrives.
				if (isOpen) {
					if (type>58) {
						zigbeeData[6]=(byte) 0xA4;
						zigbeeData[7]=3;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else {
						data[1]=3;
						CloudClient.sendByteClientSocket(sendSN,data);
					}					
				}else {
					if (type>58) {
						zigbeeData[6]=(byte) 0xA4;
						zigbeeData[7]=2;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else {
						data[1]=2;
						CloudClient.sendByteClientSocket(sendSN,data);
					}				
					}				
				break;
			case R.id.menu_imageView:
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView:
				// The setup screen is started through the activity with request code 1, so any
				// result is delivered to the activity.
				Intent intent = new Intent(mActivity, SystemSetupActivity.class);
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.clean_retome:
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=66;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=66;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				retomeDialog.cancel();
				showRetomeLoadingDialog();
				break;
			case R.id.clear_retome:
				if (type>58) {
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=67;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					data[1]=67;
					CloudClient.sendByteClientSocket(sendSN,data);
				}				
				retomeDialog.cancel();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Stops the press animations on the power, sleep and four speed background views.
	 */
	private void clearAnim(){
		powerImageView.clearAnimation();
		sleepImageView.clearAnimation();
		onespeedbgImageView.clearAnimation();
		twospeedbgImageView.clearAnimation();
		threespeedbgImageView.clearAnimation();
		fourspeedbgImageView.clearAnimation();
	}
	/**
	 * Detaches only the six control buttons, so menu, direction, remote and warning stay tappable
	 * during an animation.
	 */
	private void unClick(){
		powerImageView.setOnClickListener(null);
		sleepImageView.setOnClickListener(null);
		onespeedImageView.setOnClickListener(null);
		twospeedImageView.setOnClickListener(null);
		threespeedImageView.setOnClickListener(null);
		fourspeedImageView.setOnClickListener(null);
	}
	/**
	 * Shared by both press animations: buttons are detached when one starts and reattached 200 ms
	 * after it ends through message 5002, so taps during the fade send nothing.
	 */
	private Animation.AnimationListener animationListener=new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			unClick();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.sendEmptyMessageDelayed(5002, 200);
		}
	};
	/**
	 * Delays the outside-weather refresh by 500 ms by posting message 5000.
	 */
	@Override
	public void onMainAction() {
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	/**
	 * Stores the activity, position and type, asks the activity for weather for the entry's IP,
	 * and posts 5001 so updateCloud runs on the handler instead of inside this call.
	 */
	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		mActivity=(MainActivity)activity;
		this.position=position;
		this.type=type;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		handler.sendEmptyMessage(5001);
	}
	
}
