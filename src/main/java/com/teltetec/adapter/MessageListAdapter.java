/*
 * Shows the conversation list: each ChatMessage becomes a row with time, sender name, parsed last
 * message, an avatar chosen by state and an unread badge. The context must be a NavMessage whose
 * parent activity is a Nav. Binding a row that has unread messages asks that Nav to refresh its
 * unread indicator. Rows are recycled through a MessageHolder kept in the view tag.
 */
package com.teltetec.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.Nav;
import com.teltetec.activity.NavMessage;
import com.teltetec.activity.R;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.util.AppWatcher;
import com.teltetec.util.TimeUtil;

import java.util.List;

/**
 * 聊天记录列表适配器
 */
public class MessageListAdapter extends BaseAdapter {

	private Context context;
	private List<ChatMessage> messages;
	private Nav nav;
	private AppWatcher parser;
	
	public MessageListAdapter(Context context, List<ChatMessage> messages){
		this.messages = messages;
		this.context = context;
		this.parser = new AppWatcher(context);
		// Throws ClassCastException when the context is not a NavMessage or its parent is not a
		// Nav.
		this.nav = (Nav) ((NavMessage)context).getParent();
	}
	
	
	public int getCount() {
		// A null list is treated as empty.
		return this.messages == null ? 0 : this.messages.size();
	}


	public Object getItem(int position) {
		return getMessage(position);
	}


	public ChatMessage getMessage(int id){
		// Returns null when the list is null; getView then fails on the first field access, and
		// that exception is caught and printed.
		return this.messages == null ? null : this.messages.get(id);
	}
	
	/* 目前为位置 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View v, ViewGroup parent) {
		try {
			MessageHolder messageHolder = null;
			if (v == null) {
				messageHolder = new MessageHolder();
				v = LayoutInflater.from(context).inflate(R.layout.message_list, null);
				messageHolder.sidView = (TextView) v.findViewById(R.id.sid);
				messageHolder.avatarView = (ImageView) v.findViewById(R.id.touxiang);
				messageHolder.timeView = (TextView) v.findViewById(R.id.currenttime);
				messageHolder.typeView = (TextView) v.findViewById(R.id.from_type);
				messageHolder.memberView = (TextView) v.findViewById(R.id.from_member);
				messageHolder.nameView = (TextView) v.findViewById(R.id.name);
				messageHolder.contentView = (TextView) v.findViewById(R.id.message);
				messageHolder.unreadView = (TextView) v.findViewById(R.id.friend_news_num);
				v.setTag(messageHolder);
			} else {
				messageHolder = (MessageHolder) v.getTag();
			}

			ChatMessage msg = getMessage(position);
			messageHolder.sidView.setText(String.valueOf(msg.getId()));
			messageHolder.timeView.setText(TimeUtil.formatTimeOrDate(msg.getTimestamp()));
			messageHolder.typeView.setText(String.valueOf(msg.getFromType()));
			messageHolder.memberView.setText(String.valueOf(msg.getFromMember()));
			// A null name falls back to the sender member number.
			messageHolder.nameView.setText(msg.getName() == null ? String.valueOf(msg.getFromMember()) : msg.getName());
			messageHolder.contentView.setText(parser.parse(msg.getBody()));
			
			// State 104 gives touxiang1, state 1 gives touxiang_no, and any other state gives
			// touxiang.
			if (msg.getState() == 104){
				messageHolder.avatarView.setBackgroundResource(R.drawable.touxiang1);
			}else if (msg.getState() == 104 || msg.getState() == 1){
				messageHolder.avatarView.setBackgroundResource(R.drawable.touxiang_no);
			}else{
				messageHolder.avatarView.setBackgroundResource(R.drawable.touxiang);
			}
			// Zero hides the badge; counts up to 9 show as digits and anything larger as "9+", so
			// 12 shows "9+".
			if (msg.getUnread() == 0){
				messageHolder.unreadView.setVisibility(View.GONE);
			}else{
				messageHolder.unreadView.setVisibility(View.VISIBLE);
				// Called on every bind of a row with unread messages, so scrolling can call it
				// many times.
				nav.updateUnreadSign();	//更新未读信息提示
				if (msg.getUnread() <= 9){
					messageHolder.unreadView.setText(String.valueOf(msg.getUnread()));
				}else{
					messageHolder.unreadView.setText("9+");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}

	/**
	 * 消息列表 视图数据查询类
	 *
	 */
	public class MessageHolder {
		TextView sidView;
		ImageView avatarView;
		TextView unreadView;
		TextView timeView;
		TextView nameView;
		TextView contentView;
		TextView typeView;
		TextView memberView;
	}

}
