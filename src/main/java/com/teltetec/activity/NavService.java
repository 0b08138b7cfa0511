/*
 * Shows the agents of the session's group as a pull-to-refresh grouped list and keeps their states
 * current. groupUsers maps each group name to an array of agent objects. It is first read from the
 * keyValueStore cache under "services.<group>", then replaced by loadServices replies and patched
 * by pushes, and replies and MSG_STATE changes are written back to that key. Callbacks only post
 * MSG_LOAD, MSG_REFRESH or MSG_STATE to serviceListHandler, which changes the adapter on its own
 * thread. initViews must run before refreshAdapter, which uses groupListView.
 */
package com.teltetec.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.teltetec.adapter.ServiceGroupAdapter;
import com.teltetec.adapter.UserListAdapter;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.util.App;
import com.teltetec.util.JsonUtil;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt.OnRecvListening;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.widget.PullListView;
import com.teltetec.widget.PullListView.OnRefreshListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TabActivity - 客服列表
 */
public class NavService extends BaseActivity {

	public LinearLayout listLayout;

	private String tag = "NavService";// log tag

	private PullListView groupListView;
	private ServiceGroupAdapter serviceAdapter = null;

	/**
	 * Message codes for serviceListHandler; each message's obj is the sdk Message a callback
	 * received.
	 */
	private final int MSG_LOAD = 1;
	private final int MSG_REFRESH = 2;
	private final int MSG_STATE = 3;

	/** 下拉刷新 **/
	private boolean refreshing = false;

