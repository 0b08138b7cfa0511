/*
 * Lets the user write a quick message, pick a group for it and choose a reply type, then saves it
 * through the server. onCreate fills the text from the "content" extra and draws the spinner from
 * the group list cached under "group". It then asks the server for a fresh list, caches it and
 * draws the spinner again. The send button submits the text with the current group id and reply
 * type. Both the server callback and the save reply reach the UI only by posting to the handler,
 * which rebuilds the spinner or reports the save result.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.LoadingToast;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickMessage extends BaseActivity{
    ImageView backButton;
    TextView sendButton;
    EditText messageInput;
    Spinner groupSpinner;
    Intent intent;
    List<JSONObject> groupObjects = new ArrayList<JSONObject>();
	List<Integer> groupIds = new ArrayList<Integer>();
	List<String> groupNames = new ArrayList<String>();
	RadioGroup radioGroup;
	RadioButton okRadio;
	RadioButton noRadio;
	/**
	 * Set only by the spinner listener, so it stays 0 until a selection event fires.
	 */
	int selectedGroupId;
	/**
	 * Starts at 1 to match okRadio, which initViews checks; noRadio switches it to 0.
	 */
	int replyType = 1;
	JSONObject userJson;
	/**
	 * The two what codes the handler switches on; the first rebuilds the spinner and the second
	 * reports a save result.
	 */
	private final int loadGroupsMessage = 1;
    private final int saveResultMessage = 2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_message);
		initViews();
		intent = getIntent();
		String str = intent.getStringExtra("content");
		messageInput.setText(str);
		
		try {
			// The user JSON comes from preferences and is kept for the send button. If this parse
			// throws, the whole group request below is skipped.
			userJson = new JSONObject(preferences.getString("user"));
			// Draws the spinner from the cache first, so the user has a choice before the server
			// replies.
			handler.sendEmptyMessage(loadGroupsMessage);
			
			// get group information init spinner from server
			JSONObject mUser = new JSONObject(preferences.getString("user"));
			com.teltetec.sdk.common.Message groupMessage = sjtThread.getGroup(session.optString("id"), session.optInt("user"), mUser.optString("username"), mUser.optString("password"));
	        sendMessage(groupMessage, new Sjt.OnRecvListening(){
	            @Override
	            public void onRecv(com.teltetec.sdk.common.Message result) {
	            	 try {
						Msg m = (Msg)result.getPayload();
						JSONObject bodyJson = new JSONObject(m.getBody());
						// cache the group list
						keyValueStore.save("group", bodyJson.optString("cm"));
						// Redraws from the cache just written, since this callback does not touch
						// the views itself.
						handler.sendEmptyMessage(loadGroupsMessage);
					} catch (Exception e) {
						LogUtil.error("QuickMessage", "groupMessage result is error "+e);
						
					}
		        }
	        });
		} catch (JSONException e) {
			LogUtil.error("QuickMessage", "onCreate "+e);
		}
	}
	protected void initViews() {
		backButton = (ImageView)findViewById(R.id.imageview);
		sendButton  = (TextView)findViewById(R.id.textView1);
		messageInput = (EditText)findViewById(R.id.editText1);
		groupSpinner = (Spinner)findViewById(R.id.state);
		radioGroup = (RadioGroup)findViewById(R.id.rg);
		okRadio = (RadioButton)findViewById(R.id.radio_ok);
		noRadio = (RadioButton)findViewById(R.id.radio_no);
		backButton.setOnClickListener(new ButtonClickListener());
		sendButton.setOnClickListener(new ButtonClickListener());
		okRadio.setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's checked button rather than checkedId, and any button other
				// than noRadio counts as reply type 1.
				if (group.getCheckedRadioButtonId() == noRadio.getId()) {
					replyType = 0;
				}else{
					replyType = 1;
				}
			}
		});
	}
	
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
        	try {
        		switch (msg.what) {
        		case loadGroupsMessage:
        			try{
        				// load the cached group list
        				groupObjects.clear();
        				groupIds.clear();
        				groupNames.clear();
        				
        				String str = keyValueStore.getString("group");
        				// If the cached text is not a JSON array, the JSONException is caught
        				// below and the lists stay empty.
        				JSONArray array = new JSONArray(str);
        				
        				for (int i = 0; i < array.length(); i++) {
        					// Each element needs an int "id" and a string "name"; getInt or
        					// getString throws on a missing field and stops the whole load.
        					JSONObject obj = (JSONObject)array.get(i);
        					JSONObject map = new JSONObject();
        					map.put("id", obj.getInt("id"));
        					map.put("name", obj.getString("name"));
        					groupObjects.add(map);
        				}
        					
        				// groupIds and groupNames are filled in the same order, so a spinner
        				// position is also an index into groupIds.
        				for(int i=0;i<groupObjects.size();i++){
            				groupIds.add(groupObjects.get(i).optInt("id"));
        			    	groupNames.add(groupObjects.get(i).optString("name"));
            			}
        				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, groupNames);
        				groupSpinner.setAdapter(adapter);
        				
        				// selected group Click
        				groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        					@Override
        					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        						// Maps the spinner position to a group id; position 2 gives the id
        						// of the third cached group.
        						selectedGroupId = groupIds.get(position);
        					}

        					@Override
        					public void onNothingSelected(AdapterView<?> parent) {}
        				});
        			}catch (JSONException e) {
        				e.printStackTrace();
        			} 
        			break;
        		case saveResultMessage:
        			try {
        				LoadingToast.dismiss();
        				com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message)msg.obj;
        				// Result 0 means the save succeeded, so the screen closes after the toast.
        				if(result.getResult() == 0){
        					// add complete to close
        					Toast.makeText(getBaseContext(), "保存成功！", Toast.LENGTH_SHORT).show();
        					QuickMessage.this.finish();
        				}else{
        					// A reply body is shown instead of the generic failure text when there
        					// is one, and the return skips that generic toast.
        					if (result.getPayload() != null) {
        						Msg m = (Msg)result.getPayload();
        						if (m.getBody() != null) {
        							Toast.makeText(getBaseContext(), m.getBody(), Toast.LENGTH_SHORT).show();
        							return;
        						}
        					}
        					Toast.makeText(getBaseContext(), "保存失败！", Toast.LENGTH_SHORT).show();
        				}
        			} catch (Exception e) {
        				Toast.makeText(getBaseContext(), "保存失败！", Toast.LENGTH_SHORT).show();
        			}
        			break;
        		}
			} catch (Exception e) {
				LogUtil.error("QuickMessage", "mHandler "+e);
			}         
        }
    };
	
	class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
            	switch (v.getId()) {
                	case R.id.imageview:
    					QuickMessage.this.finish();
        		break;
                	case R.id.textView1:
        			String content = messageInput.getText().toString();
        			// Only a fully empty text is rejected; text made only of spaces is sent.
        			if (content.equals("")) {
        				Toast.makeText(getBaseContext(), "消息不能为空", Toast.LENGTH_SHORT).show();
                        return;
    				}
        			com.teltetec.sdk.common.Message quickMessage = sjtThread.addQuickMessage(session.optString("id"), session.optInt("user"), userJson.optString("username"), userJson.optString("password"), 
        					selectedGroupId, replyType, messageInput.getText().toString());
        			
        			// The reply is wrapped in an android Message so the handler, not this
        			// callback, dismisses the loading toast and updates the UI.
        			sendMessage(quickMessage, new Sjt.OnRecvListening(){
        				@Override
        				public void onRecv(com.teltetec.sdk.common.Message result){
        					Message msg = new Message();
        					msg.what = saveResultMessage;
        					msg.obj = result;
        					handler.sendMessage(msg);
        				}
        			});
        			// Shown after the request is queued; the saveResultMessage branch dismisses
        			// it.
        			LoadingToast.show(v.getContext());
        		break;
        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

}
