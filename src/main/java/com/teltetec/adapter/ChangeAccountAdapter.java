/*
 * Lists stored accounts, each a JSON object with "username" and "password", as rows showing both
 * values. Rows are recycled through an AccountHolder kept in the view tag.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.activity.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 切换账户适配器
 */
public class ChangeAccountAdapter extends BaseAdapter {

	private ArrayList<JSONObject> accounts;
	private Context context;

	public ChangeAccountAdapter(Context context, ArrayList<JSONObject> accounts) {
		this.context = context;
		this.accounts = accounts;
	}

	
	public int getCount() {
		return this.accounts.size();
	}

	
	public Object getItem(int position) {
		return this.accounts.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.me_change_account, null);
			viewHolder = new AccountHolder();
			viewHolder.usernameView = (TextView)convertView.findViewById(R.id.uername);
			viewHolder.passwordView = (TextView)convertView.findViewById(R.id.password);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (AccountHolder)convertView.getTag();
		}
		
		// getItem returns the list element directly, so an out-of-range position throws
		// IndexOutOfBoundsException.
		JSONObject json = (JSONObject) getItem(position);
		
		// getString throws when a key is missing. Both setText calls share one try, so a missing
		// "username" also skips the password, and the row keeps the text it already had, possibly
		// from a recycled item.
		try {
			viewHolder.usernameView.setText(json.getString("username"));
			viewHolder.passwordView.setText(json.getString("password"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public class AccountHolder {
		TextView usernameView;
		TextView passwordView;
	}

}
