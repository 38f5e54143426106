/*
 * Shows the message tips held in AppControlVariables.msgTip in a list under a fixed title, with a
 * label that appears only when there are no tips and a back button that closes the screen.
 */
package com.velvetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.adapter.DialogListAdapter;
import com.velvetor.util.AppControlVariables;

public class InfoTipActivity extends Activity {

	private ImageView backImageView;
	private TextView titleTextView;
	private TextView nomsgTextView;
	private ListView msgListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_tip_layout);
		initView();
		
		
	}
	
	private void initView()
	{
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		titleTextView = (TextView) findViewById(R.id.title_textView);
		nomsgTextView = (TextView) findViewById(R.id.no_message_textView);
		msgListView = (ListView) findViewById(R.id.msg_listView);
		// The no-message label is set only here, from the list size at creation; nothing in this
		// class updates it if the list changes while the screen is open.
		DialogListAdapter dialogListAdapter = new DialogListAdapter(this, AppControlVariables.msgTip);
		msgListView.setAdapter(dialogListAdapter);
		if(AppControlVariables.msgTip.size() > 0)
		{
			nomsgTextView.setVisibility(View.GONE);
		}
		else {
			nomsgTextView.setVisibility(View.VISIBLE);
		}
	
		titleTextView.setText("消息提醒");
		backImageView.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_imageView:
				
				// Finishes without setting a result, so the caller gets the default result.
				finish();
				
				break;
		
			default:
				break;
			}
			
		}
	};
	
}
