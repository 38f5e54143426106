/*
 * Fills the about layout's version line from this package's own versionName, read through
 * PackageManager, and closes the screen when the back image is tapped.
 */
package com.velvetor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class AboutBwdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_bwd_layout);
		TextView versionTextView = (TextView) findViewById(R.id.version_textView);
		// If the package lookup fails, the stack trace is printed and the version text keeps
		// whatever the layout gave it.
		try {
			versionTextView.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
