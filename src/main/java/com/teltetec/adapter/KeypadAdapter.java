package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.activity.R;

/**
 * The dial pad's keys, one TextView per grid cell, in the order Dial passes them
 * ("1" to "9", "*", "0", "#"). Dial maps a clicked position back to its key and tone.
 */
public class KeypadAdapter extends BaseAdapter {

	private Context context;
	private String[] keys;

	public KeypadAdapter(Context context, String[] keys) {
		this.context = context;
		this.keys = keys;
	}

	@Override
	public int getCount() {
		return keys.length;
	}

	@Override
	public Object getItem(int position) {
		return keys[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KeyViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.dial_item, null);
			viewHolder = new KeyViewHolder();
			viewHolder.text = (TextView) convertView
					.findViewById(R.id.textView1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (KeyViewHolder) convertView.getTag();
		}
		viewHolder.text.setText(keys[position]);
		return convertView;
	}

	class KeyViewHolder {
		TextView text;
	}
}
