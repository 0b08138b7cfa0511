/*
 * Binds a JSONArray of user objects to rows showing name, presence avatar, status text and remark,
 * and wires a click on each row. In transpond mode a click hands the user to the hosting Chat
 * activity, which sends content to that user. Otherwise a click opens ServiceDetail for the user
 * and hides the search dialog if one was given. The constructor used decides which behaviour
 * applies and whether a dialog is present.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.Chat;
import com.teltetec.activity.R;
import com.teltetec.activity.ServiceDetail;
import com.teltetec.activity.dialog.SearchDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray users;
	private SearchDialog searchDialog;

	/**
	 * When true, bindClick casts context to Chat while binding each row, so this mode needs a Chat
	 * as its context.
	 */
	private boolean transpondMode = false;

	@Override
	public Object getItem(int position) {
		return getUser(position);
	}

	public UserListAdapter(Context context, JSONArray users) {
		this.context = context;
		this.users = users;
	}

	public UserListAdapter(Context context, JSONArray users,
			SearchDialog dialog) {
		this.context = context;
		this.users = users;
		searchDialog = dialog;
	}

	public UserListAdapter(Context context, JSONArray users,
			SearchDialog dialog, boolean transpond) {
		this.context = context;
		this.users = users;
		searchDialog = dialog;
		transpondMode = transpond;
	}

	@Override
	public int getCount() {
		return users.length();
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	public JSONObject getUser(int postion) {
		JSONObject user = null;
		try {
			// getJSONObject throws for an index out of range or a non-object element; the
			// exception is printed and null is returned.
			user = users.getJSONObject(postion);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new UserViewHolder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.service_child_item, null);

			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.friend_img);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.friend_name);
			viewHolder.stateView = (TextView) convertView
					.findViewById(R.id.friend_state);
			viewHolder.remarkView = (TextView) convertView
					.findViewById(R.id.friend_remark);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (UserViewHolder) convertView.getTag();
		}
		final JSONObject json = getUser(position);

		viewHolder.nameView.setText(json.optString("realname", ""));

		int state = json.optInt("state", 0);
		// States 2 and 3 get the normal avatar; every other value, including a missing state read
		// as 0, gets the other avatar. The status line shows the user's remark when that key is
		// present, and the bracketed default for the state only when it is absent.
		if (state == 2) {
			viewHolder.avatar.setImageResource(R.drawable.touxiang);
			viewHolder.stateView.setText(json.optString("remark", "[在线]"));
		} else if (state == 3) {
			viewHolder.avatar.setImageResource(R.drawable.touxiang);
			viewHolder.stateView.setText(json.optString("remark", "[离开]"));
		} else {
			viewHolder.avatar.setImageResource(R.drawable.touxiang_no);
			viewHolder.stateView.setText(json.optString("remark", "[离线]"));
		}

		// Shows the same remark as the status line, with an empty default instead of a bracketed
		// one.
		viewHolder.remarkView.setText(json.optString("remark", ""));
		// 绑定点击事件
		bindClick(convertView, json);
		return convertView;
	}

	private void bindClick(View convertView, final JSONObject json) {
		if (transpondMode) {
			final Chat chat = (Chat) context;
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						chat.sendContentToUser(context, json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes cid as "group", uid as "user" and realname to ServiceDetail, using 0
					// or an empty string for missing keys.
					Intent intent = new Intent(context, ServiceDetail.class);
					Bundle bundle = new Bundle();
					bundle.putInt("group", json.optInt("cid", 0));
					bundle.putInt("user", json.optInt("uid", 0));
					bundle.putString("realname", json.optString("realname", ""));
					intent.putExtras(bundle);
					context.startActivity(intent);
					// searchDialog is null when one of the constructors without a dialog was used.
					if (searchDialog != null) {
						searchDialog.hide();
					}
				}
			});
		}
	}

	public class UserViewHolder {
		ImageView avatar;// 头像
		TextView nameView;// 用户名
		TextView stateView; // 状态
		TextView remarkView;// 描述
	}
}
