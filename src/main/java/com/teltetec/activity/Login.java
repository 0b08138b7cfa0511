/*
 * Shows the sign-in screen, prefills it from the saved user record and sends the login request
 * over an SjtThread connection. On a successful reply, the callback writes the session, user and
 * recent-users records into preferences. It then posts the reply to loginHandler, which hides the
 * loading overlay and either opens Nav or shows the server's error text. The recent-users list is
 * held in users and shown in a popup, and fillUserInfo and removeUser keep the fields, the
 * isRemberPwd flag and the stored list in step with it. loginThread is created in onCreate before
 * any doLogin call and is closed in onDestroy.
 */
package com.teltetec.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.LoadingToast;
import com.teltetec.adapter.LoginUsersAdapter;
import com.teltetec.net.AppInfoReporter;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.api.SjtThread;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.JsonObjectList;
import com.teltetec.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends BaseActivity {
	private String TAG = "Login";
	private LinearLayout logoLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		AppInfoReporter.sendAppInfo(this, "install");
		initViews();
		try {
			// loginThread is created before autoLogin runs because doLogin builds its request from
			// it.
			if (loginThread == null) {
				loginThread = new SjtThread("sjt20150706");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// getInt returns 0 when "flag" is absent, so auto-login runs only when the launching
			// intent sets flag to 1 and a saved user exists.
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().getInt("flag") == 1
					&& user != null) {
				autoLogin();
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "autoLogin " + e);
		}
		fitLogo();
	}

	private void fitLogo() {
		logoLayout = (LinearLayout) findViewById(R.id.logo);
		WindowManager wm = this.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		// The logo height is a quarter of the screen width; for example, a 1080 px wide display
		// gives a 1080 by 270 logo area.
		logoLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 4));
	}

	private TextView usernameView;
	private TextView passwordView;
	private LinearLayout selectImageLayout;
	private ImageView selectUserIcon;
	private ArrayList<JSONObject> users;
	private PopupWindow popupWindow;
	private View popupView;
	private boolean isRememberPwd;
	private LoginUsersAdapter userAdapter;

	private void initViews() {
		usernameView = (TextView) findViewById(R.id.login_username);
		passwordView = (TextView) findViewById(R.id.login_password);
		selectImageLayout = (LinearLayout) findViewById(R.id.change_select_img);
		selectUserIcon = (ImageView) findViewById(R.id.select_user);

		// This flag decides both the check image and whether the saved password is prefilled
		// below.
		isRememberPwd = preferences.getBoolean("isRemberPwd");
		// setCheckImage shows icon_wxz for true, so passing the negation shows icon_xz when
		// passwords are remembered.
		this.setCheckImage(R.id.login_rember_pwd, !isRememberPwd);

		findViewById(R.id.login_btn).setOnClickListener(
				new LoginClickListener());
		findViewById(R.id.login_remberpwd).setOnClickListener(
				new LoginClickListener());
		// Parsed from the "users" preference; this list backs the popup and is rewritten after
		// each successful login and each removal.
		users = new JsonObjectList(preferences.getString("users"));
		selectImageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The arrow flips up while the popup is open; the popup's dismiss listener flips
				// it back.
				selectUserIcon.setImageResource(R.drawable.login_up);
				showUserPopup(selectImageLayout);
			}
		});
		// When user is null, optString throws and the empty catch leaves both fields blank.
		try{
			usernameView.setText(user.optString("username", ""));
			if (isRememberPwd) {
				passwordView.setText(user.optString("password", ""));
			}
		}catch(Exception e){
		}

	}

	@SuppressLint("InflateParams")
	private void showUserPopup(View view) {

		popupView = getLayoutInflater().inflate(R.layout.login_users, null);

		ListView list = (ListView) popupView.findViewById(R.id.login_users_item);
		userAdapter = new LoginUsersAdapter(this, users);
		list.setAdapter(userAdapter);

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.NoTitle);
		// A background drawable is set so that the focusable, outside-touchable popup can be
		// dismissed by touches outside it and by back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(view, 0, 0);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				selectUserIcon.setImageResource(R.drawable.login_down);
			}
		});

	}

	public void fillUserInfo(String username, String password, boolean isRemberPwd) {
		// An empty username changes nothing. Choosing an entry also overwrites the isRemberPwd
		// preference with that entry's flag and clears the password field when it is not
		// remembered.
		if (!username.equals("")) {
			usernameView.setText(username);
			if (isRemberPwd) {
				passwordView.setText(password);
				setCheckImage(R.id.login_rember_pwd, false);
				preferences.putBoolean("isRemberPwd", true);
			} else {
				passwordView.setText("");
				setCheckImage(R.id.login_rember_pwd, true);
				preferences.putBoolean("isRemberPwd", false);
			}
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				selectUserIcon.setImageResource(R.drawable.login_down);
			}
		}
	}

	public void removeUser(int pos) {
		// pos indexes users, and the preference is rewritten at once so the removal survives a
		// restart; userAdapter is only assigned in showUserPopup.
		users.remove(pos);
		preferences.putString("users", users.toString());
		userAdapter.notifyDataSetChanged();
	}

	// 切换记住密码
	private void setCheckImage(int resName, boolean isCheck) {
		ImageView check = (ImageView) findViewById(resName);
		if (isCheck) {
			check.setImageResource(R.drawable.icon_wxz);
		} else {
			check.setImageResource(R.drawable.icon_xz);
		}
	}

	@Override
	public void autoLogin() {
		try {
			// Missing fields become "", which doLogin rejects with a toast instead of sending.
			doLogin(user.optString("username", ""),user.optString("password", ""));
		} catch (Exception e) {
			Log.e(TAG, "autoLogin " + e);
		}
	}

	private SjtThread loginThread = null;
	/**
	 * A constant initialised from a literal, so it can serve as a case label in loginHandler.
	 */
	private final int loginMsgWhat = 1;

	public void doLogin(final String username, final String password)
			throws Exception {
		if (username.equals("") || password.equals("")) {
			showToast("用户名或者密码错误！");
			return;
		}
		com.teltetec.sdk.common.Message message = loginThread.getLogin(username, password,
				(byte) 2);
		//显示遮罩层
		LoadingToast.show(this);
		sendMessageVia(loginThread, message, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message result) {
				try {
					// Result 0 means success; only then are preferences written, and failure
					// replies go straight to the handler.
					if (result.getResult() == 0) {
						Msg msg = (Msg) result.getPayload();
						JSONObject bodyJson;
						try {
							// An unparseable body becomes an empty object, so the session and user
							// are still saved, with a blank realname.
							bodyJson = new JSONObject(msg.getBody());
						} catch (Exception e) {
							bodyJson = new JSONObject();
						}
						JSONObject session = new JSONObject();
						session.putOpt("id", result.getSession());
						// "expire" holds the login time in milliseconds.
						session.putOpt("expire", System.currentTimeMillis());
						session.putOpt("group", msg.getGroup());
						session.putOpt("type", msg.getFromType());
						session.putOpt("user", msg.getFromMember());
						// realname falls back to the body's username, then to "".
						session.putOpt("realname",bodyJson.optString("realname",bodyJson.optString("username", "")));
						preferences.putString("session", session.toString());
						// The saved user record is the server body plus the typed credentials and
						// the ids from the reply; its isRemberPwd copies the current preference.
						bodyJson.put("username",username);
						bodyJson.put("password",password);
						bodyJson.put("group", msg.getGroup());
						bodyJson.put("user", msg.getFromMember());
						bodyJson.putOpt("isRemberPwd",preferences.getBoolean("isRemberPwd"));
						preferences.putString("user", bodyJson.toString());
						
						// Entries with the same username are dropped and the new one is appended,
						// so each username appears once and the latest login comes last; for
						// example, logging in as a with [a, b] gives [b, a].
						JSONArray array = new JSONArray();
						for(int i=0; i<users.size(); i++){
							JSONObject obj = users.get(i);
							if(!username.equals(obj.optString("username"))){
								array.put(obj);
							}
						}
						JSONObject entry = bodyJson;
						// Without remembered passwords, a copy with a blank password goes into the
						// list, and bodyJson, already saved as "user", is left as it was.
						if (!preferences.getBoolean("isRemberPwd")) {
							entry = new JSONObject(bodyJson.toString());
							entry.put("password", "");
						}
						array.put(entry);
						preferences.putString("users", array.toString());
					}
					// Both outcomes are posted, so the UI work runs on the thread that created
					// loginHandler.
					loginHandler.sendMessage(loginHandler.obtainMessage(
							loginMsgWhat, result));
				} catch (Exception e) {
					LogUtil.error(TAG, "doLogin result " + e);
				}
			}
		});
	}

	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msgG) {
			try{
				LoadingToast.dismiss();
				switch (msgG.what) {
				case loginMsgWhat:
					com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msgG.obj;
					// Any exception here, such as a payload that is not a Msg, ends in the generic
					// failure toast.
					if (result.getResult() == 0) {
						openActivity(Nav.class, true);
					} else {
						Msg msg = (Msg) result.getPayload();
						showToast(msg.getBody());
					}
					break;
				}
			}catch(Exception e){
				showToast("登录失败！");
				Log.e(TAG, "mHandler " + e);
			}
		}
	};

	class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.login_remberpwd:
					// res is the old value, so setCheckImage(res) shows icon_wxz when switching
					// off and icon_xz when switching on.
					boolean res = preferences.getBoolean("isRemberPwd");
					if (res) {
						preferences.putBoolean("isRemberPwd", false);
					} else {
						preferences.putBoolean("isRemberPwd", true);
					}
					setCheckImage(R.id.login_rember_pwd, res);
					break;
				case R.id.login_btn:
					// The fields are read at click time, so any edits made after prefilling are
					// what is sent.
					doLogin(usernameView.getText().toString(), passwordView.getText().toString());
					break;
				}
			} catch (Exception e) {
				LogUtil.error(TAG, "ClickListener " + e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (loginThread != null) {
				loginThread.close();
				// Nulling the field keeps a second pass through onDestroy from closing the thread
				// again.
				loginThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
