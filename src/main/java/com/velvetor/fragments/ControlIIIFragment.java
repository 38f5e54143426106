/*
 * Drives the control screen for one device, picked by its position in ControlDBtoMap.controllist.
 * It sends command codes through CloudClient and redraws the power, mode and side buttons from
 * status frames that reach its Handler. MainActivity must call onMainCloud first: that stores the
 * activity, list index and device type, then posts message 5001 so updateCloud builds the send
 * key, the zigbee frame and the weather and top-bar helpers. Each click sends a command, plays a
 * feedback animation and blocks further clicks until message 5002 or an animation end restores the
 * listeners. Message 4 decodes a status frame into model, and initMode turns that mode into flags,
 * icons and expand or collapse animations.
 */
package com.velvetor.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.velvetor.util.AppConstants;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.RunTimeUtil;
import com.velvetor.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlIIIFragment extends Fragment implements MainActivity.OnMainListener {

	private LayoutInflater inflater;
	private RelativeLayout offLayout, newfunLayout, onLayout, layout;
	private LinearLayout weatherLayout, controlTopLayout;
	private ImageView menuImageView, directionImageView, powerImageView, newfunbgImageView,
			newfunImageView, openbgImageView, openImageView, closeImageView, closebgImageView,retomeImageView;
	private Dialog retomeDialog,loadingDialog;
	private TextView titleTextView, loadingTextView;
	private Animation powerAnimation;
	/**
	 * width is the screen width in pixels and sizes the power area and every animation offset.
	 * position indexes controllist. type above 58 selects the zigbee frame. model holds the last
	 * reported mode code. loadNum is the loading dialog's countdown in seconds.
	 */
	private int width, loadNum,position, runtime,model,type,clickView;
	private View rootView;
	/**
	 * Rest positions of the three side layouts, read by initXY and used as the start or end point
	 * of the expand and collapse animations.
	 */
	private float newFunX, newFunY, newFunOpenX, newFunOpenY, onX, onY, onOpenX, onOpenY,
			offX, offY, offOpenX, offOpenY;
	private AnimationSet outscaleAnimationSet;
	/**
	 * The sets ending in 1 expand the side buttons and those ending in 2 collapse them; each is
	 * rebuilt on every call.
	 */
	private AnimatorSet newfunAnimatorSet1, newfunAnimatorSet2, onAnimatorSet1, onAnimatorSet2,
			offAnimatorSet1, offAnimatorSet2;
	private MainActivity mActivity;
	/**
	 * isOpen mirrors power on, newfunIsopen and clearIsopen mirror the two sub-modes, and
	 * buttonOpen records whether the side buttons are currently expanded.
	 */
	private boolean isOpen,newfunIsopen,clearIsopen,buttonOpen;
	/**
	 * data is a two-byte command whose byte 1 is overwritten with each code before sending.
	 * zigbeeData is a copy of AppConstants.ZIGBEE with the device short address at indexes 3 and 4
	 * and the command at 6 and 7.
	 */
	private byte [] data = { 0x1d, 0x09 },shortData,zigbeeData;
	/**
	 * sendSN is the key CloudClient sends to. bwdSN is the bound sensor's serial and is "" when no
	 * sensor is bound.
	 */
	private String SN,sendSN,bwdSN = "";

	private WeatherInterface weatherInterface;

	/**
	 * rootView is inflated only once and reused, but initView runs on every call, so listeners,
	 * flags and the power icon reset each time the view is recreated. mActivity is assigned only
	 * in onMainCloud, so that call must come first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_iii_layout, null);
		}
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ControlIIIFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Refreshes only when position still falls inside the list and the fragment is visible.
		 // This avoids an index error after the list shrinks.
		 if(ControlDBtoMap.controllist.size() > position && !isHidden()){
		 updateCloud();
		 }
		MobclickAgent.onPageStart("ControlIIIFragment");
	}
	
	/**
	 * Reads the selected device's serial and short serial, then builds the send key and the zigbee
	 * frame. It sets the title, looks up the bound sensor serial and recreates the arrival,
	 * weather and top-bar helpers.
	 */
	private void updateCloud(){
		
        String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
        SN = ControlDBtoMap.controllist.get(position).getSn();
        
        // Example: short serial "1A2B" becomes bytes 0x1A, 0x2B, which are copied into
        // zigbeeData[3] and [4], and the key becomes "D/" plus the full serial.
        if(!shortString.equals("")){
            shortData = Utils.hexStringToBytes(shortString);
            zigbeeData = AppConstants.ZIGBEE.clone();
            zigbeeData[3] = shortData[0];
            zigbeeData[4] = shortData[1];
            sendSN = "D/" + SN;
        }else{
            // Without a short serial, the first character of SN is replaced by "D", so "A123"
            // becomes "D123"; zigbeeData stays unset on this path.
            sendSN = "D" + SN.substring(1, SN.length());
        }
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		
			if (SN != null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {
				Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null,
						DBMeta.SN + " = ?", new String[] { SN }, null);
				// The cursor must be moved onto the first row before getString. With no row,
				// bwdSN is "" (no sensor).
				cursor.moveToNext();
				if (cursor.getCount() != 0) {
					bwdSN = cursor.getString(2);
				} else {
					bwdSN = "";
				}
				cursor.close();

				// The helper is given this fragment's handler and the send key built above.
				ControlArrived arrived = new ControlArrived(mActivity, handler,sendSN);
				arrived.inflateControlArrived();
				
				// Built with false here; updateWeather rebuilds it with true.
				weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN,false);
				weatherInterface.initHttpWeather();
				// bindSensorInterface is passed in so the top bar can trigger updateWeather after
				// a sensor binding changes.
				ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity,
						controlTopLayout, ControlDBtoMap.controllist.get(position),bindSensorInterface);
				controlTopInterface.initControlTop();
			}
	}

	/**
	 * Binds views and click handlers, sizes the power area and resets the state flags to off.
	 */
	private void initView() {
		
		buttonOpen = false;
		
		layout = (RelativeLayout) rootView.findViewById(R.id.power_layout);
		
		directionImageView = (ImageView) rootView.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		// A square of three quarters of the screen width minus 20 px: with width 1080 this gives
		// 810 - 20 = 790 px per side.
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		layout.setLayoutParams(params);

		newfunLayout = (RelativeLayout) rootView.findViewById(R.id.newfun_layout);
		newfunbgImageView = (ImageView) rootView.findViewById(R.id.newfun_bg_imageView);
		newfunImageView = (ImageView) rootView.findViewById(R.id.newfun_imageView);

		onLayout = (RelativeLayout) rootView.findViewById(R.id.open_clear_layout);
		openbgImageView = (ImageView) rootView.findViewById(R.id.open_bg_imageView);
		openImageView = (ImageView) rootView.findViewById(R.id.open_imageView);

		offLayout = (RelativeLayout) rootView.findViewById(R.id.close_clear_layout);
		closebgImageView = (ImageView) rootView.findViewById(R.id.close_bg_imageView);
		closeImageView = (ImageView) rootView.findViewById(R.id.close_imageView);

		retomeImageView = (ImageView) rootView.findViewById(R.id.remote_imageView);
		retomeImageView.setOnClickListener(clickListener);
		
		newfunLayout.setOnClickListener(clickListener);
		onLayout.setOnClickListener(clickListener);
		offLayout.setOnClickListener(clickListener);

		weatherLayout = (LinearLayout) rootView.findViewById(R.id.weather_layout);
		controlTopLayout = (LinearLayout) rootView.findViewById(R.id.control_top_layout);

		powerImageView = (ImageView) rootView.findViewById(R.id.power_imageView);
		powerImageView.setOnClickListener(clickListener);

		// Fades from 1 to 0.4 over 400 ms and repeats three times in reverse: four runs, 1600 ms
		// in all, ending back at full opacity.
		powerAnimation = new AlphaAnimation(1, (float) 0.4);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);
		
		isOpen = false;
		newfunIsopen = false;
		clearIsopen = false;
		
		// The off icon matches the reset flags, so the screen shows off until a status frame
		// arrives.
		powerImageView.setImageResource(R.drawable.on_off_2);
	}

	/**
	 * Callback handed to ControlTopInterface. It re-reads the bound sensor serial from column 2
	 * and reloads the weather. When no row exists, the previous bwdSN is kept rather than cleared.
	 */
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {

		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null,
					DBMeta.SN + " = ?", new String[] { SN }, null);
			cursor.moveToNext();
			if (cursor.getCount() != 0) {
				bwdSN = cursor.getString(2);
			}
			cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN,true);
			weatherInterface.initHttpWeather();
		}

	};

	/**
	 * Shared by the main buttons and by the two items of the remote dialog, so every button is
	 * routed by view id. Each command code matches a mode value handled in initMode: 0x02, 0x03,
	 * 0x0a (10), 0x0b (11) and 0x42 (66).
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clickView = v.getId();
			switch (v.getId()) {
			case R.id.direction_imageView:
				Intent intent = new Intent(mActivity, SystemSetupActivity.class);
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.menu_imageView:
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.power_imageView:
				clearAnim();
				powerImageView.startAnimation(powerAnimation);
				// Devices with type above 58 take the zigbee frame, with 0xa4 at index 6 and the
				// code at index 7. Others take the two-byte data frame, with the code at index 1.
				if (type > 58) {
					if (isOpen) {
						// When power is on, 0x03 is sent to turn it off; when off, 0x02 turns it
						// on.
						zigbeeData[6] = (byte) 0xa4;
						zigbeeData[7] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					} else {
						zigbeeData[6] = (byte) 0xa4;
						zigbeeData[7] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}
				}else{
					if (isOpen){
						data[1] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, data);
					}else{
						data[1] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}
				// Block further clicks until message 5002 re-enables them
				handler.removeMessages(5002);
				newfunLayout.setOnClickListener(null);
				onLayout.setOnClickListener(null);
				offLayout.setOnClickListener(null);				
				powerImageView.setOnClickListener(null);
				// Because older 5002 messages were removed above, the 1500 ms delay counts from
				// this click. Only 5002 re-enables the power button.
				handler.sendEmptyMessageDelayed(5002, 1500);
				break;
			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			case R.id.newfun_layout:
				clearAnim();
				initAnimation(newfunbgImageView);
				if (type > 58) {
					// When the mode is already on, this sends 0x03, the same code as power off;
					// otherwise it sends 0x0a.
					if (newfunIsopen) {
						zigbeeData[6] = (byte) 0xa4;
						zigbeeData[7] = 0x03;
					} else {
						zigbeeData[6] = (byte) 0xa4;
						zigbeeData[7] = 0x0a;
					}
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					if (newfunIsopen) {
						data[1] = 0x03;
					} else {
						data[1] = 0x0a;
					}				
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			// Sends 0x0b, reported back as mode 11.
			case R.id.open_clear_layout:
				clearAnim();
				initAnimation(openbgImageView);
				if (type > 58) {
					zigbeeData[6] = (byte) 0xa4;
					zigbeeData[7] = 0x0b;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);					
				}else{
					data[1] = 0x0b;				
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			// Sends 0x0a, the same code used to start mode 10.
			case R.id.close_clear_layout:
				clearAnim();
				initAnimation(closebgImageView);
				
				if (type > 58) {
					zigbeeData[6] = (byte) 0xa4;
					zigbeeData[7] = 0x0a;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x0a;				
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			// Sends 0x42, then opens the 20-second loading dialog. A status of 66 closes that
			// dialog early in initMode.
			case R.id.clean_retome:
				if (type > 58) {
					zigbeeData[6] = (byte) 0xa4;
					zigbeeData[7] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x42;				
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				showRetomeLoadingDialog();
				retomeDialog.cancel();
				break;
			// Sends 0x43 and closes the dialog without a loading countdown.
			case R.id.clear_retome:							
				if (type > 58) {
					zigbeeData[6] = (byte) 0xa4;
					zigbeeData[7] = 0x43;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x43;				
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				retomeDialog.cancel();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Builds a new dialog on every call. The clean and clear items use clickListener, so they
	 * reach the clean_retome and clear_retome cases.
	 */
	public void showRetomeDialog() {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		retomeDialog  = new Dialog(mActivity, R.style.share_dialog);		
		
		View layout = inflater.inflate(R.layout.retome_dialog_layout,null);
		
		TextView cleanRetomeTextView = (TextView) layout.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView = (TextView) layout.findViewById(R.id.clear_retome);

		cleanRetomeTextView.setOnClickListener(clickListener);
		clearRetomeTextView.setOnClickListener(clickListener);
		
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);		
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				retomeDialog.cancel();
			}
		});
				 
		retomeDialog .addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		retomeDialog .setContentView(layout);
		
		// The dialog can only be closed through its buttons.
		retomeDialog .setCanceledOnTouchOutside(false);
		
		retomeDialog .show();
	}

	/**
	 * Shows a spinning dialog with a seconds countdown driven by message 6. The dialog closes when
	 * the count drops below zero or when mode 66 arrives.
	 */
	public void showRetomeLoadingDialog() {
		loadNum = 20;
		// The first tick comes after 1 s. The text shows 20, then 19 and so on down to 0, and the
		// dialog closes on the twenty-first tick, about 21 s after opening.
		handler.sendEmptyMessageDelayed(6, 1000);

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loadingDialog = new Dialog(mActivity, R.style.share_dialog);

		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		
		ImageView retomeImageView = (ImageView) layout.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_animation);
		operatingAnim.setInterpolator(new LinearInterpolator());
		retomeImageView.setAnimation(operatingAnim);

		loadingTextView = (TextView) layout.findViewById(R.id.loading_textView);				
		loadingTextView.setText(loadNum + "");

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.cancel();
			}
		});

		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);

		loadingDialog.setCanceledOnTouchOutside(false);

		loadingDialog.show();
	}
	
	/**
	 * Plays the press feedback on one background image: a scale animation combined with an alpha
	 * pulse from 1 to 0.2, 300 ms per run, four runs. It also locks the three side layouts and the
	 * power button, as the power click does.
	 */
	private void initAnimation(View view) {
		Animation outscaleAnimation = AnimationUtils.loadAnimation(
				mActivity, R.anim.image_out_scale_animation);
		AlphaAnimation scaleAnimation = new AlphaAnimation(1, (float) 0.2);
		scaleAnimation.setDuration(300);
		scaleAnimation.setRepeatCount(3);
		scaleAnimation.setRepeatMode(Animation.REVERSE);
		// true makes the children share the set's interpolator.
		outscaleAnimationSet = new AnimationSet(true);		
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(scaleAnimation);
		view.startAnimation(outscaleAnimationSet);
		// When the scale animation ends, the three side layouts are re-enabled. The power button
		// waits for message 5002.
		outscaleAnimation.setAnimationListener(animationListener);
		
		handler.removeMessages(5002);
		newfunLayout.setOnClickListener(null);
		onLayout.setOnClickListener(null);
		offLayout.setOnClickListener(null);				
		powerImageView.setOnClickListener(null);
		handler.sendEmptyMessageDelayed(5002, 1500);
	}

	/**
	 * Stops any running feedback on the three backgrounds so a new press or state starts from
	 * rest.
	 */
	private void clearAnim() {
		newfunbgImageView.clearAnimation();
		openbgImageView.clearAnimation();
		closebgImageView.clearAnimation();
	}

	/**
	 * Records the rest positions of the three side layouts before any expand animation moves them.
	 */
	private void initXY(){
		newFunX = newfunLayout.getX();
		newFunY = newfunLayout.getY();
		onX = onLayout.getX();
		onY = onLayout.getY();
		offX = offLayout.getX();
		offY = offLayout.getY();
	}
	
	/**
	 * Expands the side buttons over 800 ms. Example with width 1080: the mode button shrinks to
	 * 0.8 and moves 154 px left and 154 px down. The open button moves 36 px right and 180 px up;
	 * the close button moves 245 px right and 83 px down. Both fade to full opacity.
	 */
	private void initOpenAnimSet(View newfunView, View onView, View offView) {
		
		// The rest positions are captured only while newFunX is still 0, so later calls reuse the
		// first reading instead of the moved positions.
		if(newFunX == 0){
			initXY();
		}		
		ObjectAnimator openAnimator1 = ObjectAnimator.ofFloat(newfunView, "scaleX",
				new float[] { 1, (float) 0.8 });
		ObjectAnimator openAnimator2 = ObjectAnimator.ofFloat(newfunView, "scaleY",
				new float[] { 1, (float) 0.8 });
		ObjectAnimator openAnimator3 = ObjectAnimator.ofFloat(newfunView, "x", new float[] {
				newFunX, newFunX - width/7 });
		ObjectAnimator openAnimator4 = ObjectAnimator.ofFloat(newfunView, "y", new float[] {
				newFunY, newFunY  + width/7});
		newfunAnimatorSet1 = new AnimatorSet();
		// The chained play and with calls make all four animators start together.
		newfunAnimatorSet1.play(openAnimator1).with(openAnimator2);
		newfunAnimatorSet1.play(openAnimator2).with(openAnimator3);
		newfunAnimatorSet1.play(openAnimator3).with(openAnimator4);
		newfunAnimatorSet1.setDuration(800);
		newfunAnimatorSet1.start();

		openAnimator3 = ObjectAnimator.ofFloat(onView, "x", new float[] { onX,
				onX + width / 30 });
		openAnimator4 = ObjectAnimator.ofFloat(onView, "y",
				new float[] { onY, onY - width / 6 });
		ObjectAnimator openAnimatorAlpha = ObjectAnimator.ofFloat(onView, "alpha",
				new float[] { 1 });
		onAnimatorSet1 = new AnimatorSet();
		onAnimatorSet1.play(openAnimator3).with(openAnimator4).with(openAnimatorAlpha);
		onAnimatorSet1.setDuration(800);
		onAnimatorSet1.start();
		// Set before the animation ends, so a status arriving mid-animation already counts the
		// buttons as expanded.
		buttonOpen = true;
		// The three side layouts become clickable again only when the open button finishes moving.
		onAnimatorSet1.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				newfunLayout.setOnClickListener(clickListener);
				onLayout.setOnClickListener(clickListener);
				offLayout.setOnClickListener(clickListener);
			}
				
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});

		  openAnimator3 = ObjectAnimator.ofFloat(offView, "x", new float[] { offX, (int) (offX + width / 4.4) });
		  openAnimator4 = ObjectAnimator.ofFloat(offView, "y", new float[] { offY, offY + width / 13 });
		  openAnimatorAlpha =  ObjectAnimator.ofFloat(offView, "alpha", new float[] { 1 });
		  offAnimatorSet1 = new AnimatorSet();
		  offAnimatorSet1.play(openAnimator3).with(openAnimator4).with(openAnimatorAlpha);
		  offAnimatorSet1.setDuration(800);
		  offAnimatorSet1.start();
	}

	/**
	 * Reverses initOpenAnimSet with the same offsets. The mode button grows back to 1, and the two
	 * other buttons fade to 0.2 on their way back to rest.
	 */
	private void initCloseAnimSet(View newfunView, View onView, View offView) {

		if(newFunX == 0){
			initXY();
		}
		ObjectAnimator closeAnimator1 = ObjectAnimator.ofFloat(newfunView, "scaleX",
				new float[] { (float) 0.8, 1 });
		ObjectAnimator closeAnimator2 = ObjectAnimator.ofFloat(newfunView, "scaleY",
				new float[] { (float) 0.8, 1 });
		ObjectAnimator closeAnimator3 = ObjectAnimator.ofFloat(newfunView, "x", new float[] {
				newFunX - width/7, newFunX });
		ObjectAnimator closeAnimator4 = ObjectAnimator.ofFloat(newfunView, "y", new float[] {
				newFunY  + width/7,  newFunY });
		newfunAnimatorSet2 = new AnimatorSet();
		newfunAnimatorSet2.play(closeAnimator1).with(closeAnimator2);
		newfunAnimatorSet2.play(closeAnimator2).with(closeAnimator3);
		newfunAnimatorSet2.play(closeAnimator3).with(closeAnimator4);
		newfunAnimatorSet2.setDuration(800);
		newfunAnimatorSet2.start();


		closeAnimator3 = ObjectAnimator.ofFloat(onView, "x", new float[] { onX + width / 30, onX });
		closeAnimator4 = ObjectAnimator.ofFloat(onView, "y",
				new float[] { onY - width / 6, onY });
		ObjectAnimator closeAnimatorAplha = ObjectAnimator.ofFloat(onView, "alpha",
				new float[] { (float) 0.2 });
		onAnimatorSet2 = new AnimatorSet();
		onAnimatorSet2.play(closeAnimator3).with(closeAnimator4);
		// Linking the y animator with alpha keeps all three animators starting together.
		onAnimatorSet2.play(closeAnimator4).with(closeAnimatorAplha);
		onAnimatorSet2.setDuration(800);
		onAnimatorSet2.start();

		  closeAnimator3 = ObjectAnimator.ofFloat(offView, "x", new float[] { (int) (offX + width / 4.4), offX });
		  closeAnimator4 = ObjectAnimator.ofFloat(offView, "y", new float[] { offY + width / 13, offY });
		  closeAnimatorAplha =  ObjectAnimator.ofFloat(offView, "alpha", new float[] { (float) 0.2 });
		  offAnimatorSet2 = new AnimatorSet();
		  offAnimatorSet2.play(closeAnimator3).with(closeAnimator4).with(closeAnimatorAplha);
		  offAnimatorSet2.setDuration(800);
		  offAnimatorSet2.start();
		  // Cleared at once and again at the end, so initMode sees the collapse as done while it
		  // is still running.
		  buttonOpen = false;
		  offAnimatorSet2.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					buttonOpen = false;
					newfunLayout.setOnClickListener(clickListener);
					onLayout.setOnClickListener(clickListener);
					offLayout.setOnClickListener(clickListener);
				}
					
				@Override
				public void onAnimationCancel(Animator arg0) {
					
				}
			});

	}

	/**
	 * Applies the last reported mode. 3 is off, 2 is on with no sub-mode, 10 and 11 are the two
	 * sub-modes. 10 and 11 expand the side buttons, 3 collapses them, and any other value only
	 * clears the feedback animations.
	 */
	private void initMode(){		
		
		// 66 equals 0x42, the code sent by clean_retome. A 66 only closes the loading dialog, if
		// this phone opened one, and leaves the power and button state untouched.
		if(model == 66){
			if(loadingDialog != null)
				loadingDialog.cancel();
		}else{
		
		clearAnim();
		
		switch (model) {
		case 3:
			isOpen = false;
			newfunIsopen = false;
			clearIsopen = false;

			powerImageView.setImageResource(R.drawable.on_off_2);
			// Collapses only when expanded, so a repeated off status plays no animation.
			if(buttonOpen){ 
				  initCloseAnimSet(newfunLayout, onLayout, offLayout); 
				  newfunImageView.setImageResource(R.drawable.newfun_1); 
				  }
			break;
		// Only the power flag and icon change; the side buttons stay as they were.
		case 2:
			isOpen = true;
			powerImageView.setImageResource(R.drawable.on_off_1);
			break;
		case 10:
			isOpen = true;
			newfunIsopen = true;
			clearIsopen = false;
			powerImageView.setImageResource(R.drawable.on_off_1);
			// Expands only once. If already expanded, it just restores the side clicks, which a
			// press may have removed.
			if(!buttonOpen){
			    initOpenAnimSet(newfunLayout, onLayout, offLayout);
			    newfunImageView.setImageResource(R.drawable.newfun_2); 
			    }else{
			    	newfunLayout.setOnClickListener(clickListener);
					onLayout.setOnClickListener(clickListener);
					offLayout.setOnClickListener(clickListener);
			    }
			openImageView.setImageResource(R.drawable.open_clear_1);
			closeImageView.setImageResource(R.drawable.close_clear_2);
			break;
		// Same as mode 10, but the open and close icons are swapped and clicks are restored even
		// while the expand animation is running.
		case 11:
			isOpen = true;
			newfunIsopen = true;
			clearIsopen = true;
			powerImageView.setImageResource(R.drawable.on_off_1);
			if(!buttonOpen){
			    initOpenAnimSet(newfunLayout, onLayout, offLayout);
			    newfunImageView.setImageResource(R.drawable.newfun_2); 
			    }else{
			    	newfunLayout.setOnClickListener(clickListener);
					onLayout.setOnClickListener(clickListener);
					offLayout.setOnClickListener(clickListener);
			    }
			openImageView.setImageResource(R.drawable.open_clear_2);
			closeImageView.setImageResource(R.drawable.close_clear_1);
			newfunLayout.setOnClickListener(clickListener);
			onLayout.setOnClickListener(clickListener);
			offLayout.setOnClickListener(clickListener);
			break;			
		default:
			break;
		}}
	}
	
	/**
	 * Handles messages on the main thread. 3 is run-time JSON, 4 is a status frame, 6 is the
	 * countdown tick, 9 and 5000 are weather, 5001 is a device refresh and 5002 unlocks the
	 * buttons.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 3:
				if (null != msg.obj) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						// Expects an object with Successful and, in msg, the keys sn and
						// DevRunTime.
						if (jsonObject.getBoolean("Successful")) {
							jsonObject = jsonObject.getJSONObject("msg");
							// Every list entry whose serial equals msg's sn gets the new run time,
							// including duplicates.
							for(int i = 0; i < ControlDBtoMap.controllist.size(); i ++){
								if(ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn"))){
									ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:// 获取实时状态模式

			      byte [] backBytes = (byte [])msg.obj;   
						
						// The first byte selects the frame layout. 1 is a 6-byte status with the
						// mode at index 2. 0x68 is a 19-byte zigbee frame. 0x43 carries an error
						// code in byte 1. Any other first byte is taken as the mode itself. A
						// frame of the wrong length leaves model unchanged.
						switch (backBytes[0]) {			
						case 1:
							if(backBytes.length == 6){
							model = backBytes[2];
							runtime = RunTimeUtil.getRunTimes(backBytes);
							}
							break;
						case 0x68: // ZIGBEE 透传
							if(backBytes.length == 19){
		  						// Bytes 3 and 4 hold the sender's short address. Frames for other
		  						// zigbee devices do not match shortData and leave model unchanged.
		  						byte[] reback = { backBytes[3], backBytes[4] };
		  						if (Utils.bytesToHexString(reback).equals(Utils.bytesToHexString(shortData))) {
		  							// Bytes are signed in Java, so 0xd1 reads as -47; adding 256
		  							// gives 209 (0xd1) for the switch.
		  							int cmd = (backBytes[6] < 0)? (backBytes[6] + 256): backBytes[6];
		  							switch (cmd) {
									case 0xd1: // 控制命令
										model = backBytes[8];
										runtime = RunTimeUtil.getZigbeeRunTimes(backBytes);
										break;
									case 0xd2:
										model = 2;
										break;
									case 0xd3:
										model = 3;
										break;
									default:
										// Any other command carries the mode in byte 7.
										model = backBytes[7];
										break;
									}
		  							
	  							} 
							}
							break;
						case 0x43:
							weatherInterface.showError(backBytes[1]);
							break;
						default:
							model = backBytes[0];
							break;
						}
						// Runs after every frame, including errors and unmatched frames, so the
						// last known mode is applied again.
						initMode();
						break;
			case 9:
				weatherInterface.initIIIWeather(msg);
				break;
			case 5000:
				weatherInterface.initIIIOutWeather();
				break;
			// One countdown step per second. The remove call keeps only this chain alive if a
			// second dialog scheduled another tick.
			case 6:
				handler.removeMessages(6);
				loadNum --;
				if(loadNum < 0){
					loadingDialog.cancel();
				}else{
					loadingTextView.setText(loadNum + "");
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			case 5001:
				updateCloud();
				break;
			// Ends the click lock set by a power press or initAnimation, restoring all four
			// buttons.
			case 5002:
				newfunLayout.setOnClickListener(clickListener);
				onLayout.setOnClickListener(clickListener);
				offLayout.setOnClickListener(clickListener);				
				powerImageView.setOnClickListener(clickListener);
				break;
			}
		}

	};
	
	/**
	 * Attached to the scale part of the press feedback. It re-enables the three side layouts when
	 * the scale part finishes.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {		
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			newfunLayout.setOnClickListener(clickListener);
			onLayout.setOnClickListener(clickListener);
			offLayout.setOnClickListener(clickListener);
		}
	};
	
	@Override
	public void onMainAction() {
		// Loads the outdoor weather 500 ms later through message 5000.
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	/**
	 * Must be called before the view is created, since it is the only place mActivity is assigned.
	 * The refresh itself is posted as 5001, so it runs after this call returns.
	 */
	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		this.type = type;
		mActivity = (MainActivity) activity;
		this.position = position;
		// position must be a valid index into controllist, or this call fails before anything is
		// posted.
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		handler.sendEmptyMessage(5001);
	}
}
