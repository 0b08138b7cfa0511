/*
 * Lists the saved login accounts, minus the one passed in as "loginUsername", and hands the tapped
 * account back to the caller. The account list comes from the "users" JSON stored in preferences.
 * On a tap, the selected username and password are added to the caller's extras and returned as
 * the result, and the account is saved as the session user. Touching the screen outside the list
 * closes the dialog without a result.
 */
package com.teltetec.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.Login;
import com.teltetec.activity.R;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.adapter.ChangeAccountAdapter;
import com.teltetec.util.JsonObjectList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 切换账号
 */
public class ChangeAccountDialog extends BaseActivity {
	private ListView listView;
	private TextView titleView;
	
	private ArrayList<JSONObject> accounts;
	private ChangeAccountAdapter adapter;

	/**
	 * initViews must run first because loadAccounts writes to titleView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_change_account_dialog);
		initViews();		
		loadAccounts();
	}
	
	private void initViews() {
		listView = (ListView)findViewById(R.id.listView);
		titleView = (TextView)findViewById(R.id.title);
	}
	
	private void loadAccounts(){
		try {
			Intent i  =  getIntent();
			Bundle b = i.getExtras();
			
			titleView.setText(b.getString("title"));
			
			//获取本地可选的账号组
			accounts = new JsonObjectList(preferences.getString("users"));
			//移除已经登录的账号
			for (int k =0; k<accounts.size(); k ++ ){
				JSONObject account = accounts.get(k);
				if (account.getString("username").trim().equalsIgnoreCase(b.getString("loginUsername").trim())){
					accounts.remove(k);
				}
			}
			
			adapter = new ChangeAccountAdapter(ChangeAccountDialog.this, accounts);
			listView.setAdapter(adapter);
			
			//加入事件
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					JSONObject account = (JSONObject) parent.getItemAtPosition(position);
					Intent i = new Intent(ChangeAccountDialog.this, Login.class); 
					Intent current = getIntent();   
					Bundle b = current.getExtras();
					try {
						// Reuses the extras bundle this dialog was started with, so every original
						// key, including "resultCode", goes back to the caller along with the
						// credentials.
						b.putString("username", account.getString("username"));
						b.putString("password", account.getString("password"));
						b.putInt("flag",  1);
						i.putExtras(b);
						
						// The result code comes from the caller's "resultCode" extra;
						// Bundle.getInt returns 0 when that key is absent.
						setResult(b.getInt("resultCode"), i);
						// finish only schedules the activity to close, so the preference writes
						// below still run.
						close();
						
						preferences.putString("session_user_name", account.getString("username"));
						preferences.putString("session_user_password", account.getString("password"));
						preferences.putBoolean("isRemberPwd", account.getBoolean("isRemberPwd"));
					
						JSONObject  useraccount = new JSONObject();
						useraccount.putOpt("username", account.getString("username"));
						useraccount.putOpt("isRemberPwd", account.getBoolean("isRemberPwd"));
						// The password is stored only when "isRemberPwd" is true; otherwise an
						// empty string is saved in its place.
						if (account.getBoolean("isRemberPwd") )
							useraccount.putOpt("password", account.getString("password"));
						else
							useraccount.putOpt("password", "");
						
						preferences.putString("user", useraccount.toString());
						
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			// Missing extras or malformed account JSON land here and are only logged, leaving the
			// list unfilled.
			Log.v("ChangeAccountDialog", "initIntent : "+e);
		}	
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		close();
		return true;
	}

	public void close(){
		finish();
	}
}
