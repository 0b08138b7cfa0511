/*
 * Shows a confirm box whose title, message, single-button mode and result code all come from the
 * launching intent's extras. The layout's buttons call doYes, doNo or doClose, and each one sets a
 * result and finishes.
 */
package com.teltetec.activity.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltetec.activity.Login;
import com.teltetec.activity.R;
import com.teltetec.util.App;
import com.teltetec.util.LogUtil;

/**
 * 确认框
 *
 */
public class ConfirmDialog extends Activity {
	private TextView titleView;
	private TextView contentView;
	
	private String TAG = "ConfirmDialog";
	private boolean singleConfirm = false;
	/**
	 * -1 equals Activity.RESULT_OK, but loadIntentData overwrites it; getInt yields 0 when the
	 * "resultCode" extra is absent.
	 */
	private int resultCode = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.confirm);
		
		initViews();
		loadIntentData();
	}
	
	private void loadIntentData(){
		try {
			Intent i  =  getIntent();
			Bundle b = i.getExtras();
			
			resultCode = b.getInt("resultCode");
			
			titleView.setText(b.getString("title"));
			contentView.setText(b.getString("content"));
			
			singleConfirm = b.getBoolean("isSingle", false);
			// Single mode hides the confirm/cancel pair and shows the one-button layout instead.
			if (singleConfirm){
				findViewById(R.id.confirm_cancel_layout).setVisibility(View.GONE);
				findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			// With no extras, the NullPointerException is caught here, and the views keep their
			// layout text.
			LogUtil.error(TAG, "initIntent : "+e);
		}	
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.textView1);
		contentView = (TextView)findViewById(R.id.textView2);
	}
	
	public void doYes(View v) {
		// Returns whichever code the caller supplied, so the caller can tell which dialog was
		// confirmed.
		this.setResult(resultCode, null);
		finish();
	}
	
	public void doNo(View v) {
		this.setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	public void doClose(View v) {
		this.setResult(resultCode, null);
		finish();
		
		// After returning the result, closes every activity tracked by App and opens Login.
		App.getInstance().finishAll();
		startActivity(new Intent(this, Login.class));
	}
}
