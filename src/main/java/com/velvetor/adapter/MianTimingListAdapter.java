/*
 * Binds a list of Timings to rows wrapped in a SliderView and passes row actions back to the
 * owning screen through a Handler. getView reuses a SliderView, keeping its child views in a
 * ViewHFolder tag, then fills in the name, time, sn, device name with power, and an on or off
 * background taken from the effe flag. Delete sends message 1 with the row index in arg1. The
 * switch button sends message 2 with the flipped flag in obj. Edit and the name area open
 * TimingSetupActivity with the row index. The adapter holds the caller's list itself, so indexes
 * in messages refer to that same list.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.TimingSetupActivity;
import com.velvetor.customView.SliderView;
import com.velvetor.util.Timings;

import java.util.ArrayList;

/**
 * 定时列表Adapter
 */
public class MianTimingListAdapter extends BaseAdapter {
	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 数据集合
	 */
	private ArrayList<Timings> arrayList;

	/**
	 * 布局加载器
	 */
	private LayoutInflater inflater;

	/**
	 * 通信控制器
	 */
	private Handler handler;

	public MianTimingListAdapter(Context cons, ArrayList<Timings> list,
			Handler handler) {
		context = cons;
		inflater = LayoutInflater.from(cons);
		arrayList = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int args) {
		return args;
	}

	@Override
	public long getItemId(int args) {
		return args;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHFolder vFolder = null;
		// The cast relies on every recycled convertView having been built here as a SliderView.
		SliderView sliderHolder = (SliderView) convertView;

		if (sliderHolder == null) {
			View itemView = inflater.inflate(R.layout.timing_item, null);
			sliderHolder = new SliderView(context);
			sliderHolder.setContentView(itemView);
			vFolder = new ViewHFolder();

			vFolder.nameTextView = (TextView) sliderHolder
					.findViewById(R.id.time_name_textView);
			// 定时时间
			vFolder.timeTextView = (TextView) sliderHolder
					.findViewById(R.id.time_textView);
			vFolder.snTextView = (TextView) sliderHolder
					.findViewById(R.id.time_sn_textView);
			vFolder.powerTextView = (TextView) sliderHolder
					.findViewById(R.id.power_mode_textView);
			vFolder.timeButton = (Button) sliderHolder
					.findViewById(R.id.time_button);
			vFolder.deleteTextView = (TextView) sliderHolder
					.findViewById(R.id.delete);
			vFolder.renameTextView = (TextView) sliderHolder
					.findViewById(R.id.rename_textView);
			vFolder.timeItemLayout = (LinearLayout) sliderHolder
					.findViewById(R.id.name_view);

			sliderHolder.setTag(vFolder);
		} else {
			vFolder = (ViewHFolder) sliderHolder.getTag();

		}
		// shrink() runs on every bind, for new and recycled rows alike, before the row is filled.
		sliderHolder.shrink();

		/**
		 * 编辑
		 */
		vFolder.renameTextView.setText("编辑");

		// A new listener is built on each bind because it captures this call's final position. It
		// also adds an SN extra that the name-area path does not send.
		vFolder.renameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 跳转至定时设置界面
				Intent intent = new Intent(context, TimingSetupActivity.class);
				intent.putExtra("SN", "");
				intent.putExtra("position", position);
				context.startActivity(intent);
			}
		});

		/**
		 * 删除
		 */
		vFolder.deleteTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the row index travels; the handler on the other side decides what deleting
				// means.
				Message message = new Message();
				message.what = 1;
				message.arg1 = position;
				handler.sendMessage(message);
			}
		});

		Timings timings = arrayList.get(position);
		vFolder.nameTextView.setText(timings.getTimeName());
		// The two values are joined as returned, with no padding added here, so 8 and 5 show as
		// 8:5.
		vFolder.timeTextView.setText(timings.getHour() + ":" + timings.getMinute());
		vFolder.snTextView.setText(timings.getSn());
		vFolder.powerTextView.setText(timings.getDevName() + " -- "
				+ timings.getPower());
		// The tags are reset on every bind because recycled views still carry the index of their
		// previous row, and the shared clickListener reads the row from them.
		vFolder.timeButton.setTag(position);
		vFolder.timeItemLayout.setTag(position);

		// parseBoolean yields true only for "true" in any letter case. Null or any other text
		// shows the off background.
		if (Boolean.parseBoolean(timings.getEffe())) {
			vFolder.timeButton.setBackgroundResource(R.drawable.on);
		} else {
			vFolder.timeButton.setBackgroundResource(R.drawable.off);
		}

		vFolder.timeButton.setOnClickListener(clickListener);

		vFolder.timeItemLayout.setOnClickListener(clickListener);

		return sliderHolder;
	}

	/**
	 * One listener serves both the switch button and the name layout, telling them apart by view
	 * id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int position = (Integer) arg0.getTag();
			switch (arg0.getId()) {
			case R.id.time_button:

				// 切换定时开关状态
				Message message = new Message();
				// The message carries the requested new state, the inverse of the stored flag. The
				// Timings entry is not changed here.
				boolean eff = Boolean.parseBoolean(arrayList.get(position)
						.getEffe());
				message.obj = !eff;
				message.arg1 = position;
				message.what = 2;
				handler.sendMessage(message);

				break;

			case R.id.name_view: // 跳转至定时设置界面
				Intent intent = new Intent(context, TimingSetupActivity.class);
				intent.putExtra("position", position);
				context.startActivity(intent);
				break;

			default:
				break;
			}
		};
	};

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();

			Message message = new Message();
			message.obj = isChecked;
			message.arg1 = position;
			message.what = 2;
			handler.sendMessage(message);
		}
	};

	public class ViewHFolder {
		/**
		 * 定时名称
		 */
		private TextView nameTextView;
		/**
		 * 定时时间
		 */
		private TextView timeTextView;

		private TextView snTextView;

		private TextView powerTextView;

		/**
		 * 定时开关
		 */
		private Button timeButton;

		private TextView deleteTextView;

		private TextView renameTextView;

		private LinearLayout timeItemLayout;
	}
}
