/*
 * Sends user-typed feedback to the server when the submit view is tapped. The request carries the
 * saved user's group, user id and username, an empty phone and the text. The reply is posted to
 * feedbackHandler. That handler either toasts success and closes the screen, or toasts the
 * server's error text.
 */
package com.teltetec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.LogUtil;

public class MeFeedback extends BaseActivity {
	private String TAG = "MeFeedback";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.me_feedback);
		} catch (Exception e) {
			// A layout failure is only logged; initSubmitButton still runs afterwards.
			LogUtil.error(TAG, "onCreate setContentView " + e);
		}
		initSubmitButton();
	}

	public void initSubmitButton() {
		TextView btn = (TextView) findViewById(R.id.me_feedback_submit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// When isLoggedIn() is false, the click returns without sending anything from
					// here.
					if (!isLoggedIn()) {
						return;
					}
					String phone ="";
					EditText text = (EditText) findViewById(R.id.me_feedback_content);
					String content = String.valueOf(text.getText());
					// Only exactly empty text is rejected; whitespace-only content is sent.
					if ("".equals(content)) {
						showToast("请输入反馈内容！");
					} else {
						com.teltetec.sdk.common.Message message = sjtThread.getFeedback(
								user.optInt("group"), user.optInt("user"),user.optString("username", ""), phone, content);
						sendMessage(message, new Sjt.OnRecvListening() {
							@Override
							public void onRecv(com.teltetec.sdk.common.Message result) {
								feedbackHandler.sendMessage(feedbackHandler.obtainMessage(
										feedbackMsgWhat, result));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private final int feedbackMsgWhat = 1;
	Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msgG) {
			switch (msgG.what) {
			case feedbackMsgWhat:
				com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msgG.obj;
				if (result.getResult() == 0) {
					showToast("提交反馈成功");
					// The screen closes only on success; on failure it stays open so the text can
					// be resent.
					finish();
				} else {
					Msg msg = (Msg) result.getPayload();
					showToast(msg == null ? "提交反馈失败" : msg.getBody());
				}
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nav_me_feedback, menu);
		return true;
	}
}
