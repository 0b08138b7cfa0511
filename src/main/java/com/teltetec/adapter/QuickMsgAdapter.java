/*
 * Lists quick messages from a JSONArray of strings, one text row per element, and reuses recycled
 * rows through a view holder stored as the row's tag when the row is first inflated.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.activity.R;

import org.json.JSONArray;

public class QuickMsgAdapter extends BaseAdapter {

	private Context context;
	private JSONArray messages;

	public QuickMsgAdapter(Context context, JSONArray messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.length();
	}

	@Override
	public Object getItem(int position) {
		// optString returns an empty string when the index holds no value, and the text form of a
		// non-string element, so the String cast in getView holds.
		return messages.optString(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuickMsgViewHolder viewHolder;
		String msg = (String) getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_quickmsg, null);
			viewHolder = new QuickMsgViewHolder();
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.textView1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (QuickMsgViewHolder) convertView.getTag();
		}
		viewHolder.text.setText(msg);
		return convertView;
	}

	class QuickMsgViewHolder {
		TextView text;
	}
}
