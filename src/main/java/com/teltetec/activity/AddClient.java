/*
 * Shows an editable client record for one visitor, identified by the "visitorId" intent extra, and
 * saves it to the server. The form is first filled from a local key-value cache. A load request is
 * then sent, and its reply, routed through clientHandler, refills the form and refreshes the
 * cache. Save copies the inputs into the clientName/clientPhone/clientDescribe fields and sends an
 * edit request; on a zero result code clientHandler updates idNames and the cache and closes the
 * screen. The back key and the back button both go through confirmExit, which asks before
 * discarding typed text.
 */
package com.teltetec.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog2;
import com.teltetec.activity.dialog.LoadingToast;
import com.teltetec.util.LogUtil;
import com.teltetec.util.NetworkUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;

import org.json.JSONObject;

public class AddClient extends BaseActivity {

	private EditText nameInput;
	private EditText telInput;
	private EditText numberInput;
	private EditText describeInput;
	private LinearLayout saveButton;
	private LinearLayout backButton;
	private String visitorId;
	private String clientName;
	private String clientPhone;
	private String clientDescribe;
	private String TAG = "AddClient";
	/**
	 * The two what codes let clientHandler tell save replies from load replies, so they must stay
	 * distinct.
	 */
	private final int saveWhat = 1;
	private final int loadWhat = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_client);
		// An exception from initViews is only printed. The screen stays up, possibly without its
		// click listeners.
		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() throws Exception {
		visitorId = getIntent().getStringExtra("visitorId");
		nameInput = (EditText) findViewById(R.id.add_client_name);
		telInput = (EditText) findViewById(R.id.add_client_tel);
		numberInput = (EditText) findViewById(R.id.add_client_number);
		describeInput = (EditText) findViewById(R.id.add_client_describe);
		saveButton = (LinearLayout) findViewById(R.id.add_cli_save);
		backButton = (LinearLayout) findViewById(R.id.add_back);
		// The visitor number is shown read-only. With no id, a toast is shown and the code carries
		// on, but parseInt below then throws, which ends initViews before setListeners runs.
		if (visitorId != null && !visitorId.equals("")) {
			numberInput.setText(visitorId + "");
		} else {
			showToast("获取访客编号为空");
		}
		// Cache key format, e.g. group 3 and visitor 42 give "client_3_42". clientHandler rebuilds the
		// same key after a save and after a load, so all three places must stay in step.
		String key = "client_" + session.optInt("group") + "_" + visitorId;
		JSONObject bodyJson = keyValueStore.getJSONObject(key);
		nameInput.setText(bodyJson.optString("name", ""));
		telInput.setText(bodyJson.optString("phone", ""));
		describeInput.setText(bodyJson.optString("describe", ""));
		// Sends the session id, user id and stored credentials with the numeric visitor id. A
		// non-numeric id throws NumberFormatException here.
		com.teltetec.sdk.common.Message clientMessage = sjtThread.getLoadClient(
				session.optString("id"), session.optInt("user"),
				user.optString("username"), user.optString("password"),
				Integer.parseInt(visitorId));
		// The reply is passed through clientHandler so the fields are filled in handleMessage rather
		// than inside the listener.
		sendMessage(clientMessage, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message result) {
				try {
					clientHandler.sendMessage(clientHandler.obtainMessage(loadWhat,
							result));
				} catch (Exception e) {
					LogUtil.error(TAG, "clientMessage result is error " + e);
				}
			}
		});
		setListeners();
	}

	private void setListeners() {
		numberInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast("访客编号不能编辑");
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddClient.this.confirmExit();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These fields hold the values that were sent. On success clientHandler caches them,
				// not whatever the inputs hold by then.
				clientName = nameInput.getText().toString();
				clientPhone = telInput.getText().toString();
				clientDescribe = describeInput.getText().toString();
				// The name must be non-empty. Phone strings of eleven zeros or eleven ones are
				// rejected, while an empty phone passes.
				if (clientName != null && !clientName.equals("")) {
					if (!clientPhone.equals("00000000000")
							&& !clientPhone.equals("11111111111")) {
						com.teltetec.sdk.common.Message addClient = sjtThread.getEditClient(
								session.optString("id"), session.optInt("user"),
								user.optString("username"),
								user.optString("password"),
								Integer.parseInt(visitorId), clientName,
								clientPhone, clientDescribe);
						sendMessage(addClient, new Sjt.OnRecvListening() {
							@Override
							public void onRecv(com.teltetec.sdk.common.Message m) {
								android.os.Message msg = new android.os.Message();
								msg.what = saveWhat;
								msg.obj = m;
								clientHandler.sendMessage(msg);
							}
						});
						// The request is sent before this check, so without a network it still
						// goes out but no indicator appears.
						boolean isNet = NetworkUtil
								.isNetworkAvailable(getApplicationContext());
						// The loading indicator is shown only with a network. clientHandler dismisses
						// it on any reply.
						if (isNet) {
							LoadingToast.show(v.getContext());
						}
					} else {
						showToast("请输入正确的电话号码！");
					}
				} else {
					showToast("请填写客户名称");
				}
			}
		});
	}

	/**
	 * Reads the three editable fields fresh from the layout. The visitor number field is not read,
	 * so it alone never triggers the dialog.
	 */
	private void confirmExit() {
		String name = String
				.valueOf(((EditText) findViewById(R.id.add_client_name))
						.getText());
		String tel = String.valueOf(((EditText) findViewById(R.id.add_client_tel))
				.getText());
		String describe = String
				.valueOf(((EditText) findViewById(R.id.add_client_describe))
						.getText());
		if (isEmpty(name) && isEmpty(tel) && isEmpty(describe)) {
			finish();
		} else {
			ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(this);
			builder.setTitle("您的客户信息还没有提交，是否继续填写？");
			// The positive button discards the input and finishes the activity. The negative one
			// only closes the dialog and keeps the form open.
			builder.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AddClient.this.finish();
						}

					});
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	/**
	 * The literal text "null" counts as empty, just like null or "".
	 */
	public boolean isEmpty(String str) {
		if (str == null || str.equals("null") || str.equals(""))
			return true;
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) goes to confirmExit and is consumed. Repeated
		// events from a held key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler clientHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				// Dismissed on every reply, load replies included, before either branch runs.
				LoadingToast.dismiss();
				switch (msg.what) {
				case saveWhat: {
					com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msg.obj;
					// Result code 0 means success. Otherwise the payload body, when present, is
					// shown as the error text.
					if (result.getResult() == 0) {
						// idNames maps the numeric visitor id to the saved name. The cached JSON
						// also stores the visitor id as a string.
						idNames.put(Integer.parseInt(visitorId), clientName);
						String key = "client_" + session.optInt("group") + "_"
								+ visitorId;
						JSONObject bodyJson = new JSONObject();
						bodyJson.put("name", clientName);
						bodyJson.put("phone", clientPhone);
						bodyJson.put("visitorid", visitorId);
						bodyJson.put("describe", clientDescribe);
						keyValueStore.save(key, bodyJson.toString());
						showToast("保存成功");
						finish();
					} else if (result.getPayload() != null) {
						Msg m = (Msg) result.getPayload();
						if (m.getBody() != null) {
							Toast.makeText(getBaseContext(), m.getBody(),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getBaseContext(), "保存失败！",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getBaseContext(), "保存失败！",
								Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case loadWhat: {
					com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msg.obj;
					// The body is parsed as a JSON object whatever the result code. A null payload
					// or a body that is not object text throws into the catch below, leaving the
					// cached values on screen.
					Msg m = (Msg) result.getPayload();
					JSONObject bodyJson = new JSONObject(m.getBody());
					nameInput.setText(bodyJson.optString("name", ""));
					telInput.setText(bodyJson.optString("phone", ""));
					describeInput.setText(bodyJson.optString("describe", ""));
					String key = "client_" + session.optInt("group") + "_"
							+ visitorId;
					// The raw reply body is cached, so the next opening of this screen shows these
					// values before the load returns.
					keyValueStore.save(key, m.getBody());
				}
					break;
				}
			} catch (Exception e) {
				LogUtil.error(TAG, "mHandler " + e);
			}
		}
	};
}
