/*
 * Lists previously used logins, each a JSON object, showing the username with a delete control.
 * The context must be the Login activity, otherwise the listeners throw ClassCastException when
 * fired. The delete control calls removeUser with the row position, and tapping the row calls
 * fillUserInfo with the stored username, password and remember flag. Listeners are set again on
 * every bind so a recycled row acts on its current item.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.Login;
import com.teltetec.activity.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 已登录用户列表适配器
 */
public class LoginUsersAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<JSONObject> users;
	
	/**
	 * 构造函数
	 * @param users	数据集
	 */
	public LoginUsersAdapter(Context context, ArrayList<JSONObject> users){
		this.context = context;
		this.users = users;
	}

	/* 条目数量 */
	public int getCount() {	
		return this.users.size();		
	}

	/* 对象自身 */
	public Object getItem(int position) {
		return getUser(position);
	}

	/**
	 * 根据位置查找实体
	 */
	public JSONObject getUser(int id){
		// Any exception, including an out-of-range id, is printed and null is returned.
		JSONObject json = null;
		try {
			json = this.users.get(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/* 此处为位置 */
	public long getItemId(int position) {
		return position;
	}

	/* 单个条目视图 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		LoginUserHolder viewHolder = null;
		if (convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.login_users_item, null);
			viewHolder = new LoginUserHolder();
			viewHolder.usernameView = (TextView)convertView.findViewById(R.id.login_users_username);
			viewHolder.deleteButton = (LinearLayout)convertView.findViewById(R.id.login_users_delete);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (LoginUserHolder)convertView.getTag();
		}
		
		final JSONObject json = getUser(position);
		// A missing "username" shows an empty string.
		viewHolder.usernameView.setText(json.optString("username",""));
		
		// position is captured at bind time, so removeUser receives the index this row had when it
		// was last drawn.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				((Login)(LoginUsersAdapter.this.context)).removeUser(position);
			}
		});
		bindItemClick(convertView, json);
		return convertView;
	}

	/**
	 * 点击条目获取分配数据
	 */
	private void bindItemClick(View convertView, final JSONObject json) {
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Missing keys give empty strings and a false remember flag.
				String username = json.optString("username", "");
				String password = json.optString("password", "");
				boolean isRemberPwd = json.optBoolean("isRemberPwd", false);
				((Login)(LoginUsersAdapter.this.context)).fillUserInfo(username,password,isRemberPwd);
			}
		});
	}
	
	/**
	 * 列表条目视图-查询类
	 *
	 */
	public class LoginUserHolder {
		TextView usernameView;
		LinearLayout deleteButton;
	}

}
