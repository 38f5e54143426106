/*
 * Grid taps start LocationActivity for a result under request code SETUP. Only that request coming
 * back with result code 1 makes this screen set 1 itself and finish. Any other result, such as a
 * cancel, leaves the grid showing for another choice.
 */
package com.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.adapter.ChooseAdapter;

/**
 * First step of the setup wizard: the device type. A type opens LocationActivity with its grid
 * index as "position" (9 = Zigbee gateway); a finished setup (result 1) is passed back.
 */
public class ChooseDevActivity extends Activity {
	private static final int SETUP = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_dev_activity_layout);
		((TextView) findViewById(R.id.location_title_textView)).setText("配置设备");
		ImageView backImageView = (ImageView) findViewById(R.id.location_back_imageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView gridView = (GridView) findViewById(R.id.choose_dev_gridView);
		// The adapter is given the grid itself so that it can size each cell from the column
		// width.
		gridView.setAdapter(new ChooseAdapter(this, gridView));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ChooseDevActivity.this, LocationActivity.class);
				intent.putExtra("position", position);
				startActivityForResult(intent, SETUP);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 is compared as a raw number, not RESULT_OK (which is -1), so a child that
		// ends with RESULT_OK does not close this screen.
		if (requestCode == SETUP && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
}
