/*
 * Shows the stored userId preference in the phone text view and closes the screen when the back
 * image is tapped.
 */
package com.velvetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvetor.preference.MyPreference;

/**
 * Personal centre: shows the signed-in account (the "userId" preference).
 */
public class PersonalCenterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center_layout);
		TextView phoneTextView = (TextView) findViewById(R.id.phone_textView);
		// The preference is read only at creation, so a later change shows only after the screen
		// is opened again.
		phoneTextView.setText(new MyPreference(this).getStringValue("userId"));
		findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
