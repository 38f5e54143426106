/*
 * Lets the user reorder five measurement labels for one device, whose serial number arrives as the
 * "sn" extra. The saved order is read from preferences under that serial number as '*'-joined
 * text, with a default order used when fewer than five parts are found. The labels sit in the
 * shared AppControlVariables.modeFunctionList, which the list adapter displays. On save, the
 * current order becomes a 12-byte command sent through CloudClient, and the same order is stored
 * back under the serial number.
 */
package com.velvetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.adapter.ListAdapter;
import com.velvetor.cloud.CloudClient;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppControlVariables;

import java.util.HashMap;

public class PriorityActivity extends Activity {
	private TextView saveTextView;
	private TextView exitTextView;
	private ListView sceneModeListView;
	private ListAdapter sceneModeListAdapter;
	private TextView priorityTextView1;
	private TextView priorityTextView2;
	private TextView priorityTextView3;
	private TextView priorityTextView4;
	private TextView priorityTextView5;
	
	
	private StringBuffer chooseBuffer;
	private MyPreference myPreference;
	private String SN;
	private String[] chooseStrings;
	/**
	 * The command sent on save; isNotEmpty fills all twelve bytes.
	 */
	byte[] data =new byte[12];
	
	/**
	 * Each of the five labels maps to a code from 0x31 to 0x35. A list entry that is not one of
	 * these keys yields null, and unboxing that into data throws NullPointerException.
	 */
	private HashMap<String, Byte> hashMap = new HashMap<String, Byte>();
	private byte[] priority = {0x31, 0x32, 0x33, 0x34, 0x35};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priority_layout);

		initView();
	}

	private void initView() {
		myPreference = new MyPreference(PriorityActivity.this);
		SN = getIntent().getStringExtra("sn");
		initListData();

		sceneModeListView = (ListView) findViewById(R.id.scene_mode_listview);
		// The adapter shows the shared list, so whatever order it holds at save time is the order
		// sent and stored.
		sceneModeListAdapter = new ListAdapter(PriorityActivity.this, AppControlVariables.modeFunctionList, R.layout.scene_listview_item_layout);
		sceneModeListView.setAdapter(sceneModeListAdapter);
		saveTextView = (TextView) findViewById(R.id.save_textView);
		exitTextView = (TextView) findViewById(R.id.exit_textView);

		exitTextView.setOnClickListener(clickListener);
		saveTextView.setOnClickListener(clickListener);
		
		hashMap.put("PM2.5", (byte)0x31);
		hashMap.put("二氧化碳", (byte)0x32);
		hashMap.put("TVOC", (byte)0x33);
		hashMap.put("温度", (byte)0x34);
		hashMap.put("湿度", (byte)0x35);
		initChoose();
	}

	private void initListData() {
		chooseBuffer = new StringBuffer();
		// Cleared first so that entries from an earlier visit are not added twice.
		AppControlVariables.modeFunctionList.clear();

		chooseBuffer.append(myPreference.getStringValue(SN));
		
		// "[*]" matches a literal asterisk. For example, "TVOC*PM2.5*温度*湿度*二氧化碳" yields five
		// labels, while any stored value with fewer than five parts is replaced by the default
		// order.
		String[] prioritys = chooseBuffer.toString().split("[*]");
		if (prioritys.length < 5) {
			prioritys = new String[]{"PM2.5","二氧化碳","TVOC","温度","湿度"};
		}
		for (int i = 0; i < prioritys.length; i++) {
			AppControlVariables.modeFunctionList.add(prioritys[i]);
		}
		
	}

	private void initChoose() {

		if (chooseStrings != null && chooseStrings.length == 5) {
			priorityTextView1.setText(chooseStrings[0]);
			priorityTextView2.setText(chooseStrings[1]);
			priorityTextView3.setText(chooseStrings[2]);
			priorityTextView4.setText(chooseStrings[3]);
			priorityTextView5.setText(chooseStrings[4]);
		}
	}

	private boolean isNotEmpty() {

		chooseBuffer = new StringBuffer();
		// command 0x1D 0x04, then the five priority codes, each followed by 0x00
		data[0] = 0x1D;
		data[1] = 0x04;
		// The list needs at least five entries. For the order PM2.5, TVOC, 温度, 湿度, 二氧化碳 the bytes
		// are 1D 04 31 00 33 00 34 00 35 00 32 00.
		data[2] = hashMap.get(AppControlVariables.modeFunctionList.get(0));
		data[3] = 0x00;
		data[4] = hashMap.get(AppControlVariables.modeFunctionList.get(1));
		data[5] = 0x00;
		data[6] = hashMap.get(AppControlVariables.modeFunctionList.get(2));
		data[7] = 0x00;
		data[8] = hashMap.get(AppControlVariables.modeFunctionList.get(3));
		data[9] = 0x00;
		data[10] = hashMap.get(AppControlVariables.modeFunctionList.get(4));
		data[11] = 0x00;
		
		// The same labels are joined with '*', the format initListData splits when the screen
		// opens again.
		chooseBuffer.append(AppControlVariables.modeFunctionList.get(0)+"*");
		chooseBuffer.append(AppControlVariables.modeFunctionList.get(1)+"*");
		chooseBuffer.append(AppControlVariables.modeFunctionList.get(2)+"*");
		chooseBuffer.append(AppControlVariables.modeFunctionList.get(3)+"*");
		chooseBuffer.append(AppControlVariables.modeFunctionList.get(4));
		

		return true;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.save_textView:
				if (isNotEmpty()) {
					// The target is "D" plus the serial number without its first character, so
					// "A123" becomes "D123". The order is stored only after the send call returns,
					// and the screen closes either way.
					CloudClient.sendByteClientSocket("D" + SN.substring(1, SN.length()), data);
					myPreference.commitStringValue(SN, chooseBuffer.toString());
				}
				finish();
				break;
			case R.id.exit_textView:
				finish();
				break;
			default:
				break;
			}
		}
	};

}
