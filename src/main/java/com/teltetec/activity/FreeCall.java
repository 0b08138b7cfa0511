/*
 * Requests a call between a target number, taken from the "phone" extra, and the user's own
 * number, then reports the outcome. initViews detects the own number or reveals a manual input. A
 * tap on the call button resolves the own number, checks both numbers, starts a frame animation on
 * the head image and sends the request with credentials from the stored "user" JSON. A success
 * reply updates the button text, while a failure goes through callHandler, which shows the payload
 * body. onRestart stops the animation when the screen is returned to.
 */
package com.teltetec.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.util.LogUtil;
import com.teltetec.util.RegexUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeCall extends BaseActivity {

	private String localPhone = "";
	private String phone = "";
	private TextView errorText;
	private ImageView headImage;
	private AnimationDrawable animation;
	private EditText numberInput;
	private String TAG = "FreeCall";
	private final int callWhat = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freecall_bg);
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		stopAnimation();
		super.onRestart();
	}

	private void initViews() throws Exception {
		LinearLayout callBtn = (LinearLayout) findViewById(R.id.freecall_button_layout);
		callBtn.setOnClickListener(new CallButtonListener());
		numberInput = (EditText) findViewById(R.id.freecall_service_text);
		errorText = (TextView) findViewById(R.id.freecall_error);
		headImage = (ImageView) findViewById(R.id.me_head_img);
		Bundle b = this.getIntent().getExtras();
		// Without extras, phone stays "" and fails the number check on tap.
		if (b != null) {
			TextView text = (TextView) this.findViewById(R.id.freecall_number);
			phone = b.getString("phone");
			text.setText(phone);
		}
		try {
			localPhone = getPhoneNumber(this.getApplicationContext());
			// A null number reveals the manual input and leaves localPhone empty, so the tap
			// handler falls back to the stored or typed value.
			if (localPhone == null) {
				showToast("获取本机号码失败！");
				localPhone = "";
				numberInput.setVisibility(View.VISIBLE);
			} else {
				// Drops everything before the first '1', so "+8613..." becomes "13...". A number
				// with no '1' makes substring(-1) throw, and the catch below reveals the manual
				// input instead.
				localPhone = localPhone.substring(localPhone.indexOf("1"));
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "getPhoneNumber error:" + e);
			localPhone = "";
			numberInput.setVisibility(View.VISIBLE);
		}
	}

	private void stopAnimation() {
		try {
			if (headImage != null) {
				// Restores the static head image in place of the animated frames. If no call has
				// started, animation is null and the catch logs the exception.
				animation.stop();
				headImage.setImageResource(R.drawable.call_head);
				headImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.call_head));
				headImage.setBackgroundDrawable(null);
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "stopAnimation error==" + e);
		}
	}

	class CallButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.freecall_button_layout:
					// Fallback order is detected number, then stored "sphone", then typed input.
					// The result is trimmed the same way; a value without '1' is kept whole and
					// fails the check below.
					if ("".equals(localPhone)) {
						localPhone = FreeCall.preferences.getString("sphone");
						if (null == localPhone || "".equals(localPhone)) {
							localPhone = String.valueOf(numberInput.getText());
						}
						localPhone = localPhone
								.substring(Math.max(0, localPhone.indexOf("1")));
					}
					if (!RegexUtil.hasPhoneNumber(phone)) {
						errorText.setVisibility(View.VISIBLE);
						errorText.setText("网民的联系方式错误！");
					} else if (!RegexUtil.hasPhoneNumber(localPhone)) {
						// Cleared, so the next tap reads the number again.
						localPhone = "";
						errorText.setVisibility(View.VISIBLE);
						errorText.setText("您的联系方式错误！");
					} else {
						// Disabling the button stops further taps from sending a second request.
						v.setClickable(false);
						errorText.setText("");
						final TextView text = (TextView) v
								.findViewById(R.id.freecall_text);
						text.setText("正在呼叫中...");

						String username = "";
						String password = "";
						int group = 0;
						// If "user" is missing or is not JSON, the call still goes out with empty
						// credentials and group 0.
						try {
							JSONObject bodyJson = new JSONObject(
									preferences.getString("user"));
							username = bodyJson.optString("username", "");
							password = bodyJson.optString("password", "");
							group = bodyJson.optInt("group", 0);
						} catch (JSONException e) {
							LogUtil.error(TAG, "get KEY_USER error!" + e);
						}

						// 去地区号，再验证
						if (phone.length() == 12
								&& phone.startsWith("0")) {
							String tempNumber = phone.substring(1, 12);
							boolean isMobileNumber = RegexUtil
									.hasMobileNumber(tempNumber);
							if (isMobileNumber) {
								phone = tempNumber;
							}
						}
						// 图片
						headImage.setImageDrawable(null);
						// The head image is replaced by the freecall animation resource.
						// getDrawable returns it as the AnimationDrawable that is started here and
						// stopped in stopAnimation.
						headImage.setImageResource(R.anim.freecall);
						animation = (AnimationDrawable) headImage
								.getDrawable();
						animation.start();

						// 将本机号码放入preferences
						preferences.putString("sphone", localPhone);
						com.teltetec.sdk.common.Message message = sjtThread.getFreecall(username,
								password, group, phone, localPhone);
						sendMessage(message, new Sjt.OnRecvListening() {
							@Override
							public void onRecv(com.teltetec.sdk.common.Message m) {
								if (m.getResult() == 0) {
									// post runs the text change on the view's UI thread.
									text.post(new Runnable() {
										public void run() {
											text.setText("呼叫成功！");
										}
									});
								} else {
									// Only failures go through callHandler. Success just updates the
									// button text.
									callHandler.sendMessage(callHandler.obtainMessage(
											callWhat, m));
								}
							}
						});
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	Handler callHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case callWhat:
				com.teltetec.sdk.common.Message m = (com.teltetec.sdk.common.Message) msg.obj;
				// A null payload falls back to a fixed message. The same text goes to both the
				// toast and errorText.
				if (m.getResult() != 0) {
					Msg payload = (Msg) m.getPayload();
					showToast(payload == null ? "呼叫失败！" : payload.getBody());
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(payload == null ? "呼叫失败！" : payload.getBody());
				}
				break;
			}
		}
	};
}
