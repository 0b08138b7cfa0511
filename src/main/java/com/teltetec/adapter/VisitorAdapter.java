/*
 * Binds a list of visitor JSON objects to rows showing an id, a location, a time and two action
 * icons. How the icons look depends on the visitor's state and on the signed-in user read from the
 * stored session. Taps on the invite and chat areas go to the hosting NavVisitor activity with the
 * visitor and its position. Rows are reused through a view holder stored as the row's tag.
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

import com.teltetec.activity.NavVisitor;
import com.teltetec.activity.R;
import com.teltetec.storage.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class VisitorAdapter extends BaseAdapter {

	private Context context;
	private List<JSONObject> visitors;

	@Override
	public Object getItem(int position) {
		return getVisitor(position);
	}

	public VisitorAdapter(Context context, List<JSONObject> visitors) {
		this.context = context;
		this.visitors = visitors;
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	public JSONObject getVisitor(int postion) {
		// List.get throws for an index out of range; a null element is passed on to getView as it
		// is.
		return visitors.get(postion);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VisitorViewHolder viewHolder;

		final JSONObject visitor = getVisitor(position);
		// A null visitor is not bound, and convertView is returned as it came in. An empty one is
		// bound with its fields blank.
		if (visitor != null) {
			if (convertView == null) {
				viewHolder = new VisitorViewHolder();

				convertView = LayoutInflater.from(context).inflate(
						R.layout.visitor_list, null);

				viewHolder.avatar = (ImageView) convertView
						.findViewById(R.id.touxiang);
				viewHolder.idView = (TextView) convertView
						.findViewById(R.id.visitor_id);
				viewHolder.locationView = (TextView) convertView
						.findViewById(R.id.location);
				viewHolder.timeView = (TextView) convertView
						.findViewById(R.id.currenttime);

				viewHolder.inviteLayout = (LinearLayout) convertView
						.findViewById(R.id.invite_layout);
				viewHolder.inviteIcon = (ImageView) convertView
						.findViewById(R.id.invite_imageView);

				viewHolder.chatLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_layout);
				viewHolder.chatIcon = (ImageView) convertView
						.findViewById(R.id.chat_imageView);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (VisitorViewHolder) convertView.getTag();
			}

			viewHolder.avatar.setBackgroundResource(R.drawable.touxiang);
			viewHolder.idView.setText("ID:" + visitor.optString("B7", ""));
			viewHolder.locationView.setText("[" + visitor.optString("B3", "")
					+ "]");

			String time = visitor.optString("B6", "");
			// Shows only the time for visits stamped today and only the date otherwise. For a B6
			// of the form "date time", a date equal to today's yyyy-MM-dd gives the text after the
			// first space, and any other date gives the text before it. An empty B6 does not
			// contain today, so it shows as empty.
			SimpleDateFormat simpledate = new SimpleDateFormat("yyyy-MM-dd");
			String today = simpledate.format(new Date());
			if (time.indexOf(today) > -1) {
				time = time.split(" ")[1];
			} else {
				time = time.split(" ")[0];
			}
			viewHolder.timeView.setText(time);

			int state = visitor.optInt("B10", 0);
			try {
				// The session is read and parsed on every bind; if reading it fails, the failure
				// is printed and both icons keep whatever the row already had.
				PrefsStore conf = new PrefsStore(context);
				JSONObject session = new JSONObject(conf.getString("session"));
				// The invite icon is dimmed for state 105, for state 1, and for state 101 when B8
				// differs from the session's user; any other case shows it active.
				if ((state == 101 && visitor.optInt("B8", 0) != session
						.optInt("user", 0))
						|| state == 105
						|| state == 1) {
					viewHolder.inviteIcon.setBackgroundResource(R.drawable.yaoqing_no);
				} else {
					viewHolder.inviteIcon.setBackgroundResource(R.drawable.yaoqing);
				}
				// The chat icon is active only for state 105 with B8 equal to the session's user.
				// Missing values read as 0 on both sides, so two missing values also count as
				// equal.
				if (state == 105
						&& visitor.optInt("B8", 0) == session.optInt("user", 0)) {
					viewHolder.chatIcon.setBackgroundResource(R.drawable.jiaotan);
				} else {
					viewHolder.chatIcon.setBackgroundResource(R.drawable.jiaotan_no);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// One listener serves both areas and picks the action by the clicked view's id. It
			// needs context to be a NavVisitor; a failed cast or a failing action is printed
			// instead of thrown.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						switch (view.getId()) {
						case R.id.invite_layout:
							((NavVisitor) context).invite(context, visitor,
									position);
							break;
						case R.id.chat_layout:
							((NavVisitor) context).startChat(context, visitor,
									position);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			viewHolder.inviteLayout.setOnClickListener(listener);
			viewHolder.chatLayout.setOnClickListener(listener);
		}
		return convertView;
	}

	public class VisitorViewHolder {
		ImageView avatar;
		TextView idView;
		TextView locationView;
		TextView timeView;
		LinearLayout inviteLayout;
		ImageView inviteIcon;
		LinearLayout chatLayout;
		ImageView chatIcon;
	}
}
