/*
 * Shows a screen built from the location layout, with nothing set up beyond BaseActivity.
 */
package com.velvetor;

import android.os.Bundle;

import com.velvetor.base.BaseActivity;

public class DevSetupActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_layout);
	}
	
}
