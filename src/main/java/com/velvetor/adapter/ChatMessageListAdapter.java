/*
 * Binds each FeedBackMessage to one feedback_item_layout row that holds both bubbles, the user's
 * side and the reply side. The time is always set, and each bubble is hidden when its text is
 * empty.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.util.FeedBackMessage;

import java.util.List;

/**
 * Feedback as a chat: per message its time, the user's words and, once given, the reply.
 */
public class ChatMessageListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, so appended messages appear only after notifyDataSetChanged.
	 */
	private List<FeedBackMessage> list;

	public ChatMessageListAdapter(Context context, List<FeedBackMessage> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feedback_item_layout, parent, false);
		}
		FeedBackMessage message = list.get(position);
		((TextView) convertView.findViewById(R.id.feed_back_time_textView)).setText(message.time);
		((TextView) convertView.findViewById(R.id.tv_msg_content_mine)).setText(message.say);
		((TextView) convertView.findViewById(R.id.tv_msg_content_friend)).setText(message.reply);
		// Visibility is set both ways on every bind, because a recycled row may still carry an
		// earlier message's state. Empty or null text hides a bubble; for example, a message with
		// a say but no reply yet shows only the user's side.
		convertView.findViewById(R.id.rl_msg_mine).setVisibility(
				TextUtils.isEmpty(message.say) ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.rl_msg_friend).setVisibility(
				TextUtils.isEmpty(message.reply) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
