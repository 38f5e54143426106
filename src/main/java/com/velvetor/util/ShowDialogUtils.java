/*
 * Builds and shows the app's modal dialogs, and each one follows the same steps: inflate a layout
 * into a Dialog with the share_dialog style, wire a cancel view, turn off cancelling on outside
 * touch, then show it. showListDialog stores its type in DIALOGTYPE, and the one shared
 * itemClickListener switches on that field. A tap then opens the sensor-binding confirmation (type
 * 0), runs a settings action (type 1) or picks a priority (type 2). The instance keeps dialog,
 * arrayList and SN between calls: showInfoDialog reads the arrayList that a type-0 list filled and
 * cancels that list's dialog. The send paths build their topics from SN, which only the SN
 * constructors set. Two static helpers stand apart: one shows a folder-move dialog, the other
 * returns an unshown loading dialog.
 */
package com.velvetor.util;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.PriorityActivity;
import com.velvetor.R;
import com.velvetor.TimingActivity;
import com.velvetor.adapter.AddSensorAdapter;
import com.velvetor.adapter.DialogListAdapter;
import com.velvetor.adapter.MoveFolderAdapter;
import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.fragments.DevListFragment;
import com.velvetor.interfaces.BindSensorInterface;
import com.velvetor.preference.MyPreference;

import java.util.ArrayList;

public class ShowDialogUtils {

	/**
	 * Written by showListDialog and read by itemClickListener on every tap. The same value indexes
	 * titles, so only 0, 1 or 2 are valid, and any other type throws at titles[type].
	 */
	private int DIALOGTYPE = 0;
	private Context context;
	/**
	 * The TextView that a type-2 pick writes into. It comes from the two-argument constructor, and
	 * showListDialog replaces it only for type 1.
	 */
	private TextView textView;
	private String[] titles = { "\u84dd\u8d1d\u5217\u8868", "\u667a\u80fd\u8bbe\u7f6e", "\u4f18\u5148\u7ea7\u9009\u62e9" };
	/**
	 * May be null; the binding then still happens, but no refresh callback runs.
	 */
	private BindSensorInterface bindSensorInterface;

	public ShowDialogUtils(Context context) {
		this.context = context;
	}

	public ShowDialogUtils(Context context, TextView textView) {
		this.context = context;
		this.textView = textView;
	}

	public ShowDialogUtils(Context context, String SN) {
		this.context = context;
		this.SN = SN;
	}

	public ShowDialogUtils(Context context, String SN,
			BindSensorInterface bindSensorInterface) {
		this.context = context;
		this.SN = SN;
		this.bindSensorInterface = bindSensorInterface;
	}

	/**
	 * The latest list dialog. The tap handlers and showInfoDialog's confirm button cancel it, so
	 * they rely on a showListDialog call on this instance having set it.
	 */
	Dialog dialog;

	/**
	 * The list argument feeds only types 1 and 2. Type 0 ignores it and builds its rows from
	 * ControlDBtoMap.controllist.
	 */
	public void showListDialog(ArrayList<String> list, int type,
			TextView textView) {
		this.DIALOGTYPE = type;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.add_sensor_layout, null);
		TextView titleTextView = (TextView) layout.findViewById(R.id.title_name);
		titleTextView.setText(titles[type]);
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		ListView listView = (ListView) layout.findViewById(R.id.add_listView);
		// One listener serves every list and reads DIALOGTYPE when the tap happens, so calling
		// showListDialog again on this instance changes how taps on an already open list are
		// handled.
		listView.setOnItemClickListener(this.itemClickListener);

