/*
 * Shows a grid of devices to configure, under a title bar with a menu button and a setup button,
 * and reports to the hosting MainActivity. onAttach stores the host both as MainActivity and as
 * ChooseListListenr, and any grid tap is forwarded to that listener. The menu button toggles the
 * activity's sliding menu, and the setup button launches SystemSetupActivity. When the activity
 * calls onMainCloud, the fragment opens the sliding menu at once and again through its handler 80
 * ms later.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.adapter.ChooseAdapter;
import com.velvetor.cloud.CloudClient;

public class ChooseDevFragment extends Fragment implements
		CloudClient.PublishArrived, MainActivity.OnMainListener {
	private LayoutInflater inflater;
	private View rootView;
	private GridView gridView;
	private MainActivity mActivity;
	private ImageView menuImageView, directionImageView;
	private int width;
	private ChooseListListenr chooseListListenr;
	private TextView titleTextView;

	/**
	 * Ignores the message code and only opens the sliding menu; mActivity must already be set when
	 * a queued message runs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mActivity.getSlidingMenu().showMenu();
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		// The inflated view is kept across onCreateView calls, but initView still runs each time
		// and installs a fresh adapter and listeners on it.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.choose_dev_layout, null);
		}
		initView();
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity that also implements ChooseListListenr, or these casts
		// throw ClassCastException.
		mActivity = (MainActivity) activity;
		chooseListListenr = (ChooseListListenr) activity;
		super.onAttach(activity);
	}

	private void initView() {
		gridView = (GridView) rootView
				.findViewById(R.id.choose_dev_gridView);

		ChooseAdapter adapter = new ChooseAdapter(mActivity, gridView);
		gridView.setAdapter(adapter);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		directionImageView = (ImageView) rootView
				.findViewById(R.id.direction_imageView);

		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);

		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		titleTextView.setText("配置设备");

		gridView.setOnItemClickListener(itemClickListener);

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// The tapped position and id are ignored, so every cell triggers the same callback.
			chooseListListenr.onChooseListListenr();

		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.menu_imageView:
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView:
			
				Intent intent = new Intent(mActivity,SystemSetupActivity.class);
				// The activity starts it, so the result for request code 1 goes to MainActivity's
				// onActivityResult rather than to this fragment.
				mActivity.startActivityForResult(intent, 1);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		mActivity = (MainActivity) activity;
		mActivity.getSlidingMenu().showMenu();
		handler.sendEmptyMessageDelayed(1, 80);
		
	}

	@Override
	public void onMainAction() {

	}

	@Override
	public void publishArrived(String topicName, byte[] payload, int Qos,
			boolean retained) {
	}
}
