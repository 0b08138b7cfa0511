/*
 * Binds JSON call-detail entries to rows showing start time, IP, call outcome and call direction.
 * Rows are recycled through a CallRecordDetailHolder kept in the view tag, so every field,
 * including the outcome text colour, is set again on each bind. The outcome comes from
 * "callstate": a connected call shows its duration in black, and every other state shows a red
 * status text.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录
 */
public class CallRecordDetailAdapter extends BaseAdapter {
	
	private Context context;
	private JSONArray records;
	
	public CallRecordDetailAdapter(Context context, JSONArray records){
		this.context = context;
		this.records = records;
	}

	
	public int getCount() {
		return this.records.length();
	}

	
	public Object getItem(int position) {
		return getRecord(position);
	}

	/**
	 * Returns null, after printing the stack trace, when index is out of range or the element is
	 * not a JSON object.
	 */
	public JSONObject getRecord(int index){
		JSONObject json = null;
		try {
			json = this.records.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		CallRecordDetailHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.call_record_detail_item, null);
			viewHolder = new CallRecordDetailHolder();
			viewHolder.dateView = (TextView)convertView.findViewById(R.id.call_record_detail_date);
			viewHolder.callImage = (ImageView)convertView.findViewById(R.id.call_record_detail_call_img);
			viewHolder.stateView = (TextView)convertView.findViewById(R.id.call_record_detail_call_state);
			viewHolder.secondsView = (TextView)convertView.findViewById(R.id.call_record_detail_call_seconds);
			viewHolder.ipView = (TextView)convertView.findViewById(R.id.call_record_detail_ip);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (CallRecordDetailHolder)convertView.getTag();
		}
		
		JSONObject item = getRecord(position);
		viewHolder.dateView.setText(item.optString("begintime", ""));
		
		String ip = "未知";
		// An empty or "0" IP keeps the unknown placeholder, so the row reads "IP:未知".
		if (!"".equals(item.optString("ip", "")) && !"0".equals(item.optString("ip", ""))){
			ip = item.optString("ip", "");
		}
		viewHolder.ipView.setText("IP:" + ip);
		
		// A missing "callstate" reads as 0 and falls to the default branch.
		switch (item.optInt("callstate")) {
		case 1:
			// Zero parts are dropped: minute 2 and second 5 give "2分5秒", minute 0 and second 30
			// give "30秒", and both zero leave the text empty.
			int minutes = item.optInt("minute");
			String minuteText = "";
			if (minutes > 0){
				minuteText = minutes + "分";
			}
			int seconds = item.optInt("second");
			String secondText = "";
			if (seconds > 0){
				secondText = seconds + "秒";
			}
			// Colour is set explicitly because a recycled row may still be red from a call that
			// did not connect.
			viewHolder.secondsView.setTextColor(Color.BLACK);
			viewHolder.secondsView.setText(minuteText + secondText);
			break;
		case 2:
			viewHolder.secondsView.setTextColor(Color.RED);
			viewHolder.secondsView.setText("访客挂断");
			break;
		case 3:
			viewHolder.secondsView.setTextColor(Color.RED);
			viewHolder.secondsView.setText("客服挂断");
			break;
		case 6:
			viewHolder.secondsView.setTextColor(Color.RED);
			viewHolder.secondsView.setText("电话占线");
			break;
		case 7:
			viewHolder.secondsView.setTextColor(Color.RED);
			viewHolder.secondsView.setText("未拨通");
			break;
		// Any unlisted state, including 0, 4 and 5, shows the same visitor-hang-up text as state
		// 2.
		default:
			viewHolder.secondsView.setTextColor(Color.RED);
			viewHolder.secondsView.setText("访客挂断");
			break;
		}
		/* 呼入：1；其余为呼出 */
		if (item.optInt("flag", 0) == 1){
			viewHolder.stateView.setText("呼入");
			viewHolder.callImage.setImageResource(R.drawable.call_in);
		}else{
			// A missing "flag" reads as 0 and also lands here.
			viewHolder.stateView.setText("呼出");
			viewHolder.callImage.setImageResource(R.drawable.call_out);
		}
		
		return convertView;
	}
	
	public class CallRecordDetailHolder {
		TextView dateView;
		ImageView callImage;
		TextView stateView;
		TextView secondsView;
		TextView ipView;
	}

}
