/*
 * Activity shown as a menu of actions on a chat item. It is set up from the launching intent's
 * extras and reports the user's choice through setResult. loadIntentData reads a status flag: "1"
 * hides the chatHandle section and keeps group, user and type for session actions, while any other
 * value hides messageHandle and keeps the message id for message actions. Each button handler does
 * its storage work, sets a result code carrying the index or content, and finishes; copy and quick
 * message finish without setting a result.
 */
package com.teltetec.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.activity.QuickMessage;
import com.teltetec.activity.R;
import com.teltetec.storage.ChatRecordHelper;
import com.teltetec.storage.ChatSessionDatabase;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.util.LogUtil;

/**
 * 用来显示聊天条目相关的操作
 */
public class HandleDialog extends Activity {
	private TextView titleText;
	private TextView copyView;
	private TextView forwardView;
	private TextView resendView;
	private TextView signView;
	private TextView deleteView;
	private TextView quickMessageView;
	
	private String status;
	private int    group;
	private int    user;
	private int    type;
	private int    index;
	private int    messageId;
	private String content;
	private String TAG = "HandleDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.handle_dialog);

		initViews();
		loadIntentData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.handle_dialog, menu);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP closes, so a touch that is still down does not; returning true claims
		// every touch that reaches the activity rather than a view.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			close();
		}

		return true;
	}

	public void close() {
		this.finish();
	}

	private void loadIntentData(){
		// Any failure, such as missing extras or a null status, is only logged and leaves the
		// remaining fields at their defaults; if it happens before the visibility step, both
		// sections stay visible.
		try{
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			titleText.setText(bundle.getString("title"));
			content  = bundle.getString("content");
			index    = bundle.getInt("idx");
			status   = bundle.getString("status");
			
			if(status.equals("1")){
				LinearLayout layout = (LinearLayout) findViewById(R.id.chatHandle);
				layout.setVisibility(View.GONE);
				group    = bundle.getInt("group");
				user     = bundle.getInt("user");
				type     = bundle.getInt("type");
				
			}else{
				LinearLayout layout = (LinearLayout) findViewById(R.id.messageHandle);
				layout.setVisibility(View.GONE);
				messageId= bundle.getInt("id"); 
			}
		}catch(Exception e){
			LogUtil.error(TAG, "initIntent : "+e);
		}
	}
	
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title);
		copyView = (TextView) findViewById(R.id.textView1);
		forwardView = (TextView) findViewById(R.id.textView2);
		resendView = (TextView) findViewById(R.id.textView3);
		quickMessageView = (TextView)findViewById(R.id.textView4);
		signView   = (TextView) findViewById(R.id.sign);
		deleteView = (TextView) findViewById(R.id.delete);
		
		ButtonClickListener listener = new ButtonClickListener();
		copyView.setOnClickListener(listener);
		forwardView.setOnClickListener(listener);
		resendView.setOnClickListener(listener);
		quickMessageView.setOnClickListener(listener);
		signView.setOnClickListener(listener);
		deleteView.setOnClickListener(listener);
	}

	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent;
			Bundle bundle;

			int id = v.getId();
			switch (id) {
			// Copy puts the item text on the clipboard, confirms with a toast and closes without
			// setting a result.
			case R.id.textView1:
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(content);

				Toast.makeText(v.getContext(), "成功复制到剪贴版", Toast.LENGTH_SHORT)
						.show();
				close();
				break;
			case R.id.textView2:
				// Forward returns code 203; the result intent is the launching intent with content
				// merged into its extras.
				intent = getIntent();
				bundle = new Bundle();
				bundle.putString("content", content);
				intent.putExtras(bundle);
				setResult(203, intent);
				close();
				break;
			case R.id.textView3:
				// Resend deletes the stored record with messageId first, then returns code 201
				// with idx so the caller can act on that list position. messageId is only read for
				// non-session items and stays 0 otherwise.
				new ChatRecordHelper(v.getContext()).deleteByMid(messageId);

				intent = getIntent();
				bundle = new Bundle();
				bundle.putInt("idx",index);
				intent.putExtras(bundle);
				setResult(201, intent);
				close();
				break;
			case R.id.textView4:
				intent = getIntent();
				bundle = new Bundle();
				bundle.putString("content", content);
				intent.putExtras(bundle);
				// Reuses the launching intent, retargeted to QuickMessage, so its original extras
				// plus content are passed on; no result is set.
				intent.setClass(getBaseContext(), QuickMessage.class);
				startActivity(intent);
				close();
				break;
			case R.id.sign:
				ChatSessionDatabase sessionTable = new ChatSessionDatabase(v.getContext());
				
				// Mark as read looks up the session by group, type and user, and if it is found,
				// zeroes its unread count and saves it. The caller gets RESULT_OK with index and
				// status -1 even when no session matched.
				ChatMessage bean = sessionTable.findSession(group, type,user);
				if (bean != null) {
					bean.setUnread(0);
					sessionTable.updateSession(bean);
				}
				
				intent = getIntent();
				bundle = new Bundle();
				bundle.putInt("index", index);
				bundle.putInt("status", -1);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK,intent);
				
				close();
				break;
			case R.id.delete:
				// Delete removes the session row first and then all of its chat records, then
				// returns RESULT_OK with index added to the launching intent's extras.
				sessionTable = new ChatSessionDatabase(v.getContext());
				sessionTable.deleteSession(group, type, user);
				
				ChatRecordHelper recordTable = new ChatRecordHelper(v.getContext());
				recordTable.deleteSessionRecords(group, type, user);
				
				intent = getIntent();
				bundle = new Bundle();
				bundle.putInt("index", index);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK,intent);
				close();
				break;
			}
		}
	}
}
