/*
 * Hands a visitor's conversation over to other online service agents. onCreate registers the
 * screen with App, returns to Welcome when backService is null, and reads the connected visitor
 * from the "connect" extra. It then turns that visitor's stored messages into messageRecords and
 * groups the online agents by name for the expandable list. The transfer button checks that a
 * reason and at least one agent are given, sends one message with the visitor id, the chosen ids,
 * the reason and the history, then closes. onDestroy removes the screen from App's list.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.adapter.ChannelExpandableAdapter;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.util.App;
import com.teltetec.util.NetworkUtil;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.model.MessageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transfer extends BaseActivity implements View.OnClickListener {
	ExpandableListView listView;
	ChannelExpandableAdapter adapter;
	private JSONArray serviceArray;
	private LinearLayout transferButton;
	private TextView titleView;
	private JSONObject connectInfo;
	private JSONArray messageRecords;
	private EditText reasonInput;
	List<String> groupNames = new ArrayList<String>();
	private Map<String, JSONArray> serviceMap = new HashMap<String, JSONArray>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer);
		App.getInstance().addActivity(Transfer.this);

		try {
			// Execution carries on past this block even after Welcome is opened.
			if(backService == null){
				App.getInstance().finishAll();
			    openActivity(Welcome.class, true);  
			}
			initViews();
			loadRecords();
			JSONObject onlineServices = NavService.getOnlineServices();
			setOnlineServices(onlineServices);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* 设置数据 */
		adapter = new ChannelExpandableAdapter(this, groupNames, serviceMap);
		listView.setAdapter(adapter);

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				// Returning false keeps the default expand and collapse on a group tap.
				return false;//不改变默认行为
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				Log.e("Transfer", "groupPosition="+groupPosition+",childPosition="+childPosition);
				return false;
			}
		});
	}

	private void initViews(){
		listView = (ExpandableListView)findViewById(R.id.expandableListView);
		reasonInput = (EditText) findViewById(R.id.tranfer_besause);
		transferButton = (LinearLayout) findViewById(R.id.transfer_btn);
		titleView = (TextView) findViewById(R.id.header_title);
		transferButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		try {
			// A non-JSON extra leaves connectInfo null; the next use then throws and is caught in
			// onCreate.
			String connectString = intent.getExtras().getString("connect");
			connectInfo = new JSONObject(connectString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		titleView.setText(connectInfo.optString("name"));
	}

	private void loadRecords() {
		// Records are picked by the session's group and the visitor's type and user id from
		// connectInfo.
		List<MessageBean> items = messageStore.getSessionRecords(session.optInt("group"), connectInfo.optInt("type"), connectInfo.optInt("user"));		
		messageRecords = new JSONArray();
		for(int i=0; i<items.size(); i++){
			MessageBean bean = items.get(i);
			// Milliseconds become whole seconds by integer division, so 1500 becomes "1".
			String timestamp = String.valueOf(bean.getTimestamp()/1000);
			String body = bean.getBody();
			try {
				JSONArray jsonRecord = new JSONArray();
				// Each record is a two-item array holding the timestamp and then the body.
				jsonRecord.put(0,timestamp);
				jsonRecord.put(1,body);
				messageRecords.put(i,jsonRecord);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/** 设置在线客服 */
	public void setOnlineServices(JSONObject onlineService) {
		try {
			groupNames.clear();
			serviceMap.clear();
			// names() gives null for an empty object, and that throws inside the try, so the lists
			// stay empty.
			JSONArray names = onlineService.names();
			for (int i = 0; i < names.length(); i++) {
				groupNames.add(names.optString(i, ""));
				// Holds the last group's array once the loop ends; each group is also stored in
				// serviceMap under its name.
				serviceArray = onlineService.optJSONArray(names.optString(i, ""));
				serviceMap.put(names.optString(i, ""), serviceArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.transfer_btn:
			transfer();
			break;

		default:
			break;
		}
	}
	
	/**  执行转接操作 */
	public void transfer(){
		try {
			String cause = reasonInput.getText().toString().trim();
			// The reason is trimmed first, so a reason made only of spaces is rejected.
			if (cause== null || "".equals(cause)) {
				showToast("转接原因不能为空");
			}else {
				// A null or empty string from the adapter means that no agent is ticked.
				String serviceIds = adapter.getSelectedIds();
				if (serviceIds == null || "".equals(serviceIds)) {
					showToast("请选择客服");
				}else {
					//执行命令
					String visitorId = String.valueOf(connectInfo.optInt("user"));
					
					// The message is built and sent only while the network is up.
					if (NetworkUtil.isNetworkAvailable(Transfer.this)) {
						Message message =new Message();
						Msg msg = new Msg();
						msg.setGroup(session.optInt("group"));
						msg.setFromMember(session.optInt("user"));
						msg.setFromType((byte) 1);
						JSONObject json = new JSONObject();
						json.put("visitorId", visitorId);
						json.put("serviceId", serviceIds);
						json.put("cause", cause);
						json.put("content", messageRecords);
						msg.setBody(json.toString());

						message.setSession(session.optString("id"));
						// Subject and result are set by hand here, because the message is built
						// directly and not by a sjtThread helper.
						message.setSubject(18);
						message.setResult((byte) 0);
						message.setPayload(msg);
						// No reply listener is given, so the toast and finish happen right away
						// without waiting for the server.
						sendMessage(message, null);
						showToast("转接请求已发送");  
						finish();
					}else {
						showToast("网络不可用，请检查网络");
					}
				}
				
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Undoes the addActivity in onCreate, so that finishAll does not reach a destroyed
			// screen.
			App.getInstance().removeActivity(Transfer.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
