/*
 * Shows service groups as expandable rows. The groups object maps each group name to a string
 * holding a JSON array of members. getView parses that array, moves online members to the front,
 * shows a count of online over total, and hands the array to a nested UserListAdapter. Tapping a
 * row toggles the nested list's visibility and the group icon.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetec.activity.R;
import com.teltetec.widget.MyListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的客服列表适配器
 *
 */
public class ServiceGroupAdapter extends BaseAdapter {
	
	private Context context;
	private JSONObject groups;
	
	public ServiceGroupAdapter(Context context, JSONObject groups){
		this.context = context;
		this.groups = groups;
	}

	public int getCount() {
		return this.groups.length();
	}

	public Object getItem(int position) {
		return getGroupName(position);
	}

	/**
	 * Indexes into names(), the key order of the groups object; a JSONException is printed and
	 * null is returned.
	 */
	public String getGroupName(int id){
		String json = null;
		try {
			json = this.groups.names().getString(id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Parses the member array again on each call, so reordering in getView never changes groups. A
	 * missing key yields an empty string, which fails to parse, so null is returned.
	 */
	public JSONArray getChildren(int groupId){
		JSONArray json = null;
		try {
			json = new JSONArray(this.groups.optString(getGroupName(groupId), ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public View getView(final int position, View v, ViewGroup parent) {
		ServiceGroupHolder groupHolder = null;
		if (v == null){
			groupHolder = new ServiceGroupHolder();
			v = LayoutInflater.from(context).inflate(R.layout.service_group_item, null);
			groupHolder.iconView = (ImageView) v.findViewById(R.id.nav_service_img);
			groupHolder.groupNameView = (TextView) v.findViewById(R.id.nav_service_groupname);
			groupHolder.countView = (TextView) v.findViewById(R.id.nav_service_count);
			v.setTag(groupHolder);
		}else{
			groupHolder = (ServiceGroupHolder) v.getTag();
		}
		
		JSONArray members = getChildren(position);
		View memberList = v.findViewById(R.id.service_group_item);
		// The icon follows the nested list's visibility as it already is in this view, which a
		// recycled row carries over.
		if (memberList.getVisibility() == View.VISIBLE){
			groupHolder.iconView.setImageResource(R.drawable.group_img2);
		} else {
			groupHolder.iconView.setImageResource(R.drawable.group_img);
		}
		groupHolder.groupNameView.setText(getGroupName(position));
		int count = 0;
		// 在线（state 为 2 或 3）的成员移到列表前面
		for(int i=0;i<members.length(); i++) {
			try {
				JSONObject obj = members.getJSONObject(i);
				// Each online member (state 2 or 3) is moved to index 0 by shifting earlier
				// entries right by one. With [A off, B on, C on], B moves first to give [B, A, C],
				// then C gives [C, B, A]: online members end up first in reverse order, and
				// offline ones keep their order.
				if (obj.has("state") && (obj.optInt("state", 0) == 2 || obj.optInt("state", 0) == 3)) {
					count++;
					for (int j=i-1; j>=0; j--){
						members.put(j+1, members.getJSONObject(j));
					}
					members.put(0, obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Shows "(online/total)", for example "(2/3)" for the array above.
		groupHolder.countView.setText(new StringBuilder("(").append(count).append("/").append(members==null?0:members.length()).append(")").toString());
		
		MyListView memberListView = (MyListView) v.findViewById(R.id.service_group_item);
		// A new UserListAdapter is built on each bind from the reordered array.
		memberListView.setAdapter(new UserListAdapter(context, members));
		
		v.setOnClickListener(new View.OnClickListener() {
			
			// Looks the views up from the tapped row rather than from the holder, so the toggle
			// acts on whichever row was clicked.
			public void onClick(View v) {
				View memberList = v.findViewById(R.id.service_group_item);
				ImageView imageView = (ImageView) v.findViewById(R.id.nav_service_img);
				if (memberList.getVisibility() == View.VISIBLE){
					imageView.setImageResource(R.drawable.group_img);
					memberList.setVisibility(View.GONE);
				}else{	//剩余未展开
					imageView.setImageResource(R.drawable.group_img2);
					memberList.setVisibility(View.VISIBLE);
				}
			}
		});
		return v;
	}
	
	
	public class ServiceGroupHolder{
		ImageView iconView;
		TextView groupNameView;
		TextView countView;
	}

}
