/*
 * Shows the online visitors of the session's group as a paged pull-to-refresh list, keeps each
 * row's state current from pushes, and starts invites and chats. Rows are JSON objects in the
 * shared visitors list, and visitorMap holds online visitors by B7. B10 holds a row's state and B8
 * the agent uid tied to it. Callbacks only post to visitorListHandler, which edits rows and
 * notifies the adapter. lastCreated pages the requests, while refreshing and reloading, set before
 * each load, decide which indicators the reply closes and whether it replaces or appends rows.
 */
package com.teltetec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.teltetec.adapter.VisitorAdapter;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.storage.PrefsStore;
import com.teltetec.util.App;
import com.teltetec.util.JsonUtil;
import com.teltetec.util.LogUtil;
import com.teltetec.sdk.api.Sjt.OnRecvListening;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.widget.PullListView;
import com.teltetec.widget.PullListView.OnLastBottomListener;
import com.teltetec.widget.PullListView.OnRefreshListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TabActivity - 在线访客列表
 */
public class NavVisitor extends BaseActivity {

	private PullListView listView;
	private VisitorAdapter visitorAdapter;

	private String tag = "NavVisitor";// log tag

	/**
	 * Rows per request. lastCreated is the cursor sent with each request: 0 for the first load, -1
	 * after a pull refresh, and otherwise the previous page's last "created".
	 */
	private int pageSize = 20;
	private long lastCreated;// 访客最后的访问时间

	/**
	 * The Context from the latest invite or startChat call, used for the invite reply's toasts.
	 */
	private Context context;

	public NavVisitor() {

	}

	/**
	 * MSG_UPDATE only notifies the adapter; the other codes carry a page reply, an invite reply
	 * and a visitor state push.
	 */
	private final int MSG_LOAD = 1;
	private final int MSG_INVITE = 2;
	private final int MSG_STATE = 3;
	private final int MSG_UPDATE = 5;

	/**
	 * 下拉刷新
	 **/
	private boolean refreshing = false;
	/** 重新加载刷新 **/
	private boolean reloading = false;

	/** 邀请的访客的ID (B7) */
	private int inviteVisitorId = 0;

	/**
	 * Bound to the creating thread's looper. In this class every later change to visitors runs on
	 * it, so row edits and adapter notifications stay in order.
	 */
	@SuppressLint("HandlerLeak")
	Handler visitorListHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String tipErrortext = "";
			switch (msg.what) {
			case MSG_LOAD:
				Message message = (Message) msg.obj;
				// Success only notifies, since the Runnable that loadVisitorPage posted ahead of
				// this message already added the rows.
				if (message.getResult() == 0) {
					visitorAdapter.notifyDataSetChanged();
				} else {
					Msg payload = (Msg) message.getPayload();
					if (payload == null) {
						tipErrortext = "获取在线访客失败！";
					} else {
						tipErrortext = payload.getBody();
					}
					showToast(tipErrortext);
				}
				// A reload reply closes the pull header. A non-reload reply closes the
				// load-more footer. Both close on a failed reply too.
				if (refreshing) {
					listView.refreshComplete();
				}
				if (!reloading) {
					listView.loadMoreComplete();
				}
				break;
			// 邀请
			case MSG_INVITE:
				Message inviteReply = (Message) msg.obj;

				if (inviteReply.getResult() == 0) {
					// On success the invited visitor's row, found by its id since rows may have
					// moved meanwhile, gets B10 101 and B8 set to this user, in place.
					visitors = JsonUtil.updateMatchingJson(visitors, session.optInt("user", 0),
							"B7", String.valueOf(inviteVisitorId), "B10", "101");
					if (visitorAdapter != null) {
						visitorAdapter.notifyDataSetChanged();
					}
					showToast(context, "邀请成功!");
				} else {
					Msg payload = (Msg) inviteReply.getPayload();
					if (payload == null) {
						tipErrortext = "邀请访客失败！";
					} else {
						tipErrortext = payload.getBody();
					}
					showToast(context, tipErrortext);
				}
				break;
			case MSG_STATE:
				handleVisitorState((Message) msg.obj);
				break;
			case MSG_UPDATE:
				if (visitorAdapter != null) {
					visitorAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nav_visitor);
		App.getInstance().addActivity(this);
		initData();
	}

