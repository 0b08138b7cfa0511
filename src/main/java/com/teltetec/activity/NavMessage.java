/*
 * Runs a two-tab screen: chat sessions kept in memory and in chatSessionStore, and a paged list of
 * call records fetched for the device's phone number. Listeners registered with backService post
 * Messages to the handler, which applies them on its own thread. New chat messages go through
 * updateChatSession, and state updates go through processMessage, which also keeps visitorMap and
 * visitorStore current. refreshStates applies known states, then sortSessions orders the list.
 * callLoadMode and callRecordPage are set before loadCallRecords sends a request, and are read
 * again when its reply reaches the handler.
 */
package com.teltetec.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.activity.dialog.HandleDialog;
import com.teltetec.adapter.CallRecordAdapter;
import com.teltetec.adapter.MessageListAdapter;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.util.App;
import com.teltetec.util.LogUtil;
import com.teltetec.widget.PullListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavMessage extends BaseActivity {

	private PullListView messageListView,
			callRecordListView;
	private MessageListAdapter sessionAdapter;
	private CallRecordAdapter callRecordAdapter;
	private TextView msgShowView, callRecordShowView, sortView;
	private String logTag = NavMessage.class.getSimpleName();
	/**
	 * The adapter holds this list object; loadSessions swaps in a new list and builds a new
	 * adapter for it, while other methods change it in place and call notifyDataSetChanged.
	 */
	private List<ChatMessage> sessions = new ArrayList<ChatMessage>();
	private JSONArray callRecords = new JSONArray();
	/**
	 * Pages are 1-based for both lists; sessions are read 20 at a time and call records 10 at a
	 * time.
	 */
	private int sessionPage = 1, sessionPageSize = 20,
			callPageSize = 10, callRecordPage = 1;
	private String localNumber = "";
	/**
	 * 1 is a first or tab-switch load, 2 is a pull-down refresh and 3 is a load more; the reply
	 * handling picks how to end the gesture and whether to append or replace by this value.
	 */
	private int callLoadMode = 1;
	private JSONArray cachedCallList = new JSONArray();

	/**
	 * Values for Message.what, dispatched by the handler's switch.
	 */
	private final int msgNewMessage = 1;
	private final int msgCallRecordLoaded = 2;
	private final int msgLoadSessions = 3;
	private final int msgLoadMoreSessions = 4;
	private final int msgSessionState = 5;
	private final int msgChatUpdate = 6;
	private final int msgRefreshList = 7;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_message);
		// Registering the receive listeners before the first load is safe for ordering, because
		// their messages are only handled once onCreate has returned and the handler's looper runs
		// again.
		App.getInstance().addActivity(this);

		bindViews();
		setListeners();
		registerRecvMessage();
		loadSessions();
	}

	private void bindViews() {
		messageListView = (PullListView) findViewById(R.id.listview);

		callRecordListView = (PullListView) findViewById(R.id.call_record_listView);

		msgShowView = (TextView) findViewById(R.id.msg_show);
		msgShowView.setOnClickListener(new ButtonClickListener());
		callRecordShowView = (TextView) findViewById(R.id.call_record_show);
		callRecordShowView.setOnClickListener(new ButtonClickListener());

		sortView = (TextView) findViewById(R.id.sort);
		sortView.setOnClickListener(new ButtonClickListener());
	}

	private void setListeners() {
		// reload sessions (pull down)
		messageListView.setOnPullListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(final PullListView v) {
				// The reload is queued as a handler message one second after the pull;
				// loadSessions ends the pull itself with refreshComplete.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(msgLoadSessions);
					}
				}, 1000);
			}
		});
		// load more sessions (reached bottom)
		messageListView.setOnLastBottomListener(new PullListView.OnLastBottomListener() {
			@Override
			public void onLoadMore(PullListView v) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handler.sendEmptyMessage(msgLoadMoreSessions);
					}
				}, 100);
			}
		});
		// 消息列表项点击事件监听
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				ChatMessage bean = (ChatMessage) parent.getItemAtPosition(position);
				Intent intent = new Intent(NavMessage.this, Chat.class);
				Bundle bundle = new Bundle();
				// The item position is sent as "idx", and the session index, one less, is sent as
				// "index".
				bundle.putInt("idx", position);
				bundle.putInt("status", -1);
				bundle.putInt("index", position - 1);
				bundle.putByte("type", (byte) bean.getFromType());
				bundle.putInt("user", bean.getFromMember());
				bundle.putString("name", bean.getName());
				bundle.putInt("state", bean.getState());
				intent.putExtras(bundle);
				startIntent(intent);

				// The cleared unread count is saved to chatSessionStore before the parent Nav
				// recounts its unread sign, so the sign reads the updated value.
				bean.setUnread(0);
				chatSessionStore.updateSession(bean);
				// The list view's positions are taken as one ahead of the sessions indexes, hence
				// position - 1 here and in the long-click extras.
				sessions.set(position - 1, bean);
				sessionAdapter.notifyDataSetChanged();
				((Nav) getParent()).updateUnreadSign();
			}
		});
		// 消息列表项长按监听
		messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				ChatMessage bean = (ChatMessage) parent.getItemAtPosition(position);
				// 震动提示
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
				// The pattern waits 100 ms, vibrates 50 ms, waits 100 ms and vibrates 50 ms; -1
				// plays it once without repeating.
				long[] pattern = {100, 50, 100, 50};
				vibrator.vibrate(pattern, -1);

				Intent intent = new Intent(NavMessage.this, HandleDialog.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "操作");
				bundle.putInt("idx", position - 1);
				bundle.putString("status", "1");
				bundle.putInt("group", bean.getGroup());
				bundle.putInt("type", bean.getFromType());
				bundle.putInt("user", bean.getFromMember());
				intent.putExtras(bundle);
				// The dialog is started through the parent activity with request code 1, the code
				// that handleDialogResult checks before it removes a session.
				startResultFor(NavMessage.this.getParent(), intent, 1);
				return true;
			}
		});

		// refresh call records (pull down)
		callRecordListView.setOnPullListener(new PullListView.OnRefreshListener() {
			@Override
			public void onRefresh(final PullListView v) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A refresh restarts at page 1 in mode 2, so the reply replaces
						// callRecords instead of appending to it.
						callLoadMode = 2;
						callRecordPage = 1;
						try {
							loadCallRecords(callRecordPage);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 1000);
			}
		});
		callRecordListView.setOnLastBottomListener(new PullListView.OnLastBottomListener() {
			@Override
			public void onLoadMore(final PullListView v) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						callLoadMode = 3;
						// The page is advanced before the request; if the reply reports a failure,
						// the handler steps it back so the same page is asked for again.
						callRecordPage++;
						try {
							loadCallRecords(callRecordPage);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 1000);
			}
		});
	}

	public void registerRecvMessage() {
		try {
			// 注册监听：消息接收
			backService.addSessionListener("NavMessage", new Sjt.OnRecvListening() {
				@Override
				public void onRecv(final com.teltetec.sdk.common.Message result) {
					// Only results equal to 0 are forwarded; any other result code is dropped
					// here.
					if (!(result.getResult() != 0 || result.getResult() == 7)) {
						handler.sendMessage(handler.obtainMessage(msgNewMessage, result));
					}
				}
			});
			// 注册监听：对话状态
			backService.addVisitorListener("NavMessage", new Sjt.OnRecvListening() {
				@Override
				public void onRecv(final com.teltetec.sdk.common.Message result) {
					handler.sendMessage(handler.obtainMessage(msgSessionState, result));
				}
			});
			// 注册监听：对话状态
			backService.addAgentListener("NavMessage", new Sjt.OnRecvListening() {
				@Override
				public void onRecv(final com.teltetec.sdk.common.Message result) {
					handler.sendMessage(handler.obtainMessage(msgChatUpdate, result));
				}
			});
			setNavMessage(NavMessage.this);
		} catch (Exception ex) {
			LogUtil.error(logTag, "registRecvMessage : " + ex);
		}
	}

	public void loadSessions() {
		try {
			sessionPage = 1;
			// The old list is emptied first, since the previous adapter still holds it, then the
			// reference is replaced by the store's page 1.
			sessions.clear();
			sessions = chatSessionStore.listSessions(session.optInt("group"), sessionPage, sessionPageSize);
			sessionAdapter = new MessageListAdapter(this, sessions);
			messageListView.setAdapter(sessionAdapter);
			// States are applied and the list sorted before the pull-down spinner is stopped.
			this.refreshStates();
			messageListView.refreshComplete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void resetSessions() {
		try {
			sessions.clear();
			sessionAdapter.notifyDataSetChanged();
			// Marks loading as finished so the emptied list does not go on showing a pending load
			// more.
			messageListView.setLoadMoreFinished();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadMoreSessions() {
		try {
			// The page number is advanced before the query, so each call reads the next page; a
			// null result adds nothing but still ends the load-more state.
			List<ChatMessage> list = chatSessionStore.listSessions(session.optInt("group"), ++sessionPage, sessionPageSize);
			if (list != null) {
				sessions.addAll(list);
				this.refreshStates();
				sessionAdapter.notifyDataSetChanged();
			}
			messageListView.setLoadMoreFinished();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Visitor sessions (type 2) take their state from visitorMap only when the map has entries: a
	 * listed visitor takes its B10 value unless the session is already at 104, and an unlisted one
	 * is set to 1. User sessions (type 1) take userStates or 1, and other types keep their state.
	 * sortSessions runs even if the loop throws.
	 */
	public void refreshStates() {
		try {
			for (int i = 0; i < sessions.size(); i++) {
				ChatMessage bean = sessions.get(i);
				if (bean.getFromType() == 2) {
					if (visitorMap.size() > 0) {
						if (visitorMap.containsKey(bean.getFromMember())) {
							JSONObject visitorJson = visitorMap.get(bean.getFromMember());
							if (bean.getState() != 104) {
								bean.setState(visitorJson.optInt("B10"));
							}
						} else {
							bean.setState(1);
						}
					}
				} else if (bean.getFromType() == 1) {
					if (userStates.containsKey(bean.getFromMember())) {
						bean.setState(userStates.get(bean.getFromMember()));
					} else {
						bean.setState(1);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.sortSessions();
	}

	/**
	 * A status of -1 clears the unread count at the returned "index". Any other status removes
	 * that session, but only for request code 1. A null data or a bad index ends in the catch and
	 * is logged.
	 */
	public void handleDialogResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			Bundle bundle = data.getExtras();
			if (bundle.getInt("status") == -1) {
				int idx = bundle.getInt("index");
				ChatMessage bean = sessions.get(idx);
				bean.setUnread(0);
				sessions.set(idx, bean);
				sessionAdapter.notifyDataSetChanged();
			} else {
				if (requestCode == 1) {
					sessions.remove(bundle.getInt("index"));
					sessionAdapter.notifyDataSetChanged();
					messageListView.invalidate();
				}
			}
			((Nav) this.getParent()).updateUnreadSign();
		} catch (Exception ex) {
			LogUtil.error(logTag, "handleDialogResult : " + ex);
		}
	}

	/**
	 * An existing stored session has its unread count cleared only when it is listed and has
	 * unread messages. Otherwise a blank session for this type and member is built, put on top and
	 * inserted into the store, unless the list already holds an equal one, as judged by
	 * ChatMessage equality.
	 */
	public void startSession(final int fromType, final int fromMember) {
		try {
			ChatMessage bean = chatSessionStore.findSession(session.optInt("group"), fromType, fromMember);
			if (bean != null) {
				int idx = sessions.indexOf(bean);
				if ((idx > -1) && (bean.getUnread() != 0)) {
					bean.setUnread(0);
					chatSessionStore.updateSession(bean);
					sessions.set(idx, bean);
					sessionAdapter.notifyDataSetChanged();
					((Nav) this.getParent()).updateUnreadSign();
				}
			} else {
				bean = new ChatMessage();
				bean.setGroup(session.optInt("group"));
				bean.setTimestamp(System.currentTimeMillis());
				bean.setBody("");
				bean.setUnread(0);
				bean.setFromType(fromType);
				bean.setFromMember(fromMember);
				if (fromType == 2) {
					// Visitors are named with a fixed prefix plus their member id; other types
					// look up userNames.
					bean.setName("访客" + fromMember);
				} else {
					bean.setName(userNames.get(fromMember));
				}
				if (!sessions.contains(bean)) {
					sessions.add(0, bean);
					chatSessionStore.insertSession(bean);
				}
				sessionAdapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An equal listed session keeps its object but takes the new timestamp and body, loses its
	 * unread count and moves to index 0; otherwise newBean itself is put on top. Nothing is
	 * written to the store here.
	 */
	public void addSession(final ChatMessage newBean) {
		int idx = sessions.indexOf(newBean);
		if (idx > -1) {
			ChatMessage bean = sessions.get(idx);
			bean.setUnread(0);
			bean.setTimestamp(newBean.getTimestamp());
			bean.setBody(newBean.getBody());
			sessions.remove(bean);
			sessions.add(0, bean);
		} else {
			sessions.add(0, newBean);
		}
		sessionAdapter.notifyDataSetChanged();
	}

	public void updateSessionName(final ChatMessage newBean) {
		int idx = sessions.indexOf(newBean);
		if (idx > -1) {
			ChatMessage bean = sessions.get(idx);
			bean.setName(newBean.getName());
			sessionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sessions match only when both fromMember and fromType agree. A matched session moves to the
	 * top. Its unread count grows by one when backService.shouldNotify(message) is true and resets to 0
	 * otherwise. An unmatched message creates a new top entry with unread 1 or 0 by the same test.
	 */
	public synchronized void updateChatSession(final com.teltetec.sdk.common.Message message) {
		try {
			Msg m = (Msg) message.getPayload();
			ChatMessage bean = null;
			boolean res = false;
			for (int i1 = 0; i1 < sessions.size(); i1++) {
				bean = sessions.get(i1);
				// FromType和ID都相等才算是同一个人
				if ((bean.getFromMember() == m.getFromMember()) && (bean.getFromType() == m.getFromType())) {
					bean.setBody(m.getBody());
					bean.setTimestamp(message.getTimestamp());
					if (backService.shouldNotify(message)) {
						bean.setUnread(bean.getUnread() + 1);
					} else {
						bean.setUnread(0);
					}
					res = true;
					break;
				}
			}
			// After a loop with no match, bean holds the last session examined, so res rather than
			// bean decides whether to move an entry or create one.
			if (res) {
				sessions.remove(bean);
				sessions.add(0, bean);
			} else {
				bean = new ChatMessage();
				bean.setTimestamp(message.getTimestamp());
				bean.setGroup(m.getGroup());
				bean.setFromType(m.getFromType());
				bean.setFromMember(m.getFromMember());
				bean.setBody(m.getBody());
				if (backService.shouldNotify(message)) {
					bean.setUnread(1);
				} else {
					bean.setUnread(0);
				}
				if (m.getFromType() == 2) {
					bean.setName("访客" + m.getFromMember());
				} else {
					bean.setName(userNames.get(m.getFromMember()));
				}

				sessions.add(0, bean);
			}
			sessionAdapter.notifyDataSetChanged();
			((Nav) this.getParent()).updateUnreadSign();
		} catch (Exception ex) {
			LogUtil.error(logTag, "updateChatSession " + ex);
		}
	}

	private void refreshCallList() {
		// With a null array, null is stored under "calllist" and the list keeps its current
		// adapter.
		if (callRecords == null) {
			preferences.putString("calllist", null);
		} else {
			preferences.putString("calllist", callRecords.toString());
			// A new adapter is needed because a refresh replaces callRecords with a new array that
			// the old adapter does not hold.
			callRecordAdapter = new CallRecordAdapter(NavMessage.this, callRecords);
			callRecordListView.setAdapter(callRecordAdapter);
		}
	}

	public void refresh() {
		loadVisitors();
	}

	/**
	 * 加载通话记录
	 */
	private void loadCallRecords(final int page) throws Exception {
		// With no local number no request is sent; the pending gesture is ended the same way a
		// successful reply would end it in the current mode.
		localNumber = getPhoneNumber(NavMessage.this);
		if (localNumber == null) {
			showToast("获取本机号码失败！");
			if (callLoadMode == 3) {
				if (callRecordAdapter != null) {
					callRecordAdapter.notifyDataSetChanged();
				}
				callRecordListView.loadMoreComplete();
			} else if (callLoadMode == 2) {
				if (callRecordAdapter != null) {
					callRecordAdapter.notifyDataSetChanged();
				}
				refreshCallList();
				callRecordListView.refreshComplete();
			} else {
				if (callRecordAdapter != null) {
					callRecordAdapter.notifyDataSetChanged();
				}
				refreshCallList();
			}
		} else {// 获取本机号码成功
			int group = 0;
			try {
				// The group comes from the stored "session" JSON; if it is missing or unreadable,
				// 0 is sent and the error is logged.
				group = new JSONObject(preferences.getString("session")).getInt("group");
			} catch (Exception ex) {
				LogUtil.error(logTag, "get KEY_SESSION error:" + ex);
			}
			com.teltetec.sdk.common.Message message = sjtThread.getLoadCallRecord(group, localNumber, callPageSize, page);
			sendMessage(message, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(final com.teltetec.sdk.common.Message result) {
					Msg msg = (Msg) result.getPayload();
					try {
						JSONArray array = new JSONArray(msg.getBody());
						// Load more appends the rows in the order received, on the handler's
						// thread, since the list's adapter holds callRecords; every other mode
						// replaces the whole array. On a parse failure callRecords keeps its old
						// contents, but the loaded message is still sent.
						if (callLoadMode == 3) {
							final JSONArray page = array;
							handler.post(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < page.length(); i++) {
										callRecords.put(page.optJSONObject(i));
									}
								}
							});
						} else {
							callRecords = array;
						}
					} catch (Exception ex) {
						LogUtil.error(logTag, "get JSONArray error:" + ex);
					}

					// In load-more mode the append runnable was posted before this message, so the
					// handler adds the rows before it processes the loaded message and notifies
					// the adapter.
					handler.sendMessage(handler.obtainMessage(msgCallRecordLoaded, result));
				}
			});
		}

	}

	/**
	 * Sessions are sorted newest first, then split, keeping that order, into three runs: states
	 * other than 1 and 104 first, then 104, then 1. The list is refilled in that order and the
	 * adapter notified.
	 */
	public void sortSessions() {
		try {
			List<ChatMessage> online = new LinkedList<ChatMessage>();
			List<ChatMessage> close = new LinkedList<ChatMessage>();
			List<ChatMessage> offline = new LinkedList<ChatMessage>();

			Collections.sort(this.sessions, new Comparator() {
				@Override
				public int compare(Object first, Object second) {
					return this.compareById((ChatMessage) first, (ChatMessage) second);
				}

				public int compareById(ChatMessage lhs, ChatMessage rhs) {
					int i1 = 1;
					try {
						String lid = String.valueOf(lhs.getTimestamp());
						String rid = String.valueOf(rhs.getTimestamp());
						// Timestamps compare as decimal strings in reverse: for 500 and 100,
						// "100".compareTo("500") is negative, so 500 comes first; this matches
						// numeric order when the values have the same number of digits.
						i1 = rid.compareTo(lid);
					} catch (Exception ex) {
					}
					return i1;
				}
			});

			for (int i1 = 0; i1 < sessions.size(); i1++) {
				ChatMessage bean = sessions.get(i1);
				if ((bean.getState() != 1) && (bean.getState() != 104)) {
					online.add(bean);
				} else if (bean.getState() == 104) {
					close.add(bean);
				} else if (bean.getState() == 1) {
					offline.add(bean);
				}
			}
			sessions.clear();
			sessions.addAll(online);
			sessions.addAll(close);
			sessions.addAll(offline);
			sessionAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			LogUtil.error(logTag, "chatSessionSort " + ex);
		}
	}

	public void showMessageTab() {
		sortView.setVisibility(View.VISIBLE);
		messageListView.setVisibility(View.VISIBLE);
		callRecordListView.setVisibility(View.GONE);

		msgShowView.setBackgroundResource(R.drawable.msg_in);
		msgShowView.setTextColor(Color.parseColor("#49ACF8"));
		callRecordShowView.setBackgroundResource(R.drawable.call_record_out);
		callRecordShowView.setTextColor(Color.WHITE);
	}

	public void showCallRecordTab() {
		messageListView.setVisibility(View.GONE);
		callRecordListView.setVisibility(View.VISIBLE);

		msgShowView.setBackgroundResource(R.drawable.msg_out);
		msgShowView.setTextColor(Color.WHITE);
		callRecordShowView.setBackgroundResource(R.drawable.call_record_in);
		callRecordShowView.setTextColor(Color.parseColor("#49ACF8"));

		// After a load more the tab starts over as a first load, so the current page is not
		// appended twice. Only in the first-load mode is the cached list shown before the
		// request; the request runs in every mode with the current page.
		if (callLoadMode == 3) {
			callLoadMode = 1;
			callRecordPage = 1;
		}
		if (callLoadMode == 1) {
			try {
				cachedCallList = new JSONArray(preferences.getString("calllist"));
				if (cachedCallList != null && callRecordListView != null) {
					callRecordAdapter = new CallRecordAdapter(NavMessage.this, cachedCallList);
					callRecordListView.setAdapter(callRecordAdapter);
				}
			} catch (Exception ex) {
				LogUtil.error(logTag, "get KEY_CALLLIST error:" + ex);
			}
		}
		try {
			loadCallRecords(callRecordPage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 按下手机按键
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// A first back press asks for confirmation through the parent with request code 2 and a
		// resultCode extra of 101. First presses of menu or home are consumed. Repeated presses
		// and all other keys go to the superclass.
		boolean flag;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(NavMessage.this, ConfirmDialog.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "商机通");
			bundle.putString("content", "确定要退出商机通平台吗？");
			bundle.putInt("resultCode", 101);
			intent.putExtras(bundle);
			startResultFor(this.getParent(), intent, 2);
			flag = true;
		} else if (((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) || ((keyCode == KeyEvent.KEYCODE_HOME) && (event.getRepeatCount() == 0))) {
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 监听按钮点击事件
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Every button sends a user who is not logged in to Login instead of acting.
			if (!isLoggedIn()) {
				openActivity(Login.class);
			} else {
				int id = v.getId();
				switch (id) {
				case R.id.msg_show:
					sortView.setVisibility(View.VISIBLE);
					if (callRecordListView.getVisibility() == View.VISIBLE) {
						showMessageTab();
						// The session listener is registered again under the same "NavMessage" key
						// when returning to the messages tab; it forwards only results of 0.
						backService.addSessionListener("NavMessage", new Sjt.OnRecvListening() {
							@Override
							public void onRecv(final com.teltetec.sdk.common.Message result) {
								if (result.getResult() == 0 && result.getResult() != 7) {
									handler.sendMessage(handler.obtainMessage(msgNewMessage, result));
								}
							}
						});
					}
					break;
				case R.id.call_record_show:
					sortView.setVisibility(View.GONE);
					// A pending pull-down refresh on the call list is closed before switching,
					// since mode 2 would otherwise leave its spinner showing.
					if (callLoadMode == 2 && callRecordListView != null) {
						callRecordListView.refreshComplete();
					}

					// The tab switch and its request happen only when the messages tab is the one
					// showing, so repeated taps do not reload.
					if (messageListView.getVisibility() == View.VISIBLE) {
						showCallRecordTab();
					}
					break;
				case R.id.sort:
					sortSessions();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed, so it runs on that thread's looper; posts from
	 * network callbacks are applied here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case msgNewMessage:
					com.teltetec.sdk.common.Message message = (com.teltetec.sdk.common.Message) msg.obj;
					updateChatSession(message);
					break;
				case msgCallRecordLoaded:
					com.teltetec.sdk.common.Message callResult = (com.teltetec.sdk.common.Message) msg.obj;
					// On success, load more only notifies the adapter, because the rows were
					// appended into the array it holds; refresh and first load also rebuild the
					// adapter through refreshCallList.
					if (callResult.getResult() == 0) {// 获取通话记录列表成功
						if (callLoadMode == 3) {
							if (callRecordAdapter != null) {
								callRecordAdapter.notifyDataSetChanged();
							}
							callRecordListView.loadMoreComplete();
						} else if (callLoadMode == 2) {
							if (callRecordAdapter != null) {
								callRecordAdapter.notifyDataSetChanged();
							}
							refreshCallList();
							callRecordListView.refreshComplete();
						} else {
							if (callRecordAdapter != null) {
								callRecordAdapter.notifyDataSetChanged();
							}
							refreshCallList();
						}
					} else {// 获取通话记录列表失败
						// The error text is the reply's body, or a fixed message when the reply
						// has no payload.
						Msg failPayload = (Msg) callResult.getPayload();
						String error = failPayload == null ? "获取电话记录失败！" : failPayload.getBody();
						showToast(error);
						// The refresh or load more ends; a failed load more is asked again next time.
						if (callLoadMode == 3) {
							callRecordPage--;
							callRecordListView.loadMoreComplete();
						} else if (callLoadMode == 2) {
							callRecordListView.refreshComplete();
						}
					}
					break;
				case msgLoadSessions:
					loadSessions();
					break;
				case msgLoadMoreSessions:
					loadMoreSessions();
					break;
				case msgSessionState:
					com.teltetec.sdk.common.Message visitorMsg = (com.teltetec.sdk.common.Message) msg.obj;
					processMessage(visitorMsg);
					break;
				case msgChatUpdate:
					com.teltetec.sdk.common.Message chatMsg = (com.teltetec.sdk.common.Message) msg.obj;
					processMessage(chatMsg);
					break;
				case msgRefreshList:
					refreshStates();
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				LogUtil.error(logTag, "handleMessage " + ex);
			}
		}

		// The body gives the new state, and bean is built only as a lookup key for an equal listed
		// session. Cases 1 and 2 update and save the listed session. Case 104 only updates visitor
		// data. Case 105 handles a visitor message, depending on whether it is addressed to this
		// agent.
		private void processMessage(final com.teltetec.sdk.common.Message msg) {
			try {
				Msg payload = (Msg) msg.getPayload();

				// the body is either a bare state number or a JSON object carrying it in B10
				int stateByte;
				try {
					// Example: a body of "1" gives state 1; a JSON body without B10 gives 2. A
					// number outside the byte range also falls through to the JSON parse.
					stateByte = Byte.parseByte(payload.getBody());
				} catch (Exception ex) {
					stateByte = new JSONObject(payload.getBody()).optInt("B10", 2);
				}

				ChatMessage bean = new ChatMessage();
				bean.setGroup(payload.getGroup());
				bean.setTimestamp(System.currentTimeMillis());
				bean.setBody("");
				bean.setUnread(0);
				bean.setFromType(payload.getFromType());
				bean.setFromMember(payload.getFromMember());
				if (payload.getFromType() == 2) {
					bean.setName("访客" + payload.getFromMember());
				} else {
					bean.setName(userNames.get(payload.getFromMember()));
				}

				int idx = sessions.indexOf(bean);
				switch (stateByte) {
				case 1:// 访客离开
					// A leaving visitor is dropped from visitorMap, and visitorStore.deleteById is called
					// with its id only when no stored session exists for it. The listed session,
					// if any, is set to 1 and saved.
					if (payload.getFromType() == 2) {
						visitorMap.remove(payload.getFromMember());

						ChatMessage storedSession = chatSessionStore.findSession(payload.getGroup(), payload.getFromType(), payload.getFromMember());
						if (storedSession == null) {
							visitorStore.deleteById(String.valueOf(payload.getFromMember()));
						}
					}

					if (idx > -1) {
						bean = sessions.get(idx);
						bean.setState(stateByte);
						chatSessionStore.updateSession(bean);

						sessionAdapter.notifyDataSetChanged();
					}
					break;
				case 2:// 访客上线有消息
					if (payload.getFromType() == 2) {
						try {
							// A bare-number body cannot be parsed as JSON; that error is logged
							// here, and the listed session's state is still updated below.
							JSONObject jsonObject = new JSONObject(payload.getBody());
							jsonObject.put("B10", stateByte);
							visitorMap.put(jsonObject.optInt("B7"), jsonObject);
							// Visitors are keyed by their B7 value, as an int in visitorMap and as
							// a string in visitorStore; the detail is saved only when none is
							// stored yet.
							int visitorExist = visitorStore.countById(jsonObject.optString("B7", ""));
							if (visitorExist == 0) {
								visitorStore.save(buildVisitorDetail(jsonObject));
							}
						} catch (Exception ex) {
							LogUtil.error(logTag, "processMessage STATE_ONLINE error:" + ex);
						}
					}
					if (idx > -1) {
						bean = sessions.get(idx);
						bean.setState(stateByte);
						chatSessionStore.updateSession(bean);

						sessionAdapter.notifyDataSetChanged();
					}
					break;
				case 104:// 访客退出
					if (payload.getFromType() == 2) {
						// The listed session's state is not changed in this case; a body that is
						// not JSON makes the parse throw, which the outer catch logs.
						JSONObject jsonObject = new JSONObject(payload.getBody());
						jsonObject.put("B10", stateByte);
						visitorMap.put(jsonObject.optInt("B7"), jsonObject);

						ChatMessage storedSession = chatSessionStore.findSession(payload.getGroup(), payload.getFromType(), payload.getFromMember());
						if (storedSession == null) {
							visitorStore.deleteById(String.valueOf(payload.getFromMember()));
						}
					}
					break;
				case 105:// 访客消息	
					JSONObject jsonObject;
					// Visitor messages are handled only when visitorMap holds at least one
					// visitor; jsonObject may be null if this visitor is not in the map.
					if (visitorMap.size() > 0) {
						jsonObject = visitorMap.get(bean.getFromMember());
						// the message is addressed to this agent
						boolean self = false;
						// The message counts as this agent's when it is addressed to a user (type
						// 1) whose member id equals the logged-in session's "user".
						if (payload.getToType() == 1 && payload.getToMember() == session.optInt("user")) {
							self = true;
						}
						// 访客消息到对话窗口
						if (self) {
							bean.setState(stateByte);
							if (!sessions.contains(bean)) {
								sessions.add(0, bean);
								// BackService may be storing it from the visitor's first message (network thread)
								synchronized (backService) {
									if (chatSessionStore.findSession(payload.getGroup(), payload.getFromType(), payload.getFromMember()) == null) {
										chatSessionStore.insertSession(bean);
									}
								}

								// The alert plays only when the session is new to the list, not
								// for later messages in a listed session.
								backService.playAlert();
							} else {
								if (idx > -1) {
									bean = sessions.get(idx);
									bean.setState(stateByte);
								}
								chatSessionStore.updateSession(bean);
							}
							sessionAdapter.notifyDataSetChanged();
						} else if (idx > -1) {// 存在着这个用户
							bean = sessions.get(idx);
							bean.setState(104);
							chatSessionStore.updateSession(bean);
							sessionAdapter.notifyDataSetChanged();
							// 访客消息-非本坐席接待的访客
							if (jsonObject != null) {
								jsonObject.put("B10", 104);
							}
						}
						if (jsonObject != null) {
							jsonObject.put("B10", stateByte);
						}

						try {
							// When the sender has no stored visitor detail, it is fetched by
							// member id and group and saved in the reply callback, again only if
							// no visitor with its B7 exists by then.
							int visitorExist = visitorStore.countById(String.valueOf(payload.getFromMember()));
							if (visitorExist == 0) {
								com.teltetec.sdk.common.Message itemVisitorMsg = sjtThread.getLoadVisitor(session.optString("id"), session.optInt("group"), (byte) 2, payload.getFromMember());//根据用户ID和用户群组类型去查找用户信息
								sjtThread.sendMessage(itemVisitorMsg, new Sjt.OnRecvListening() {
									@Override
									public void onRecv(com.teltetec.sdk.common.Message result) {
										try {
											Msg m = (Msg) result.getPayload();
											JSONObject json = new JSONObject(m.getBody());
											int exist = visitorStore.countById(json.optString("B7", ""));
											if (exist == 0) {
												visitorStore.save(buildVisitorDetail(json));
											}
										} catch (Exception ex) {
											LogUtil.error(logTag, "STATE_CHAT  getLoadVisitor result " + ex);
										}

									}
								});
							}
						} catch (Exception ex) {
							LogUtil.error(logTag, "STATE_CHAT  getLoadVisitor  " + ex);
						}
					}

					break;
				default:
					break;
				}
			} catch (Exception ex) {
				LogUtil.error(logTag, "processMessage " + ex);
			}
		}
	};

}
