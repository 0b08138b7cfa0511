/*
 * Shows one visitor's details, read from a JSON string passed in the launching intent's "body"
 * extra, and lets this agent invite the visitor or open a chat with them. onCreate registers a
 * visitor listener whose pushes, like replies to an invite sent from this screen, are posted to
 * mHandler so they are applied on the main thread. Both paths update the shared visitorBody object
 * and then call getStateText. getStateText turns the state code in B10 into a label and also
 * recolours the state text and the invite and chat layouts. ItemClickListener reads visitorBody
 * again on each click, so each action sees the latest state.
 */
package com.teltetec.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ExpandDialog;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class VisitorDetail extends BaseActivity {
	private String TAG = "NavVisitorDetail";

	/**
	 * Message codes for mHandler: MSG_INVITE carries the reply to an invite request sent from this
	 * screen, and MSG_STATE carries a push from the listener registered in onCreate.
	 */
	private final int MSG_INVITE = 1;
	private final int MSG_STATE = 2;
	/**
	 * Stays null when the body extra is missing or not valid JSON; in that case showVisitor fills
	 * no views and attaches no row listeners.
	 */
	private JSONObject visitorBody = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// A layout failure is only logged, and onCreate still registers the listener and fills the
    	// views.
    	try{
        	setContentView(R.layout.visitor_detail);
        }catch(Exception e){
        	LogUtil.error(TAG, "onCreate setContentView " + e);
        }
        // The listener only forwards the result to mHandler, so the views are changed on the main
        // thread where mHandler was created.
        backService.addVisitorListener("VisitorDetail", new Sjt.OnRecvListening(){
    		@Override
    		public void onRecv(com.teltetec.sdk.common.Message result) {
    			mHandler.sendMessage(mHandler.obtainMessage(MSG_STATE, result));
    		}
    	});  
        // showVisitor looks views up by id, so it has to run after setContentView.
        this.showVisitor();
    }
	
    private void showVisitor(){
        try{
        	// Any failure here, such as no extras, no "body" string or malformed JSON, is caught
        	// and leaves visitorBody null.
        	visitorBody = new JSONObject(this.getIntent().getExtras().getString("body"));
        }catch(Exception e){
        	LogUtil.error(TAG, "get body error:" + e);
        }
        if(visitorBody != null){
        	((TextView)findViewById(R.id.visitor_id)).setText(visitorBody.optString("B7",""));
			((TextView)findViewById(R.id.IP)).setText(visitorBody.optString("B1",""));
			((TextView)findViewById(R.id.location)).setText(visitorBody.optString("B3", ""));
			((TextView)findViewById(R.id.from)).setText(visitorBody.optString("B4",""));
			((TextView)findViewById(R.id.currentPage)).setText(visitorBody.optString("B5", ""));
			((TextView)findViewById(R.id.state)).setText(this.getStateText(visitorBody.optInt("B10", 0)));
			((TextView)findViewById(R.id.title)).setText(visitorBody.optString("B11", ""));
			
			 //设置条目点击事件
	        View title = findViewById(R.id.title_layout);
	        // Tapping these rows opens ExpandDialog with the full B11 or B4 string.
	        title.setOnClickListener(new ItemClickListener());
	        View from = findViewById(R.id.from_layout);
	        from.setOnClickListener(new ItemClickListener());
        }
    }
    
    /**
     * Maps a state code to its label and, as a side effect, sets the state text colour and chooses
     * bj_l or bj_no for the invite and chat layouts. The agent name comes from userNames keyed by
     * B8, with a generic agent word when there is no entry. A code not in the switch, for example
     * 3, keeps the initial online label and leaves the backgrounds and colour as they were.
     */
    private String getStateText(int state){
		LinearLayout inviteLayout = (LinearLayout)findViewById(R.id.invite_layout);
		LinearLayout chatLayout = (LinearLayout)findViewById(R.id.chat_layout);
		String stateStr = "访客上线";
		String serviceName = this.userNames.get(visitorBody.optInt("B8", 0));
		if(serviceName == null)
			serviceName = "客服";
		JSONObject session = null;
		try{
			// The session's user id is compared with B8 in cases 101 and 105; if the session
			// cannot be read, the error is only logged.
			session = new JSONObject(preferences.getString("session"));
		}catch(Exception e){
			LogUtil.error(TAG, "get KEY_SESSION error:"+e);
		}  
		// Each call replaces the previous listeners, so both layouts stay clickable in every
		// state; only their backgrounds differ.
		inviteLayout.setOnClickListener(new ItemClickListener());
		chatLayout.setOnClickListener(new ItemClickListener());
		switch(state){
		// 0 is also what optInt returns when B10 is absent, so a record with no state shows as
		// online.
		case 0: case 2://访客上线
			stateStr = "访客上线";
			inviteLayout.setBackgroundResource(R.drawable.bj_l);
			chatLayout.setBackgroundResource(R.drawable.bj_no);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.BLUE);
			break;
		case 1: //访客下线
			stateStr = "访客下线";
			inviteLayout.setBackgroundResource(R.drawable.bj_no);
			chatLayout.setBackgroundResource(R.drawable.bj_no);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.GRAY);
			break;
		// The invite layout gets bj_l only when B8 equals the session user. For example, B8 7 with
		// session user 7 gives bj_l, and session user 9 gives bj_no.
		case 101: //客服x邀请中
			stateStr = serviceName + "邀请中";
			if(visitorBody.optInt("B8", 0) == session.optInt("user", 0)) {
				inviteLayout.setBackgroundResource(R.drawable.bj_l);
			}else {
				inviteLayout.setBackgroundResource(R.drawable.bj_no);
			}
			chatLayout.setBackgroundResource(R.drawable.bj_no);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.parseColor("#19B815"));
			break;
		case 102: //拒绝客服x邀请
			stateStr = "拒绝" + serviceName + "邀请";
			chatLayout.setBackgroundResource(R.drawable.bj_no);
			inviteLayout.setBackgroundResource(R.drawable.bj_l);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.RED);
			break;
		case 104: //与客服x交谈结束
			stateStr = "与" + serviceName + "交谈结束";
			inviteLayout.setBackgroundResource(R.drawable.bj_l);
			chatLayout.setBackgroundResource(R.drawable.bj_no);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.GRAY);
			break;
		// This is the same B8 check as code 101 but on the chat layout, matching the condition
		// ItemClickListener requires before it opens Chat.
		case 105: //与客服x交谈中
			try{
				if(visitorBody.optInt("B8", 0) == session.optInt("user", 0)) {
					chatLayout.setBackgroundResource(R.drawable.bj_l);
				}else {
					chatLayout.setBackgroundResource(R.drawable.bj_no);
				}
			}catch(Exception e){
				LogUtil.error(TAG, "get VISITOR_CONNECT error:" + e);
			}
			stateStr = "与" + serviceName + "交谈中";
			inviteLayout.setBackgroundResource(R.drawable.bj_no);
			((TextView)this.findViewById(R.id.state)).setTextColor(Color.parseColor("#19B815"));
			break;
		}
		return stateStr;
	}
    
    /**
     * This field is initialised while the activity is constructed on the main thread, so
     * handleMessage runs there and can touch views.
     */
    Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
	    	 switch(msg.what){
	    	 case MSG_INVITE:
	    		com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message)msg.obj;
				// On success the record is set locally to this agent (B8) in state 101 before
				// redrawing, so the invite layout and later click checks reflect the invite
				// without waiting for a push.
				if(result.getResult() == 0){
					showToast("邀请成功!");
					try{
						int uid = new JSONObject(preferences.getString("session")).optInt("user", 0);
						visitorBody.putOpt("B8", uid);
						visitorBody.putOpt("B10", (byte)101);
					}catch(Exception e){
						e.printStackTrace();
					}
					((TextView)VisitorDetail.this.findViewById(R.id.state)).setText(VisitorDetail.this.getStateText(101));
				}else{
					// On failure the state is redrawn unchanged, and its current label is shown as
					// the toast.
					String str  = VisitorDetail.this.getStateText(visitorBody.optInt("B10"));
					showToast(str);
				}
	    		 break;
	    	 case MSG_STATE:
	    		result = (com.teltetec.sdk.common.Message)msg.obj;
	    		Msg payload = (Msg)result.getPayload();
	    		// only a push about the visitor on screen changes it
	    		if(payload.getFromMember() != visitorBody.optInt("B7"))
	    			break;
	    		// The push's body becomes the new state and its to-member the new B8. optInt below
	    		// turns the stored value into an int, giving 0 (shown as online) when the value is
	    		// not numeric.
	    		try{
		    		visitorBody.putOpt("B10", payload.getBody());
		    		visitorBody.putOpt("B8", payload.getToMember());
	    		}catch(JSONException e){
	    			e.printStackTrace();
	    		}
	    		int state = visitorBody.optInt("B10");
	    		((TextView)VisitorDetail.this.findViewById(R.id.state)).setText(VisitorDetail.this.getStateText(state));
	    		 break;
	    	 }
    	}
    };
    
	//列表内每一条目的点击事件监听
	class ItemClickListener implements View.OnClickListener{
		/**
		 * Dispatches on the clicked view's id; exceptions from any branch are caught at the end
		 * and only printed.
		 */
		@Override
		public void onClick(View view) {
			try{
				switch (view.getId()) {
				case R.id.title_layout:
					String title = visitorBody.optString("B11", "");
					Intent intent1 = new Intent(VisitorDetail.this,ExpandDialog.class);
					intent1.putExtra("text", title);
					VisitorDetail.this.startIntent(intent1);
					break;
				case R.id.from_layout:
					String from = visitorBody.optString("B4", "");
					Intent intent = new Intent(VisitorDetail.this,ExpandDialog.class);
					intent.putExtra("text", from);
					VisitorDetail.this.startIntent(intent);
					break;
				case R.id.chat_layout: //开始与访客交谈
					if(visitorBody != null){
						try {
							// Chat opens only in state 105 with B8 equal to this agent. A visitor
							// in state 101, or one chatting with another agent, gets the current
							// state label as a toast instead. getInt throws when B10 is absent,
							// and the catch below handles that.
							if(105 == visitorBody.getInt("B10") && visitorBody.optInt("B8",0) == VisitorDetail.this.session.optInt("user", 0)){
								Intent intent2 = new Intent(VisitorDetail.this, Chat.class);
								Bundle bundle = new Bundle();
								// Chat receives a display name built from B7, the type byte 2 and
								// the visitor id from B7.
								bundle.putString("name", "访客"+visitorBody.optString("B7", "0"));
								bundle.putByte("type", (byte)2); 
					    		bundle.putInt("user", visitorBody.optInt("B7", 0));
					    		intent2.putExtras(bundle);
					    		VisitorDetail.this.startIntent(intent2);
					    	}else{
					    		String str = VisitorDetail.this.getStateText(visitorBody.optInt("B10"));
					    		showToast(str);
					    	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.invite_layout: //在当前界面邀请访客
					// If the session cannot be parsed, these defaults go into the invite
					// unchanged.
					int group = 0, userId = 0;
					String id = "";
					try{
						JSONObject session = new JSONObject(VisitorDetail.this.preferences.getString("session"));
						id = session.optString("id", "");
						group = session.optInt("group", 0);
						userId = session.optInt("user", 0);
					}catch(Exception e){
						LogUtil.error(TAG, "get KEY_SESSION  error!"+e);
					}
					if(visitorBody != null){
						// Builds an invite addressed to visitor B7 from this session's values; the
						// reply reaches mHandler as MSG_INVITE.
						com.teltetec.sdk.common.Message message = sjtThread.getInvite(id, group, (byte)1, userId, (byte)2, visitorBody.optInt("B7"));
			            VisitorDetail.this.sendMessage(message, new Sjt.OnRecvListening(){
			        		@Override
			        		public void onRecv(com.teltetec.sdk.common.Message result) {
			        			mHandler.sendMessage(mHandler.obtainMessage(MSG_INVITE,result));
			        		}
			        	});
					}
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