	/**
	 * Without backService the Welcome activity opens and nothing is set up. Otherwise the first
	 * page is requested with lastCreated 0, refreshing true and reloading false, so its reply
	 * closes both header and footer.
	 */
	private void initData() {
		if (backService == null) {
			// 跳转到Welcome界面
			openActivity(Welcome.class);
		} else {
			backService.addVisitorListener("NavVisitor",
					new OnRecvListening() {
						@Override
						public void onRecv(Message result) {
							visitorListHandler.sendMessage(visitorListHandler.obtainMessage(
									MSG_STATE, result));
						}
					});

			// 初始化SearchDialog
			setupSearchDialog();

			initViews();

			refreshing = true;
			try {
				loadVisitorPage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The body is either a number or a visitor JSON object, and anything Byte.parseByte rejects
	 * counts as 2. So a JSON body lands in case 2, while a literal body "2" fails there at new
	 * JSONObject and is only logged.
	 */
	private void handleVisitorState(Message message) {
		Msg visitor = (Msg) message.getPayload();
		Byte state = 2;
		try {
			state = Byte.parseByte(visitor.getBody());
		} catch (Exception e) {
			// 无法解析时按上线处理
			state = 2;
		}

		switch (state) {
		case 2:
			// Online and offline pushes change rows only when a visitor (fromType 2) sent them.
			if (visitor.getFromType() == 2) {
				try {
					JSONObject json = new JSONObject(visitor.getBody());
					json.put("B10", 2);
					visitorMap.put(json.optInt("B7"), json);
					// A visitor who comes back online replaces the row left from its going offline.
					for (int i = visitors.size() - 1; i >= 0; i--) {
						// Walking backwards lets remove(i) drop every copy without skipping the
						// element that slides into slot i.
						if (visitors.get(i).optInt("B7") == json.optInt("B7")) {
							visitors.remove(i);
						}
					}

					// 将在线访客放到list结果中
					visitors.add(0, json);

					// 判断本地是否有用户信息，如果没有，则添加本地存储
					int result = visitorStore.countById(json.optString("B7",
							""));
					if (result == 0) {// 访客库把这个id的访客信息保存起来
						visitorStore.save(buildVisitorDetail(json));
					}
					if (visitorAdapter != null) {
						visitorAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					LogUtil.error(tag, "processMessage STATE_ONLINE error:" + e);
				}
			}
			break;
		case 1:
			if (visitor.getFromType() == 2) {
				// The local record is deleted unless chatSessionStore still holds an entry for this
				// group, type and member. The visitor's row stays, marked as left (B10 1).
				visitorMap.remove(visitor.getFromMember());
				visitors = JsonUtil.updateMatchingJson(visitors, visitor.getToMember(),
						"B7", String.valueOf(visitor.getFromMember()), "B10", "1");
				if (chatSessionStore.findSession(visitor.getGroup(),
						visitor.getFromType(), visitor.getFromMember()) == null) {
					visitorStore.deleteById(String.valueOf(visitor.getFromMember()));
				}
				if (visitorAdapter != null) {
					visitorAdapter.notifyDataSetChanged();
				}
			}
			break;
		// The sender can be either side: with fromType 2 the visitor is fromMember and the user is
		// toMember, otherwise the reverse. Example: fromType 1, from 7, to 300 marks the row with
		// B7 "300", setting B10 to the state and B8 to 7.
		case 101:
		case 102:
		case 104:
		case 105:
			if (visitors != null) {
				int vid = (visitor.getFromType() == 2) ? visitor
						.getFromMember() : visitor.getToMember();

				int uid = (visitor.getFromType() == 2) ? visitor
						.getToMember() : visitor.getFromMember();

				visitors = JsonUtil.updateMatchingJson(visitors, uid,
						"B7", String.valueOf(vid),
						"B10", String.valueOf(state));
				if (visitorAdapter != null) {
					visitorAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Requests pageSize visitors with the lastCreated cursor, and collectAndSortVisitors merges
	 * the reply with visitorMap, sorted on B6. The cursor becomes the last row's "created", or -1
	 * when that is 0 or missing. An empty page moves neither the cursor nor the rows.
	 */
	public void loadVisitorPage() throws Exception {
		Message message = sjtThread.getLoadVisitorPage(
				session.optString("id", ""),
				session.optInt("group", 0), (byte) 1,
				session.optInt("user", 0), pageSize, lastCreated);

		sendMessage(message, new OnRecvListening() {
			@Override
			public void onRecv(Message result) {
				try {
					Msg msg = (Msg) result.getPayload();

					final List<JSONObject> list = JsonUtil.collectAndSortVisitors(
							visitorMap, new JSONArray(msg.getBody()),
							"B6");
					if (list.size() != 0) {
						long add = list.get(list.size() - 1).optLong(
								"created");
						if (add != 0l) {
							lastCreated = add;
						} else {
							lastCreated = -1L;
						}
						// The list is cleared only once a non-empty page has arrived, so a failed
						// reload keeps the old rows. The adapter's rows change on visitorListHandler's thread,
						// before MSG_LOAD notifies it.
						visitorListHandler.post(new Runnable() {
							@Override
							public void run() {
								if (reloading) {
									visitors.clear();
								}
								visitors.addAll(list);
							}
						});
					}
				} catch (Exception e) {
					LogUtil.error(tag, "recv message error!" + e);
				}
				// Sent after the post, so the handler adds the rows first. It is also sent on a
				// parse failure, so the indicators still close.
				visitorListHandler.sendMessage(visitorListHandler.obtainMessage(MSG_LOAD,
						result));
			}
		});
	}

	/**
	 * Rebinds every row by building a new adapter over the same visitors; this is skipped until
	 * initViews has run.
	 */
	@Override
	public void onServicesUpdated() {
		if (visitorAdapter != null && listView != null) {
			visitorAdapter = new VisitorAdapter(this, visitors);
			listView.setAdapter(visitorAdapter);
		}

	}

	/**
	 * Row clicks open VisitorDetail with the row's JSON as "body", or "" when the position has no
	 * item.
	 */
	private void initViews() {

		listView = (PullListView) findViewById(R.id.list_items);
		visitorAdapter = new VisitorAdapter(this, visitors);
		listView.setAdapter(visitorAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject item = (JSONObject) parent
						.getItemAtPosition(position);
				Intent intent = new Intent(NavVisitor.this,
						VisitorDetail.class);
				intent.putExtra("body", (item == null ? "" : item.toString()));
				startIntent(intent);
			}
		});
		listView.setOnPullListener(new OnRefreshListener() {
			@Override
			public void onRefresh(PullListView pullListView) {
				// After 1000 ms a pull reloads from cursor -1. reloading makes the reply clear
				// visitors and skip the footer, and refreshing makes it close the header.
				visitorListHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshing = true;
						reloading = true;
						lastCreated = -1L;
						try {
							loadVisitorPage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000L);
			}
		});
		listView.setOnLastBottomListener(new OnLastBottomListener() {
			@Override
			public void onLoadMore(PullListView pullListView) {
				// Reaching the bottom appends the next page from the current cursor. reloading
				// false closes the footer, and refreshing true also calls refreshComplete.
				visitorListHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reloading = false;
						refreshing = true;
						try {
							loadVisitorPage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000L);
			}
		});
	}

	/** 找人 **/
	@Override
	public void searchVisitors() {
		String word = String.valueOf(searchDialog.searchInput.getText());
		if (word == null || word.equals("")) {
			return;
		}
		JSONObject json;
		List<JSONObject> list = new LinkedList<JSONObject>();
		for (int j = 0; j < visitors.size(); j++) {
			json = visitors.get(j);
			// A substring test over each row's full JSON text, keys included. The results get
			// their own adapter and a click listener that also hides the dialog.
			if (json.toString().indexOf(word) > -1) {
				list.add(json);
			}
		}

		VisitorAdapter adapter = new VisitorAdapter(this, list);
		searchDialog.resultList.setAdapter(adapter);
		searchDialog.resultList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject item = (JSONObject) parent
						.getItemAtPosition(position);

				Intent intent = new Intent(NavVisitor.this,
						VisitorDetail.class);
				intent.putExtra("body", (item == null ? "" : item.toString()));
				startIntent(intent);
				searchDialog.hide();
			}
		});
	}

	/**
	 * 邀请访客
	 */
	public void invite(final Context context, JSONObject visitor,
			final int position) throws Exception {
		// Kept for the toasts shown when the invite reply reaches visitorListHandler.
		this.context = context;
		// Session fields come from PrefsStore. If reading fails, id stays "" and group and user
		// stay 0, and the invite still goes out with them.
		String str;
		PrefsStore pref = new PrefsStore(this.context);
		String id = "";
		int group = 0;
		int service = 0;
		try {
			str = pref.getString("session");
			JSONObject session = new JSONObject(str);
			id = session.optString("id", "");
			group = session.optInt("group", 0);
			service = session.optInt("user", 0);
		} catch (Exception e) {
			LogUtil.error(tag, "doInvite get KEY_SESSION  error!" + e);
		}

		try {
			// Rows in state 1, 101 or 105 get a toast and no request, naming userNames[B8], or
			// "客服" when the name is unknown or B8 is 0. Any other state, 0 for a missing B10
			// included, sends the invite.
			int state = visitor.optInt("B10", 0);
			int uid = visitor.optInt("B8", 0);
			String name = userNames.get(uid);

			if (name == null || name.equals("")) {
				name = "客服";
			}

			switch (state) {
			case 1:
				showToast(context, "访客下线！");
				return;
			case 101:
				showToast(context, (uid == 0 ? "客服" : name) + "邀请中！");
				return;
			case 105:
				showToast(context, "与" + (uid == 0 ? "客服" : name) + "交谈中！");
				return;
			}
		} catch (Exception e) {
		}

		// 记下邀请的访客
		inviteVisitorId = visitor.optInt("B7");
		// inviteVisitorId is set just before this, because MSG_INVITE reads it to find the row.
		// The request names the user with byte 1 and the visitor's B7 with byte 2.
		Message messageSetup = sjtThread.getInvite(id, group,
				(byte) 1, service, (byte) 2,
				visitor.optInt("B7"));
		final Map<String, Object> param = new HashMap<String, Object>();

		sendMessage(messageSetup, new OnRecvListening() {
			@Override
			public void onRecv(Message result) {
				try {
					param.put("message", result);
					param.put("position", position);
					visitorListHandler.sendMessage(visitorListHandler.obtainMessage(MSG_INVITE,
							result));
				} catch (Exception e) {
					LogUtil.error(tag, "onRecv : " + e);
				}
			}
		});
	}

	/**
	 * 开启对话
	 */
	public void startChat(final Context context, JSONObject visitor,
			final int position) {
		// Only a row in state 105 whose B8 is this user opens Chat, passing the visitor detail, B7
		// as name and user, and type 2. State 105 for another user, 101 and 1 get toasts, and any
		// other state gets a request to invite first. An exception ends the method with no toast.
		this.context = context;
		try {
			JSONObject body = buildVisitorDetail(visitor);
			int uid = visitor.optInt("B8", 0);
			PrefsStore pref = new PrefsStore(context);
			JSONObject session = new JSONObject(
					pref.getString("session"));
			if (visitor.optInt("B10", 0) == 105
					&& visitor.optInt("B8", 0) == session
							.optInt("user", 0)) {// 跳转到聊天界面
				Intent intent = new Intent(context, Chat.class);
				Bundle bundle = new Bundle();
				bundle.putString("visitor", body.toString());
				bundle.putString("name", visitor.optString("B7", "0"));
				bundle.putByte("type", (byte) 2);
				bundle.putInt("user", visitor.optInt("B7", 0));
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else if (visitor.optInt("B10", 0) == 105) {// 与别人交谈中，不能插入
				showToast(
						context,
						"与"
								+ (uid == 0 || userNames.get(uid) == null ? "客服" : userNames.get(uid))
								+ "交谈中！");
			} else if (visitor.optInt("B10", 0) == 101) {// 邀请中
				showToast(
						context,
						((uid == 0 || userNames.get(uid) == null ? "客服" : userNames.get(uid)) + "邀请中！"));
			} else if (visitor.optInt("B10", 0) == 1) {// 下线
				showToast(context, "访客已下线！");
			} else {
				showToast(context, "请先邀请！");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The first Back press opens the exit ConfirmDialog with resultCode 101, and first Menu and
	 * Home presses are consumed.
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
