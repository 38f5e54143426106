package com.velvetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 使用说明：shows the manual page of the device type given as the String extra "type", from the
 * app's assets (instructions/<type>.html).
 */
public class InstructionsWebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions_web_layout);
		((TextView) findViewById(R.id.title_textView)).setText("使用说明");
		((ImageView) findViewById(R.id.back_imageView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/instructions/" + getIntent().getStringExtra("type") + ".html");
	}
}
