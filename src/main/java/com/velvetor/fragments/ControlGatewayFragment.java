/*
 * The main activity drives this fragment through onMainCloud. That call records the host activity
 * and the selected position, then opens the sliding menu after a 100 ms delay through the handler.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvetor.MainActivity;
import com.velvetor.R;

public class ControlGatewayFragment extends Fragment implements
		MainActivity.OnMainListener {
	private View rootView;
	private MainActivity mActivity;
	private int position;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// mActivity is assigned only in onMainCloud, so the handler relies on that call having
			// happened before the delayed message arrives.
			mActivity.getSlidingMenu().showMenu();
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return rootView;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.menu_imageView:
				// Closes the sliding menu back to the content when it is open, and opens it
				// otherwise.
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;

			default:
				break;
			}

		}
	};

	
	@Override
	public void onMainCloud(Activity activity, int position, int type) {

		mActivity = (MainActivity) activity;
		this.position = position;
		handler.sendEmptyMessageDelayed(1, 100);
	}

	@Override
	public void onMainAction() {

	}
}
