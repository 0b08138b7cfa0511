/*
 * Shows each JSON call record as a list row with the dialled number and start time, and opens
 * CallRecordDetail for that number when a row is tapped. getView reuses recycled rows through a
 * CallRecordHolder kept in the view tag, and sets the text and the click listener again on every
 * call. The number is normalised the same way for the row text and for the detail screen's "to"
 * extra.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.CallRecordDetail;
import com.teltetec.activity.R;
import com.teltetec.util.RegexUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通话记录
 */
public class CallRecordAdapter extends BaseAdapter {
	
	private Context context;
	private JSONArray records;
	
	public CallRecordAdapter(Context context, JSONArray records){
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
	 * Returns null, after printing the stack trace, when index is outside the array or the element
	 * is not a JSON object.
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
		CallRecordHolder viewHolder = null;
		if (convertView == null){
			// Inflated without a parent; the holder is stored in the tag so a recycled row skips
			// the findViewById lookups.
			convertView = LayoutInflater.from(context).inflate(R.layout.call_record_item, null);
			viewHolder = new CallRecordHolder();
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.call_record_img);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.call_record_name);
			viewHolder.timeView = (TextView)convertView.findViewById(R.id.call_record_time);
			viewHolder.buttonLayout = (LinearLayout)convertView.findViewById(R.id.call_record_btn);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (CallRecordHolder)convertView.getTag();
		}
		
		final JSONObject item = getRecord(position);
		
		// A missing "to" gives an empty string. A 12-character value starting with "0", such as
		// "0" plus 11 digits, is shown as those 11 digits only if RegexUtil.hasMobileNumber
		// accepts them; otherwise the raw value is kept.
		String caller = item.optString("to", "");
		if (caller.length() == 12 && caller.startsWith("0")){
			String tmp = caller.substring(1, 12);
			if (RegexUtil.hasMobileNumber(tmp)){
				caller = tmp;
			}
		}
		viewHolder.nameView.setText(caller);
		viewHolder.timeView.setText(item.optString("begintime", ""));
		// Replaced on each bind so a recycled row opens the record now at this position, passing
		// the same normalised number as the row shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent it = new Intent(context, CallRecordDetail.class);
				String caller = item.optString("to", "");
				if (caller.length() == 12 && caller.startsWith("0")){
					String tmp = caller.substring(1, 12);
					if (RegexUtil.hasMobileNumber(tmp)){
						caller = tmp;
					}
				}
				it.putExtra("to", caller);
				context.startActivity(it);
			}
		});
		
		return convertView;
	}
	
	public class CallRecordHolder {
		ImageView imageView;
		TextView nameView;
		TextView timeView;
		LinearLayout buttonLayout;
	}

}