	/**
	 * Bound to the looper of the thread that creates the activity, so adapter work started by
	 * network callbacks runs there.
	 */
	@SuppressLint("HandlerLeak")
	Handler serviceListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Message message = null;
			Msg payload = null;
			String tipErrortext = "";
			switch (msg.what) {
			case MSG_LOAD:
				message = (Message) msg.obj;
				// On result 0, a new adapter wraps the groupUsers the callback already replaced,
				// and the pull header closes. Otherwise the payload body, or a fixed text when
				// there is no payload, is shown and the header is left open.
				if (message.getResult() == 0) {
					refreshAdapter();
					groupListView.refreshComplete();
				} else {
					payload = (Msg) message.getPayload();
					if (payload == null) {
						tipErrortext = "获取通讯录失败！";
					} else {
						tipErrortext = payload.getBody();
					}
					showToast(tipErrortext);
				}
				break;
			case MSG_REFRESH:
				try {
					message = (Message) msg.obj;
					payload = (Msg) message.getPayload();
					if (payload != null) {
						// A pushed JSON array of user states is merged into groupUsers by
						// parseUserStates, and the adapter is notified, not rebuilt. A bad body is
						// logged and skips the notify.
						userStateArray = new JSONArray(payload.getBody());

						groupUsers = parseUserStates(groupUsers,
								userStateArray);

						if (serviceAdapter != null) {
							serviceAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					LogUtil.error(tag, "RecvRefresh message error!" + e);
				}

				break;
			case MSG_STATE:
				message = (Message) msg.obj;
				handleServiceState(message);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nav_service);

		App.getInstance().addActivity(this);

		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() throws Exception {
		backService.setRecvListener(new OnRecvListening() {
			@Override
			public void onRecv(Message result) {
				serviceListHandler.sendMessage(serviceListHandler.obtainMessage(MSG_REFRESH,
						result));
			}
		});
		// Each agent state change arrives here and is posted as MSG_STATE.
		backService.addAgentListener("NavService",
				new OnRecvListening() {
					@Override
					public void onRecv(Message result) {
						serviceListHandler.sendMessage(serviceListHandler.obtainMessage(
								MSG_STATE, result));
					}
				});
		// 初始化SearchDialog
		setupSearchDialog();
		initViews();

		try {
			// With a session, the cached list for its group is shown at once, and userNames maps
			// each uid to its realname, or "客服" when that is absent. With no cached entry nothing
			// is shown yet.
			if (session != null) {
				groupUsers = keyValueStore.getJSONObject(
						"services." + session.optInt("group"));
				if (groupUsers != null) {
					refreshAdapter();
					for (int j = 0; j < groupUsers.names().length(); j++) {
						String gname = groupUsers.names().getString(j);
						JSONArray services = groupUsers.getJSONArray(gname);
						for (int k = 0; k < services.length(); k++) {
							JSONObject service = services.getJSONObject(k);
							userNames.put(service.optInt("uid"),
									service.optString("realname",
											"客服"));
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(tag, "loaduserMap " + e);
		}
	}

	/**
	 * The body is an integer state. States 1, 2 and 3 fall out of the switch and update the
	 * sender's entry, and 4 acts only when fromType is 1. Any other value, or an unparsable body,
	 * returns with the list unchanged.
	 */
	private void handleServiceState(Message message) {
		Msg service;
		try {
			service = (Msg) message.getPayload();
			int state = Integer.parseInt(service.getBody());
			switch (state) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
				// 账户在其他地方登录
				if (service.getFromType() == 1) {
					// The stored session is cleared first. Then a single-button ConfirmDialog is
					// started from the parent with resultCode 102, and the list is not updated.
					preferences.putString("session", "");
					Intent dialog = new Intent(this, ConfirmDialog.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", "商机通");
					bundle.putString("content", "您的账户在其他地方登录，应用被迫下线");
					bundle.putBoolean("isSingle", true);
					bundle.putInt("resultCode", 102);
					dialog.putExtras(bundle);
					startResultFor(getParent(), dialog, 2);
				}
				return;
			default:
				return;
			}
		} catch (Exception e) {
			LogUtil.error(tag, "processMessage services state error!" + e);
			return;
		}

		// Example: body "2" from member 15 sets userStates[15] to 2 and the "state" of uid 15 to
		// "2". groupUsers is then saved under the group read fresh from the stored session string.
		try {
			groupUsers = updateUserState(groupUsers, service);
			JSONObject session = new JSONObject(preferences.getString("session"));
			keyValueStore.save(
					"services." + session.optInt("group"),
					groupUsers.toString());

			if (serviceAdapter != null) {
				serviceAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	public void reloadServices() {
		// A pending pull refresh is closed here instead of by the reply, and then a new load is
		// sent.
		if (refreshing) {
			refreshing = false;
			groupListView.refreshComplete();
		}
		try {
			loadServices();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		// ListView
		groupListView = (PullListView) findViewById(R.id.service_group_listView);
		groupListView.setOnPullListener(new OnRefreshListener() {
			@Override
			public void onRefresh(PullListView pullListView) {
				// The load starts after 1000 ms. refreshing is set so the next reloadServices call closes
				// the header.
				serviceListHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshing = true;
						try {
							loadServices();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000L);
			}
		});

		// ListView
		serviceAdapter = new ServiceGroupAdapter(this, groupUsers);
		groupListView.setAdapter(serviceAdapter);
	}

	/**
	 * Requests the group's agent list with the session id, group, byte 1 and user. A null session
	 * throws to the caller, and both callers catch it.
	 */
	private void loadServices() throws Exception {
		Message message = sjtThread.getLoad(
				session.optString("id"), session.optInt("group"),
				(byte) 1, session.optInt("user"));

		sendMessage(message, new OnRecvListening() {
			@Override
			public void onRecv(Message result) {
				// groupUsers is replaced here, but the adapter is only touched after MSG_LOAD
				// reaches serviceListHandler. Missing "users" or "userstate" default to an empty object or
				// array.
				try {
					Msg msg = (Msg) result.getPayload();
					JSONObject json = new JSONObject(msg.getBody());
					groupUsers = new JSONObject(json.optString("users", "{}"));
					userStateArray = new JSONArray(
							json.optString("userstate", "[]"));

					groupUsers = parseUserStates(groupUsers,
							userStateArray);

					keyValueStore.save(
							"services." + session.optInt("group"),
							groupUsers.toString());
				} catch (Exception e) {
					LogUtil.error(tag, "recv message  error!" + e);
				}
				// MSG_LOAD is sent even when parsing failed, so the result is still reported.
				serviceListHandler.sendMessage(serviceListHandler.obtainMessage(MSG_LOAD,
						result));
			}
		});
	}

	/**
	 * A new adapter is built rather than notified, because loadServices may have put a different
	 * object in groupUsers. A null groupUsers keeps the current adapter.
	 */
	private void refreshAdapter() {
		if (groupUsers != null) {
			serviceAdapter = new ServiceGroupAdapter(this, groupUsers);
			groupListView.setAdapter(serviceAdapter);
		}
	}

	/**
	 * 找人
	 */
	@Override
	public void searchVisitors() {
		String word = String.valueOf(searchDialog.searchInput.getText());
		if (word == null || word.equals("")) {
			return;
		}
		JSONArray services = new JSONArray();
		try {
			for (int i = 0; i < groupUsers.names().length(); i++) {
				// 获取分组
				JSONArray array = groupUsers.getJSONArray(groupUsers.names()
						.getString(i));

				for (int j = 0; j < array.length(); j++) {
					// 获取分组里面的每个item
					JSONObject json = array.getJSONObject(j);
					// Matches any substring of an agent's full JSON text, keys included, across
					// all groups. A null groupUsers is logged and yields an empty result.
					if (json.toString().indexOf(word) > -1) {
						services.put(json);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(tag, "doSearch error!" + e);
		}

		services = JsonUtil.moveStatefulToFront(services);

		UserListAdapter adapter = new UserListAdapter(this, services,
				searchDialog);
		searchDialog.resultList.setAdapter(adapter);
	}

	/**
	 * Mutates users in place and returns it; when users or msg is null, the input comes back
	 * unchanged. userStates gets the parsed integer, while each matching entry gets the raw body
	 * string as "state".
	 */
	private JSONObject updateUserState(JSONObject users, Msg msg) {
		if (users != null && msg != null) {
			try {
				userStates.put(msg.getFromMember(),
						Integer.parseInt(msg.getBody()));
				String gname;
				JSONArray services;
				JSONObject usr;
				for (int i = 0; i < users.names().length(); i++) {
					gname = users.names().getString(i);
					services = users.getJSONArray(gname);
					// The break ends only this group's scan, so a uid listed in several groups is
					// updated in each of them.
					for (int j = 0; j < services.length(); j++) {
						usr = services.getJSONObject(j);
						if (usr.optInt("uid", 0) == msg
								.getFromMember()) {
							usr.put("state", msg.getBody());
							break;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.error(tag, "客服上下线 parseData error:" + e);
			}
		}
		return users;
	}

	/** 获取在线客服 */
	public static JSONObject getOnlineServices() {
		// For each group, keeps agents with iskf 1 and state 2 or 3; optInt also reads the string
		// states that updateUserState writes. Groups with no such agent are omitted. Example:
		// {"A":[{iskf:1,state:"2"},{iskf:0,state:"3"}],"B":[{iskf:1,state:"1"}]} gives {"A":[first
		// entry]}. Any exception, a null groupUsers included, returns what was collected so far.
		JSONObject result = new JSONObject();
		try {
			JSONArray names = groupUsers.names();
			for (int i = 0; i < names.length(); i++) {
				JSONArray services = groupUsers.optJSONArray(names.getString(i));
				JSONArray onlines = new JSONArray();
				for (int j = 0; j < services.length(); j++) {
					JSONObject service = services.optJSONObject(j);
					if (service.optInt("iskf", 0) == 1
							&& (service.optInt("state") == 2 || service
									.optInt("state") == 3)) {
						onlines.put(service);
					}
				}

				if (onlines.length() > 0) {
					result.put(names.getString(i), onlines);
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The first Back press opens an exit ConfirmDialog from the parent with resultCode 101, and
	 * first Menu and Home presses are consumed. Everything else goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent dialog = new Intent(this, ConfirmDialog.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "商机通");
			bundle.putString("content", "确定要退出商机通平台吗？");
			bundle.putInt("resultCode", 101);
			dialog.putExtras(bundle);
			startResultFor(getParent(), dialog, 2);
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU && event
				.getRepeatCount() == 0)
				|| (keyCode == KeyEvent.KEYCODE_HOME && event
						.getRepeatCount() == 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