		switch (type) {
		case 0: {
			// Type 0 keeps only devices of type 0x39 in a fresh arrayList, and tap positions index
			// this filtered list. If controllist holds types [0x39, 0x43, 0x39], arrayList gets
			// entries 0 and 2, so row 1 is controllist entry 2.
			arrayList = new ArrayList<ControlInfo>();
			for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
				if (ControlDBtoMap.controllist.get(i).getDevType() == 0x39) {
					arrayList.add(ControlDBtoMap.controllist.get(i));
				}
			}
			AddSensorAdapter adapter = new AddSensorAdapter(context, arrayList);
			listView.setAdapter(adapter);
		}
			break;
		case 1: {
			this.textView = textView;
			DialogListAdapter adapter = new DialogListAdapter(context, list);
			listView.setAdapter(adapter);
		}
			break;
		// Type 2 leaves this.textView as it is, so the textView argument is not used here and the
		// constructor's TextView receives the choice.
		case 2: {
			// Rows come from list, but taps read AppControlVariables.priorityChoiceList by position,
			// so callers must pass that same list.
			DialogListAdapter adapter = new DialogListAdapter(context, list);
			listView.setAdapter(adapter);
		}
			break;
		}
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Reloads the folders for the stored token before building the adapter, so the rows match
	 * ControlDBtoMap.folderArrayList, which the tap handler indexes by the same position.
	 */
	public static void showMoveDialog(final Context context, final Handler handler) {
		MyPreference myPreference = new MyPreference(context);
		String token = myPreference.getStringValue("token");
		ControlDBtoMap.inflateFolders(token, context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.add_sensor_layout, null);
		TextView titleTextView = (TextView) layout.findViewById(R.id.title_name);
		titleTextView.setText("\u6587\u4ef6\u5939");
		ListView listView = (ListView) layout.findViewById(R.id.add_listView);
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);

		MoveFolderAdapter adapter = new MoveFolderAdapter(context,
				ControlDBtoMap.folderArrayList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 移动选中的设备到所选文件夹
				String folder_id = String
						.valueOf(ControlDBtoMap.folderArrayList.get(position).folder_id);
				ControlInfo controlInfo;
				// Every device in DevListFragment.checkList gets the chosen folder id, written by
				// its SN. A device whose SN matches no row changes nothing.
				for (int i = 0; i < DevListFragment.checkList.size(); i++) {
					controlInfo = DevListFragment.checkList.get(i);
					ContentValues values = new ContentValues();
					values.put(DBMeta.FOLDER_ID, folder_id);
					context.getContentResolver().update(
							DBMeta.CONTROL_URI,
							values,
							DBMeta.SN + " =?",
							new String[] { controlInfo.getSn() });
					// A device moved to a folder other than AppControlVariables.FOLDERID is
					// dropped from controllist so the current folder's view stops listing it; a
					// move into the current folder keeps it.
					if (AppControlVariables.FOLDERID != ControlDBtoMap.folderArrayList
							.get(position).folder_id) {
						ControlDBtoMap.controllist.remove(controlInfo);
					}
				}

				// The handler gets UPDATE only after every checked row is updated.
				handler.sendEmptyMessage(DevListFragment.UPDATE);
				dialog.cancel();
			}
		});

		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	ArrayList<ControlInfo> arrayList;
	private Dialog infoDialog;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (DIALOGTYPE) {
			case 0:
				// The position indexes arrayList, which a type-0 showListDialog filled with the
				// 0x39 devices.
				showInfoDialog(position);
				break;
			case 1:
				// The position selects an action: row 0 opens timing, row 1 opens priority, row 2
				// sends data to the device.
				chooseSetDev(position);
				break;
			case 2:
				// The chosen entry is read before removal. Removing it from priorityChoiceList keeps
				// it from being offered again, and clearing the listener stops the TextView from
				// reopening the picker.
				textView.setText(AppControlVariables.priorityChoiceList.get(position));
				textView.setOnClickListener(null);
				AppControlVariables.priorityChoiceList.remove(position);
				dialog.cancel();
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			v.getId();
		}
	};

	/**
	 * Asks for confirmation before binding the arrayList entry at postion to this instance's SN.
	 * postion must be a valid index into arrayList, so this works only after a type-0
	 * showListDialog on the same instance.
	 */
	public void showInfoDialog(final int postion) {
		myPreference = new MyPreference(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoDialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.info_dialog_layout, null);
		TextView infoTextView = (TextView) layout.findViewById(R.id.info_name);
		infoTextView.setText("\u8bbe\u5907\u4e0e\u7a7a\u6c14\u68c0\u6d4b\u5668(" + arrayList.get(postion).getName()
				+ ")\u8054\u52a8");
		TextView configTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_config);
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.cancel();
			}

		});
		configTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the sensor SN to the device, then replaces this SN's binding by
				// delete-then-insert. This leaves one binding row per SN from this path.
				String sn = arrayList.get(postion).getSn();
				sendDzCode(sn);
				context.getContentResolver().delete(DBMeta.BIND_URI,
						DBMeta.SN + " = ?", new String[] { SN });
				// The row pairs two serials: SN is the device being configured, and BWDSN is the
				// chosen sensor's sn.
				ContentValues values = new ContentValues();
				values.put(DBMeta.SN, SN);
				values.put(DBMeta.BWDSN, arrayList.get(postion).getSn());
				context.getContentResolver().insert(DBMeta.BIND_URI, values);
				if (bindSensorInterface != null)
					bindSensorInterface.updateWeather();
				infoDialog.cancel();
				// Closes both the confirmation and the sensor list it was opened from.
				dialog.cancel();
			}
		});

		infoDialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		infoDialog.setContentView(layout);
		infoDialog.setCanceledOnTouchOutside(false);
		infoDialog.show();
	}

	private MyPreference myPreference;

	// 智能设置选项
	private void chooseSetDev(int position) {
		// Row 0 passes DevListFragment.position, not SN. Row 2 sends to "D" plus SN without its
		// first character, so "A123" becomes "D123". Rows 1 and 2 need SN, which the constructors
		// without an SN leave null.
		switch (position) {
		case 0:
			Intent intent = new Intent(context, TimingActivity.class);
			intent.putExtra("devPosition", DevListFragment.position);
			context.startActivity(intent);
			break;
		case 1:
			Intent priorityIntent = new Intent(context, PriorityActivity.class);
			priorityIntent.putExtra("sn", SN);
			context.startActivity(priorityIntent);
			break;
		case 2:
			CloudClient.sendByteClientSocket("D" + SN.substring(1, SN.length()), data);
			break;
		}
	}

	/**
	 * Device serial for topics and binding rows. Every send path takes substring(1), so SN must be
	 * non-null and non-empty, or the call throws.
	 */
	private String SN;
	/** Row 2's command; showCloseDialog sends its own {0x1D, 0x03} and leaves this as it is. */
	private byte[] data = { 0x1D, 0x04 };

	/**
	 * Draws SN as an image through CreateImage. If that returns null, the ImageView keeps whatever
	 * the layout gives it.
	 */
	public void showScanDialog() {
		myPreference = new MyPreference(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.scan_dialog_layout, null);

		myPreference.getStringValue(SN);
		ImageView imageView = (ImageView) layout.findViewById(R.id.code_image);
		CreateImage createImage = new CreateImage(SN);
		Bitmap bitmap = createImage.getCreateImage();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Shows a fixed message; confirming sends the two-byte close command to the same "D" topic
	 * that chooseSetDev uses.
	 */
	public void showCloseDialog() {
		myPreference = new MyPreference(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.delete_dialog_layout, null);
		TextView name = (TextView) layout
				.findViewById(R.id.dialog_network_tv_info);
		name.setText("\u8fd0\u884c\u8d85\u65f6");
		TextView infoTextView = (TextView) layout.findViewById(R.id.dialog_info);
		infoTextView.setText("\u8bf7\u53ca\u65f6\u66f4\u6362\u539f\u5382\u6ee4\u7f51\uff0c\u5426\u5219\u4f1a\u5bfc\u81f4\u4e8c\u6b21\u6c61\u67d3\uff0c\u5e76\u5f71\u54cd\u8bbe\u5907\u5bff\u547d\u3002");
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView configTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_config);
		configTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A command of its own, so row 2's data keeps its 0x04.
				byte[] close = { data[0], 0x03 };

				CloudClient.sendByteClientSocket("D" + SN.substring(1, SN.length()),
						close);
				dialog.cancel();
			}
		});

		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The payload is dzsn's bytes in the platform default charset with its first two bytes
	 * overwritten by 0x81, 0x02, so its length stays that of dzsn. A 10-character ASCII sn gives
	 * 10 bytes: the header, then characters 2 to 9. A dzsn shorter than two bytes makes arraycopy
	 * throw.
	 */
	private void sendDzCode(String dzsn) {
		String topics = "D" + SN.substring(1, SN.length());
		byte[] head = new byte[] { (byte) 0x81, 0x02 };

		byte[] sendData = dzsn.getBytes();
		System.arraycopy(head, 0, sendData, 0, head.length);
		CloudClient.sendByteClientSocket(topics, sendData);
	}

	/**
	 * Builds the loading dialog but does not show it; the caller shows and dismisses it. No cancel
	 * view is wired, and outside touches do not close it.
	 */
	public static Dialog showSaveDialog(Context context, String msg) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(context, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_dialog_layout, null);
		TextView infoTextView = (TextView) layout.findViewById(R.id.info_textView);
		infoTextView.setText(msg);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
