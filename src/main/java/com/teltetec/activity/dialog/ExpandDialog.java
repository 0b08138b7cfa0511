/*
 * Shows the "text" extra in an expanded view, and any tap closes it: a tap on the layout closes it
 * through its click listener, and a tap anywhere else closes it on finger-up.
 */
package com.teltetec.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.R;
import com.teltetec.activity.common.BaseActivity;

public class ExpandDialog extends BaseActivity {

	private TextView textView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expand);

		initViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()) {
			finish();
		}
		return true;
	}

	private void initViews() {
		LinearLayout expandLayout = (LinearLayout) findViewById(R.id.expand_layout);
		expandLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		textView = (TextView) findViewById(R.id.expand_text);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Without extras the text view keeps whatever its layout defines.
		if (bundle != null) {
			textView.setText(bundle.getString("text"));
		}
	}
}
