/*
 * Renders a chat conversation. Each MessageBean becomes a left-side row when it was sent to the
 * session's own user, and a right-side row otherwise; right-side rows also show a send result and
 * a resend icon. The adapter must be built with the Chat activity as its context, and rows call
 * back into that activity's session and dialog methods. getView builds a holder, fills the shared
 * fields, then calls bindClicks to wire taps and long presses for the message's position.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.Chat;
import com.teltetec.activity.R;
import com.teltetec.storage.model.MessageBean;
import com.teltetec.util.AppWatcher;
import com.teltetec.util.TextViewUtil;
import com.teltetec.util.TimeUtil;

import java.util.List;

/**
 * 聊天列表适配器
 *
 */
public class ChatMessageAdapter extends BaseAdapter {

	private Context context;
	private AppWatcher parser;
	private List<MessageBean> messages;
	private LayoutInflater inflater;
	private Chat chat;
	
	public ChatMessageAdapter(Context context, List<MessageBean> messages){
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
		this.parser = new AppWatcher(context);
		// Throws ClassCastException when the context is not a Chat activity.
		this.chat = (Chat) context;
	}
	
	public int getCount() {
		return this.messages.size();
	}

	public Object getItem(int position) {
		return getMessage(position);
	}

	public MessageBean getMessage(int id){
		return messages.get(id);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View v, ViewGroup parent) {
		// Any exception is printed, and the method returns whatever v holds at that point: the
		// convertView argument if the failure came before inflation, otherwise a partly bound new
		// row.
		try {
			MessageBean msg = getMessage(position);
			boolean isServiceChat = false;
			// A new holder and a freshly inflated view are made on every call and convertView is
			// ignored, so a row built from the other side's layout is never reused.
			ChatHolder chatHolder = new ChatHolder();
			// A message addressed to the session's "user" (0 when missing) is incoming and shown
			// on the left; isServiceChat carries this to bindClicks.
			if (chat.session.optInt("user") == msg.getToMember()){
				v = inflater.inflate(R.layout.chat_item_left, null);
				isServiceChat = true;
			} else {
				v = inflater.inflate(R.layout.chat_item_right, null);
				chatHolder.resultImage = (ImageView) v.findViewById(R.id.result_img);
				chatHolder.resultText = (TextView) v.findViewById(R.id.result_txt);
				// Result 0 hides the failure icon and text. Code 6 shows a fixed offline text, 7
				// and 8 show the server's getResultTxt, and any other non-zero code shows a
				// generic send-failed text.
				if (msg.getResult() != 0){
					chatHolder.resultImage.setVisibility(View.VISIBLE);
					chatHolder.resultText.setVisibility(View.VISIBLE);
					switch (msg.getResult()) {
					case 6:
						chatHolder.resultText.setText("用户已下线！");
						break;
					case 7:
						chatHolder.resultText.setText(msg.getResultTxt());
						break;
					case 8:
						chatHolder.resultText.setText(msg.getResultTxt());
						break;
					default:
						chatHolder.resultText.setText("消息发送失败！");
						break;
					}
				} else {
					chatHolder.resultImage.setVisibility(View.GONE);
					chatHolder.resultText.setVisibility(View.GONE);
				}
			}
			chatHolder.bubbleLayout = (LinearLayout) v.findViewById(R.id.linearLayout2);
			chatHolder.avatarView = (ImageView) v.findViewById(R.id.avatar);
			chatHolder.idView = (TextView) v.findViewById(R.id.id);
			chatHolder.timeView = (TextView) v.findViewById(R.id.time);
			chatHolder.nameView = (TextView) v.findViewById(R.id.name);
			chatHolder.contentView = (TextView) v.findViewById(R.id.content);

			chatHolder.idView.setText(String.valueOf(msg.getId()));
			chatHolder.timeView.setText(TimeUtil.formatTimeOrDate(msg.getTimestamp()));
			chatHolder.nameView.setText(String.valueOf(msg.getFromMember()));
			TextViewUtil.highlightLinks(chatHolder.contentView, parser.parse(msg.getBody()));
			// Only version 1 messages show their timestamp.
			if (msg.getVersion() == 1){
				chatHolder.timeView.setVisibility(View.VISIBLE);
			} else {
				chatHolder.timeView.setVisibility(View.GONE);
			}
			// Must run after contentView and idView are filled, because the listeners read their
			// text.
			bindClicks(chatHolder, position, isServiceChat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}

	/**
	 * 单击/长按监听
	 * @param chatHolder	视图
	 * @param position		消息位置
	 * @param isServiceChat 是否为左侧接收的消息
	 */
	private void bindClicks(final ChatHolder chatHolder, final int position, final boolean isServiceChat) {
		chatHolder.avatarView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				chat.avatarClick(v);
			}
		});
		chatHolder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Tapping a bubble opens the item dialog only for left-side messages; taps on
				// right-side bubbles do nothing.
				if (isServiceChat){
					chat.showClickItemDialog(context, chatHolder.contentView.getText().toString());
				}
			}
		});
		chatHolder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				// Returns true, so the release after a long press is not also taken as a tap.
				chat.showHandleDialog(context, chatHolder.contentView.getText().toString(), position, chatHolder.idView.getText().toString());
				return true;
			}
		});
		
		// resultImage is set only for right-side rows, so only they get the resend listener.
		if (chatHolder.resultImage != null){
			// Content is captured at bind time and passed with the position to resendMessage.
			final String content = chatHolder.contentView.getText().toString();
			chatHolder.resultImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						chat.resendMessage(v, content, position);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 聊天列表 视图查询类
	 *
	 */
	static class ChatHolder{
		ImageView avatarView;
		TextView idView;
		TextView timeView;
		TextView nameView;
		TextView contentView;
		
		LinearLayout bubbleLayout;
		
		/**
		 * Null on left-side rows.
		 */
		ImageView resultImage;
		TextView resultText;
	}
}
