/*
 * Offers actions for text taken from a chat message, which arrives as the string list "list" in
 * the extras. With one item, the title shows the item and the actions depend on what RegexUtil
 * finds in it: call, free call and copy for a phone number, or visit and copy for a URL. With
 * several items, the title shows a selection prompt and the rows list the items. Tapping a row
 * then relaunches this activity with just that item, so the chosen action is handled on the second
 * pass. Row clicks decide what to do by comparing the title and row texts against the label
 * fields.
 */
package com.teltetec.activity.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.FreeCall;
import com.teltetec.activity.R;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.adapter.ChatClickAdapter;
import com.teltetec.util.RegexUtil;

import java.util.ArrayList;

public class ChatClickItemDialog extends BaseActivity {
	private TextView titleView;
	private ListView listView;
	
	private ChatClickAdapter adapter;
	
	/**
	 * The tapped row's text is compared with these labels, so the rows built in loadItems must use
	 * exactly these strings.
	 */
	private final String copyLabel = "复制";
	private final String visitLabel = "访问";
	private final String freeCallLabel = "免费呼叫";
	private final String callLabel = "呼叫";
	/**
	 * When the title equals this text, the dialog is in its choose-an-item step rather than its
	 * choose-an-action step.
	 */
	private final String selectPrompt = "请选择要操作的内容";
	
	private ArrayList<String> items = new ArrayList<String>();
	private ArrayList<String> actions = new ArrayList<String>();
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_click_item_dialog);
		
		initViews();
		loadItems();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-up event closes the dialog, so a single tap does not run finish on both
		// down and up.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			finish();
		}
		return true;
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.textView1);
		listView = (ListView)findViewById(R.id.listView1);
		
		// A click listener makes the title consume its touches, so tapping the title does not
		// reach onTouchEvent and close the dialog.
		titleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 点击标题不做处理
			}
		});
		
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);
	}
	
	private void loadItems() {
		Intent i  =  getIntent();
		Bundle b = i.getExtras();
		
		actions.clear();
		
		items = b.getStringArrayList("list");
		
		//只有一条可操作内容
		if (items.size() == 1){
			titleView.setText(items.get(0));
			if (RegexUtil.hasPhoneNumber(items.get(0))){
				actions.add(callLabel);
				actions.add(freeCallLabel);
				actions.add(copyLabel);
			}else if(RegexUtil.hasUrl(items.get(0))){
				actions.add(visitLabel);
				actions.add(copyLabel);
			}
			
			adapter = new ChatClickAdapter(this, actions);
		}else if (items.size() > 1){
			titleView.setText(selectPrompt);
			adapter = new ChatClickAdapter(this, items);
		}
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				TextView tv =((TextView)v.findViewById(R.id.textView1));
				String str = tv.getText().toString();
				String title = titleView.getText().toString();
				
				// 此处不参与处理，重新启动当前Activity，带上点击的条目，等待二次处理
				if (title.equalsIgnoreCase(selectPrompt)) {
					Intent intent = new Intent(ChatClickItemDialog.this, ChatClickItemDialog.class);
					Bundle bundle = new Bundle(); 
					ArrayList<String> tmpList = new ArrayList<String>();
					// position indexes items directly because, in this mode, the adapter was built
					// from items.
					tmpList.add(items.get(position));
					bundle.putStringArrayList("list", tmpList);
					intent.putExtras(bundle); 
					
					startIntent(intent, true);
				} else if (RegexUtil.hasPhoneNumber(title)) {
					// 免费拨打
					if(str.equalsIgnoreCase(freeCallLabel)){
						Intent intent = new Intent(ChatClickItemDialog.this,FreeCall.class);
		        		Bundle b = new Bundle();
		        		// The whole title text is passed as "phone", not just the part that
		        		// matched the number pattern.
		        		b.putString("phone", title);
		        		intent.putExtras(b);
		        		startIntent(intent, true);
					} else if (str.equalsIgnoreCase(callLabel)) {
						// 电话拨打
						Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + title));
						startActivity(call);
					} else if (str.equalsIgnoreCase(copyLabel)) {
						// 复制
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						cmb.setText(title);
						showToast("成功复制到剪贴版");
						finish();
					}
				} else if (RegexUtil.hasUrl(title)) {
					// 访问
					if (str.equalsIgnoreCase(visitLabel)) {
						if (title.indexOf("://") == -1) {
							title = "http://" + title;
						}
						
						Uri uri = Uri.parse(title);     
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);     
						
						startIntent(intent, true);
					} else if (str.equalsIgnoreCase(copyLabel)) {
						// 复制
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						cmb.setText(title);
						showToast("成功复制到剪贴版");
						finish();
					}
				}
			}
		});
	}
}
