/*
 * Shows one conversation with a peer held in peer, where type 1 is treated as a user and any other
 * type gets the visitor panels and menu. The conversation lives in messageList, which
 * ChatMessageAdapter draws. Stored history fills the list a page at a time. Outgoing text is built
 * by sjtThread, saved and appended locally, then sent. Replies and pushed messages come through
 * backService listeners registered under per-instance keys, and they reach the views only through
 * messageHandler on the UI thread. An intent carrying transfer_body switches to transfer mode: its
 * records are saved and shown in place of paged history. Messages from other senders fill a banner
 * whose tap opens a new Chat for that sender. initViews must run before history loading and
 * listener registration, and onDestroy removes those listeners.
 */
package com.teltetec.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ChatClickItemDialog;
import com.teltetec.activity.dialog.HandleDialog;
import com.teltetec.adapter.ChatMessageAdapter;
import com.teltetec.adapter.FaceAdapter;
import com.teltetec.adapter.QuickMsgAdapter;
import com.teltetec.adapter.UserListAdapter;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.storage.model.MessageBean;
import com.teltetec.util.App;
import com.teltetec.util.JsonUtil;
import com.teltetec.util.LogUtil;
import com.teltetec.util.RegexUtil;
import com.teltetec.widget.ChatListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The suppression covers messageHandler, an anonymous Handler that keeps a reference to this
 * activity while its messages wait in the queue.
 */
@SuppressLint("HandlerLeak")
public class Chat extends BaseActivity implements ChatListView.ListScrollListener {
	private String logTag = "Chat";
	/**
	 * Starts at 1 and is advanced by loadHistoryPage after each successful query, so each call
	 * reads the next page of historyPageSize rows.
	 */
	private int historyPage = 1;// 历史消息第几页
	private int historyPageSize = 10;// 一页有多少行历史消息
	/**
	 * Kept oldest first: history rows are inserted at index 0 and new messages are appended. The
	 * same list instance backs messageAdapter, so every change must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private List<MessageBean> messageList = new ArrayList<MessageBean>();
	/**
	 * Holds the keys user, type and name, filled from the intent extras in initViews. Both the
	 * store and the network use user and type to identify the session.
	 */
	private JSONObject peer; // 会话窗口的用户
	/**
	 * Filled either by a transfer offer or by a message from another sender. It is read when the
	 * banner is tapped, to build the extras of the next Chat.
	 */
	private JSONObject transferInfo = new JSONObject();// 存放转接用户信息
	/**
	 * Content handed back with result 203. sendContentToUser forwards it once a user is picked in
	 * the search dialog.
	 */
	private String pendingContent = "";

	/**
	 * Visitor record from visitorStore. While it is non-null, loadVisitorInfo does not query the
	 * store again.
	 */
	private JSONObject clientInfoCache = null;
	private RelativeLayout mainLayout;
	private TextView locationText;
	private TextView fromText;
	private TextView currentPageText;
	private TextView ipText;
	private TextView titleText;
	private LinearLayout userDetailLayout;
	private LinearLayout menuPopupLayout;
	private RelativeLayout visitorDetailLayout;
	private ListView transferListView;

	private TextView headerTitleText;
	private ChatListView chatListView;
	private EditText inputEditText;
	private GridView faceGrid;
	private ListView quickMsgListView;
	private Button sendButton;
	private LinearLayout bottomLayout;
	private ChatMessageAdapter messageAdapter;
	private TextView fromOtherUserText;
	/**
	 * Both keys are built in the constructor from this object's string form, which keeps separate
	 * Chat instances from replacing each other's entries in backService.
	 */
	private String chatListenerKey;
	private String transferListenerKey;

	private TextView clientNameText, clientTelText, clientNumberText,
			clientDescribeText;
	private LinearLayout clientNameLayout, clientTelLayout,
			clientNumberLayout, clientDescribeLayout;
	private JSONObject pendingJson = new JSONObject();
	private List<String> tempStringList = new ArrayList<String>();
	private List<JSONObject> tempJsonList = new ArrayList<JSONObject>();

	private PopupWindow popupMenu;
	private View popupMenuView;
	private LinearLayout addUserButton;
	private LinearLayout transferButton;

	private TranslateAnimation slideInAnimation;
	private TranslateAnimation slideOutAnimation;

	/**
	 * Set by initViews when the intent carries transfer_body. While true, onCreate and onReachTop
	 * skip paged history.
	 */
	boolean transferMode = false;

	public Chat() {
		chatListenerKey = this + ".Chat";
		transferListenerKey = this + ".Chat.Transfer";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When no background service is present, every activity tracked by App is finished and
		// Welcome is opened. initViews must come before the other steps because it fills peer and
		// the adapter that history loading and the listeners rely on.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		App.getInstance().addActivity(this);
		try {
			if (backService == null) {
				App.getInstance().finishAll();
				openActivity(Welcome.class, true);
			}
			initViews();
			if (!transferMode)
				loadInitialHistory();
			registerReceivers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Paired with unregisterActivity in onPause, so the service sees Chat as registered
			// only between resume and pause.
			backService.registerActivity("Chat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// idNames is filled by refreshClientInfo. Only type 2 peers take the newer name, and
			// the title falls back to the user id when no name is stored.
			if (idNames.get(peer.optInt("user")) != null) {
				if (peer.optInt("type") == 2) {
					peer.put("name",
							idNames.get(peer.optInt("user")));// 获取最新访客名称
					String topTxt = peer.optString("name",
							peer.optString("user"));
					headerTitleText.setText(topTxt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			backService.unregisterActivity("Chat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	/**
	 * what codes for messageHandler. Background callbacks post one of them, with the reply as obj
	 * where a reply is needed.
	 */
	private final int msgNewMessage = 0x1;
	private final int msgQuickMessages = 0x2;
	private final int statusCodeThree = 0x3;
	private final int msgSendFailed = 0x4;
	private final int msgForwardFailed = 0x5;
	private final int msgTransferFailed = 0x6;
	private final int msgTransferOffer = 0x7;
	private final int msgClientInfo = 0x8;

	/**
	 * Created while the activity is constructed on the main thread, so it handles messages there.
	 * That lets the network callbacks below touch views.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case msgNewMessage:
					// Pushed messages arrive here with fromRemote true, so they are not saved
					// again and may go to the banner instead of the list.
					addMessage((com.teltetec.sdk.common.Message) msg.obj, true);
					break;
				case msgQuickMessages:
					// The reply body is JSON whose quick array is cached under quickmessage.<user
					// id>, so openMorePanel can show it before the next reply arrives. The list
					// adapter is then replaced.
					com.teltetec.sdk.common.Message reply = (com.teltetec.sdk.common.Message) msg.obj;
					Msg payload = (Msg) reply.getPayload();
					JSONArray quickMessages = new JSONObject(payload.getBody())
							.optJSONArray("quick");
					if (quickMessages != null) {
						keyValueStore.save("quickmessage."
								+ session.optInt("user"), quickMessages.toString());
						QuickMsgAdapter adapter = new QuickMsgAdapter(
								getApplicationContext(), quickMessages);
						quickMsgListView.setAdapter(adapter);
					}
					break;
				case msgSendFailed:
					// The send callback has already updated the MessageBean in messageList, so
					// only a redraw is needed.
					messageAdapter.notifyDataSetChanged();
					break;
				case msgForwardFailed:
					showToast("消息转发失败！");
					break;
				case msgTransferFailed:
					showToast("转接失败");
					break;
				case msgTransferOffer:
					// The Bundle carries transfer_accept_title for the banner and transfer_body,
					// whose visitorId becomes the type 2 target. The raw body is kept so that the
					// tap passes it on and the new Chat enters transfer mode. If the body fails to
					// parse, the banner still shows and transferInfo keeps its earlier values.
					Bundle data = (Bundle) msg.obj;
					fromOtherUserText.setVisibility(View.VISIBLE);
					fromOtherUserText.setText(data
							.getString("transfer_accept_title"));
					try {
						JSONObject transferReplyMsgBody = new JSONObject(
								data.getString("transfer_body"));
						int visitor_id = transferReplyMsgBody
								.getInt("visitorId");
						transferInfo.put("user", visitor_id);
						transferInfo.put("type", 2);
						transferInfo.put("name", "访客" + visitor_id);
						transferInfo.put("transfer_body",
								data.getString("transfer_body"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case msgClientInfo:
					com.teltetec.sdk.common.Message clientMsg = (com.teltetec.sdk.common.Message) msg.obj;
					Msg clientBody = (Msg) clientMsg.getPayload();
					// Same key that refreshClientInfo reads. For example, group 3 and peer 42 give
					// client_3_42.
					String key = "client_"
							+ session.optInt("group") + "_"
							+ peer.optInt("user");
					keyValueStore.save(key, clientBody.getBody());
					refreshClientInfo();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				com.teltetec.util.LogUtil.error(logTag, "handleMessage " + e);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// A null data or missing extras throws here, and the exception is logged.
			// super.onActivityResult still runs after the try.
			Bundle bundle = data.getExtras();
			switch (resultCode) {
			// 201 comes back from the dialog opened by showHandleDialog, and idx is the row
			// position it was given.
			case 201:
				messageList.remove(bundle.getInt("idx"));// 移除选中的行
				messageAdapter.notifyDataSetChanged();
				chatListView.invalidate();
				break;
			// The dialog must be set up before show, and its listener is attached after.
			// searchVisitors then fills the result list from the current search text.
			case 203:
				pendingContent = bundle.getString("content");
				setupSearchDialog();
				searchDialog.show();
				searchDialog.noResultButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (searchDialog != null
								|| searchDialog.isShowing()) {
							searchDialog.dismiss();
						}
					}
				});
				searchVisitors();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			com.teltetec.util.LogUtil.error(logTag, "onActivityResult : " + e);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	private void initViews() throws Exception {
		mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		locationText = (TextView) findViewById(R.id.location);
		fromText = (TextView) findViewById(R.id.from);
		currentPageText = (TextView) findViewById(R.id.currentPage);
		ipText = (TextView) findViewById(R.id.IP);
		titleText = (TextView) findViewById(R.id.title);
		userDetailLayout = (LinearLayout) findViewById(R.id.user_detail);
		menuPopupLayout = (LinearLayout) findViewById(R.id.menu_popup);
		visitorDetailLayout = (RelativeLayout) findViewById(R.id.visitor_detail_layout);
		transferListView = (ListView) findViewById(R.id.transfer_listview);

		headerTitleText = (TextView) findViewById(R.id.header_title);
		chatListView = (ChatListView) findViewById(R.id.listView1);
		chatListView.setOnListScroll(this);
		inputEditText = (EditText) findViewById(R.id.editText1);

		faceGrid = (GridView) findViewById(R.id.face_box);
		quickMsgListView = (ListView) findViewById(R.id.quick_msg_box);
		sendButton = (Button) findViewById(R.id.button1);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_box);
		fromOtherUserText = (TextView) findViewById(R.id.from_other_user);

		clientNameText = (TextView) findViewById(R.id.client_name);
		clientTelText = (TextView) findViewById(R.id.client_tel);
		clientNumberText = (TextView) findViewById(R.id.client_number);
		clientDescribeText = (TextView) findViewById(R.id.client_describe);

		clientNameLayout = (LinearLayout) findViewById(R.id.client_name_dialog);
		clientTelLayout = (LinearLayout) findViewById(R.id.client_tel_dialog);
		clientNumberLayout = (LinearLayout) findViewById(R.id.client_number_dialog);
		clientDescribeLayout = (LinearLayout) findViewById(R.id.lin_client_describe_dialog);

		// The adapter wraps messageList itself rather than a copy, so list edits show after
		// notifyDataSetChanged.
		messageAdapter = new ChatMessageAdapter(this, messageList);
		chatListView.setAdapter(messageAdapter);

		// When the intent sets this, navMessage.startSession is skipped further down.
		boolean nonChatSession = false;
		// get parameters
		try {
			// Missing extras throw inside this try and send the app to Welcome.
			Bundle bundle = this.getIntent().getExtras();
			// The intent only needs to contain the transfer_body key to enable transfer mode, even
			// if the value does not parse.
			if (bundle.containsKey("transfer_body")) {
				transferMode = true;
				String transferBody = bundle.getString("transfer_body");
				try {
					JSONObject transferJson = new JSONObject(transferBody);
					String visitorId = transferJson.optString("visitorId");
					// content is a JSON array of [seconds, body] pairs. For example, ["90", "hi"]
					// gives a timestamp of 90000 ms and the body hi.
					JSONArray records = new JSONArray(transferJson.optString("content",
							"[]"));
					// One failing record ends the loop, because the try surrounds the whole loop.
					// Records saved before it stay saved.
					for (int i = 0; i < records.length(); i++) {
						JSONArray record = (JSONArray) records.opt(i);
						long timestamp = Long.parseLong(record.optString(0, ""))
								* 1000;
						String body = record.optString(1, "");
						MessageBean mb = new MessageBean();
						// Each record gets a random id below 10,000,000, because the records carry
						// no id of their own.
						mb.setId(new Random().nextInt(10000000));
						mb.setTimestamp(timestamp);
						mb.setBody(body);
						mb.setVersion(1);
						// Stored as sent by the visitor (from type 2) to this session's user (to
						// type 1), with the flag 1 that the history loaders also set on rows that
						// start a group.
						mb.setFromType((byte) 2);
						mb.setFromMember(Integer.parseInt(visitorId));
						mb.setGroup(session.optInt("group"));
						mb.setToType((byte) 1);
						mb.setToMember(session.optInt("user"));
						messageStore.saveMessage(mb);
						com.teltetec.sdk.common.Message message = MessageBean.toMessage(mb);
						// Besides the local store, each record is handed to the background service
						// as a received message.
						backService.storeReceivedMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Built after the transfer records are stored. Bundle.getInt and getByte return 0 when
			// a key is absent.
			peer = new JSONObject();
			peer.putOpt("user", bundle.getInt("user"));
			peer.putOpt("type", bundle.getByte("type"));
			peer.putOpt("name", bundle.getString("name"));
			// Runs after peer is filled, because the query is keyed by it. In transfer mode
			// these stored records replace paged history.
			if (transferMode)
				loadSessionRecords();
			if (bundle.containsKey("nonChatSession"))
				nonChatSession = bundle.getBoolean("nonChatSession");
		} catch (Exception e) {
			openActivity(Welcome.class, true);
			com.teltetec.util.LogUtil.error(logTag, "getIntent() is error " + e);
		}

		try {
			headerTitleText.setText(peer.optString("name"));
			// Type 1 peers lose the visitor menu and detail toggle. The slide animations are
			// created only in the other branch.
			if (peer.optInt("type") == 1) {
				menuPopupLayout.setVisibility(View.GONE);
				userDetailLayout.setVisibility(View.GONE);
			} else {
				// Shows what is stored locally first, then asks the server. Its reply reaches
				// refreshClientInfo through msgClientInfo.
				loadVisitorInfo();
				// 查看是否已获取访客信息
				try {
					refreshClientInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// get visitor info from server
				try {
					loadClientInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The panel slides in from 2000 px above over 500 ms. slideOutAnimation moves it
				// 2000 px down over the same time.
				slideInAnimation = new TranslateAnimation(0, 0, -2000, 0);
				slideInAnimation.setDuration(500);
				slideInAnimation.setRepeatCount(0);
				slideInAnimation.setRepeatMode(Animation.REVERSE);
				slideOutAnimation = new TranslateAnimation(0, 0, 0, 2000);
				slideOutAnimation.setDuration(500);
				slideOutAnimation.setRepeatCount(0);
			}
			// Skipped when the intent marks this as a non-chat session.
			if (navMessage != null && !nonChatSession)
				navMessage.startSession(peer.optInt("type"),
						peer.optInt("user"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tapping the banner opens a Chat for the sender stored in transferInfo.
		fromOtherUserText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Detaches this instance's chat binding and both listeners before the next
					// Chat registers its own.
					backService.unbindChat(chatListenerKey);
					backService.addSessionListener(chatListenerKey, null);
					backService.setBundleListener(transferListenerKey, (Sjt.OnRecvListener) null);
					Intent intent = new Intent(Chat.this, Chat.class);
					Bundle bundleData = new Bundle();
					bundleData.putInt("user",
							transferInfo.optInt("user"));
					bundleData
							.putByte("type",
									(byte) transferInfo
											.optInt("type"));
					bundleData.putString("name",
							transferInfo.optString("name"));
					// Always put, as an empty string when transferInfo has none, so the next Chat
					// always takes the transfer branch of initViews.
					bundleData.putString("transfer_body",
							transferInfo.optString("transfer_body"));
					intent.putExtras(bundleData);
					startIntent(intent, true);
				} catch (Exception e) {
					com.teltetec.util.LogUtil.error(logTag, "fromOtherUser click "
							+ e);
				}
			}
		});
		// A tap on the background closes the popup menu and the visitor detail panel.
		mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePopupAndDetail();
			}
		});
		// Toggles the visitor detail panel with a slide in or out, and then calls loadVisitorInfo.
		userDetailLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (visitorDetailLayout.getVisibility() == View.GONE) {
					visitorDetailLayout.setAnimation(slideInAnimation);
					slideInAnimation.startNow();
					visitorDetailLayout.setVisibility(View.VISIBLE);
				} else {
					slideInAnimation.cancel();
					visitorDetailLayout.setAnimation(slideOutAnimation);
					slideOutAnimation.startNow();
					visitorDetailLayout.setVisibility(View.GONE);
				}
				loadVisitorInfo();
			}
		});

		// Closes the detail panel first, then toggles the popup. A closed popup is rebuilt by
		// initPopupMenu each time.
		menuPopupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (visitorDetailLayout.getVisibility() != View.GONE) {
					slideInAnimation.cancel();
					visitorDetailLayout.setAnimation(slideOutAnimation);
					slideOutAnimation.startNow();
					visitorDetailLayout.setVisibility(View.GONE);
				}

				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				} else {
					initPopupMenu();
					popupMenu.showAsDropDown(v, 0, 0);// 向下偏移0个像素
				}
			}
		});

		visitorDetailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideInAnimation.cancel();
				visitorDetailLayout.setAnimation(slideOutAnimation);
				slideOutAnimation.startNow();
				visitorDetailLayout.setVisibility(View.GONE);
			}
		});

		// Hides the panels but leaves the keyboard. Returning false lets the EditText still take
		// the touch and place the cursor.
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hidePanels(false);
				}
				return false;
			}
		});
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				TextView textView = (TextView) v.findViewById(R.id.textView1);
				// getSelectionStart is -1 when there is no cursor. With text of length 5, a cursor
				// at 5 or -1 appends the face, while a cursor at 2 inserts it at position 2.
				int index = inputEditText.getSelectionStart();
				Editable editable = inputEditText.getEditableText();
				if (index < 0 || index >= editable.length()) {
					editable.append(appWatcher.formatFaces(textView.getText()));
				} else {
					editable.insert(index, appWatcher.formatFaces(textView.getText()));
				}
			}
		});
		// A quick message is sent as soon as it is tapped, without passing through the input box.
		quickMsgListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int arg2, long arg3) {
						try {
							TextView textView = (TextView) v
									.findViewById(R.id.textView1);
							sendText(textView.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Input made only of whitespace is rejected, but accepted text is sent
					// untrimmed.
					if (inputEditText.getText().toString().trim().length() != 0) {
						sendText(inputEditText.getText().toString());
					} else {
						showToast("消息不能为空");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Acts on release only and returns false, so list scrolling and item clicks still work.
		chatListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hidePanelsAndKeyboard();
				}
				return false;
			}
		});
	}

	/**
	 * Loads every stored record of this session at once. In transfer mode this replaces paged
	 * history.
	 */
	private void loadSessionRecords() {
		try {
			List<MessageBean> mbs = messageStore.getSessionRecords(
					session.optInt("group"),
					peer.optInt("type"),
					peer.optInt("user"));
			for (int i = 0; i < mbs.size(); i++) {
				MessageBean messageBean = mbs.get(i);
				messageBean.setVersion(1);
				// Each row goes to index 0, so the rows end up in the reverse of the order the
				// store returned. Each of them gets flag 1.
				messageList.add(0, messageBean);
			}
			if (messageAdapter != null)
				messageAdapter.notifyDataSetChanged();
			// Keeps the visible rows in place after rows are added above them.
			chatListView.keepScrollPosition();
		} catch (Exception e) {
			e.printStackTrace();
			com.teltetec.util.LogUtil.error(logTag, "getSessionRecord error !!" + e);
		}
	}

	/**
	 * Loads the first page at creation. Later pages come from onReachTop.
	 */
	private void loadInitialHistory() throws Exception {
		loadHistoryPage();
		if (messageAdapter != null)
			messageAdapter.notifyDataSetChanged();
		chatListView.keepScrollPosition();
	}

	/**
	 * Both callbacks may run off the UI thread, so they only post to messageHandler.
	 */
	private void registerReceivers() throws Exception {
		backService.bindChat(chatListenerKey, this);
		backService.addSessionListener(chatListenerKey, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message message) {
				// Only messages whose result is 0 are shown.
				if (message.getResult() == 0
						&& message.getResult() != 7) {
					messageHandler.sendMessage(messageHandler.obtainMessage(
							msgNewMessage, message));
				}
			}
		});
		// Transfer offers arrive as a Bundle and are passed on as msgTransferOffer.
		backService.setBundleListener(transferListenerKey, new Sjt.OnRecvListener() {
			@Override
			public void onRecv(Object data) {
				onTransfer((Bundle) data);
			}

			public void onTransfer(Bundle data) {
				messageHandler.sendMessage(messageHandler.obtainMessage(
						msgTransferOffer, data));
			}
		});
	}

	public void avatarClick(View view) {
	}

	/**
	 * context must be a Chat. The dialog opens only when at least one contact is extracted from
	 * content, with request code 3.
	 */
	public void showClickItemDialog(Context context, String content) {
		Chat mContex = (Chat) context;
		ArrayList<String> list = RegexUtil.extractContacts(content, true);
		if (list != null && list.size() > 0) {
			Intent intent = new Intent(context, ChatClickItemDialog.class);
			Bundle bundleData = new Bundle();
			bundleData.putStringArrayList("list", list);
			intent.putExtras(bundleData);
			mContex.startIntentForResult(intent, 3);
		}
	}

	/**
	 * context must be a Chat. The pattern waits 100 ms, vibrates 50 ms, waits 100 ms and vibrates
	 * 50 ms, and -1 means it does not repeat.
	 */
	public void showHandleDialog(Context context, String text, int idx,
			String id) {
		Chat mContex = (Chat) context;
		Vibrator vibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 50, 100, 50 };
		vibrator.vibrate(pattern, -1);
		Intent intent = new Intent(context, HandleDialog.class);
		Bundle bundleData = new Bundle();
		bundleData.putString("title", "聊天内容");
		bundleData.putString("content", text);
		bundleData.putInt("idx", idx);
		bundleData.putString("status", "0");
		// id must be an integer string, or NumberFormatException propagates to the caller.
		bundleData.putInt("id", Integer.parseInt(id));
		intent.putExtras(bundleData);
		mContex.startIntentForResult(intent, 1);
	}

	/**
	 * Resets the row's result to 0 and stores that before sending again. The route message reuses
	 * the row's id so that the reply can find the row.
	 */
	public void resendMessage(View v, String content, int position)
			throws Exception {
		MessageBean mb = messageList.get(position);
		mb.setResult((byte) 0);
		messageStore.update(mb);
		messageAdapter.notifyDataSetChanged();
		com.teltetec.sdk.common.Message message = sjtThread.getRoute(this.session.optString("id"),
				this.session.optInt("group"),
				(byte) this.session.optInt("type"),
				this.session.optInt("user"),
				(byte) peer.optInt("type"),
				peer.optInt("user"), content);
		message.setId(mb.getId());
		sendMessage(message, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message message) {
				byte resultCode = message.getResult();
				String result;
				try {
					if (resultCode != 0) {
						// Searches from the end because recent rows sit at the end. Id 0 never
						// matches.
						for (int i = messageList.size() - 1; i >= 0; i--) {
							MessageBean mb = messageList.get(i);
							if (message.getId() != 0
									&& mb.getId() == message.getId()) {
								mb.setResult(message.getResult());
								Msg msgResult = (Msg) message.getPayload();
								// 6 maps to offline, 7 shows the server body, and 8 reports that
								// the visitor ended the chat, naming the user when the body parses
								// to an id found in userNames. Any other code is a general
								// failure.
								switch (message.getResult()) {
								case 6:
									result = "用户已下线！";
									break;
								case 7:
									result = msgResult.getBody();
									break;
								case 8:
									String name = null;
									try {
										name = userNames.get(Integer
												.parseInt(msgResult.getBody()));
									} catch (Exception ex) {
									}
									if (name == null) {
										result = "访客与你交谈结束！";
									} else {
										result = "访客与你交谈结束，与" + name + "交谈中！";
										break;
									}
									break;
								default:
									result = "消息发送失败！";
									break;
								}
								mb.setResultTxt(result);
								messageStore.update(mb);
								break;
							}
						}
					}
				} catch (Exception e) {
					com.teltetec.util.LogUtil.error(logTag,
							"resultClick sendMessage result " + e);
				}
			}
		});
	}

	/**
	 * Forwards pendingContent to a user (to type 1) identified by the uid of the picked entry.
	 */
	public void sendContentToUser(Context context, JSONObject user)
			throws Exception {
		com.teltetec.sdk.common.Message message = sjtThread.getRoute(session.optString("id"),
				session.optInt("group"),
				(byte) session.optInt("type"),
				session.optInt("user"), (byte) 1,
				user.optInt("uid"), pendingContent);
		message.setTimestamp(System.currentTimeMillis());
		// Saved locally before sending. The forwarded message is not added to messageList.
		messageStore.saveMessage(MessageBean.fromMessage(message, null));
		sendMessage(message, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message message) {
				try {
					// Results 0 and 7 raise no toast, and any other result posts msgForwardFailed.
					if (message.getResult() != 0
							&& message.getResult() != 7) {
						messageHandler.sendMessage(messageHandler
								.obtainMessage(msgForwardFailed));
					}
				} catch (Exception e) {
					com.teltetec.util.LogUtil.error(logTag,
							"resultClick sendMessage recv " + e);
				}
			}
		});
		// Runs right after the send is queued, without waiting for the reply.
		searchDialog.hide();
	}

	/**
	 * Loads the next page for this peer and inserts it ahead of the current rows. It does not
	 * notify the adapter, so callers must do so.
	 */
	private void loadHistoryPage() {
		try {
			List<MessageBean> mbs = messageStore.getHistory(
					session.optInt("group"),
					peer.optInt("type"),
					peer.optInt("user"), historyPage,
					historyPageSize);
			for (int i = 0; i < mbs.size(); i++) {
				MessageBean messageBean = mbs.get(i);
				// Flag 1 goes on the page's first row and on any row more than 60,000 ms after the
				// row before it. Rows at 0 and 90,000 ms flag the second row, while 0 and 30,000
				// ms do not.
				if (i == 0) {
					messageBean.setVersion(1);
				} else {
					MessageBean beforeMB = mbs.get(i - 1);
					if (messageBean.getTimestamp() - beforeMB.getTimestamp() > 1 * 60 * 1000) {
						messageBean.setVersion(1);
					}
				}
				// Inserting each row at index 0 reverses the page's order ahead of the existing
				// rows.
				messageList.add(0, messageBean);
			}
			// Only advanced when the query succeeded, so a failing page is tried again on the next
			// call.
			historyPage++;
		} catch (Exception e) {
			com.teltetec.util.LogUtil.error(logTag, "getHistory " + e);
		}
	}

	/**
	 * Adds the message locally before sending, so it shows at once. The reply callback then marks
	 * it on failure.
	 */
	private void sendText(String script) throws Exception {
		com.teltetec.sdk.common.Message message = sjtThread.getRoute(session.optString("id"),
				session.optInt("group"),
				(byte) session.optInt("type"),
				session.optInt("user"),
				(byte) peer.optInt("type"),
				peer.optInt("user"), script);
		message.setTimestamp(System.currentTimeMillis());
		// fromRemote false makes addMessage save the message and update the session summary.
		addMessage(message, false);
		inputEditText.setText("");
		sendMessage(message, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message message) {
				String result;
				byte resultCode = message.getResult();
				try {
					// Any nonzero result, including 7, marks the row failed with a text chosen by
					// code.
					if (resultCode != 0) {
						for (int i = messageList.size() - 1; i >= 0; i--) {
							MessageBean mb = messageList.get(i);
							if (message.getId() != 0
									&& mb.getId() == message.getId()) {
								mb.setResult(message.getResult());
								Msg msgResult = (Msg) message.getPayload();
								switch (message.getResult()) {
								case 6:
									result = "用户已下线！";
									break;
								case 7:
									result = msgResult.getBody();
									break;
								case 8:
									String name = null;
									try {
										name = userNames.get(Integer
												.parseInt(msgResult.getBody()));
									} catch (Exception ex) {
									}
									if (name == null) {
										result = "访客与您结束交谈！";
									} else {
										result = "访客与您结束交谈，与" + name + "交谈中...";
										break;
									}
									break;
								default:
									result = "消息发送失败！";
									break;
								}
								mb.setResultTxt(result);
								messageStore.update(mb);
								break;
							}
						}
						// Posted after the loop, whether or not a row matched, so the adapter
						// redraws on the UI thread.
						messageHandler.sendMessage(messageHandler
								.obtainMessage(msgSendFailed));
					}
				} catch (Exception e) {
					com.teltetec.util.LogUtil.error(logTag, "sendMessage result "
							+ e);
				}
			}
		});
	}

	/**
	 * Local messages are stored and refresh the session summary. Remote ones are only shown, or
	 * sent to the banner when another sender wrote them.
	 */
	private void addMessage(com.teltetec.sdk.common.Message msg, boolean fromRemote) {
		try {
			Msg msgBody = (Msg) msg.getPayload();
			// A from type of 0 is stored as 1.
			if (msgBody.getFromType() == 0)
				msgBody.setFromType((byte) 1);
			MessageBean mb = MessageBean.fromMessage(msg, null);
			if (!fromRemote) {
				messageStore.saveMessage(mb);
				// The summary is looked up by the recipient. Sending resets its unread count and
				// takes this message's time and body.
				ChatMessage cs = chatSessionStore.findSession(msgBody.getGroup(),
						msgBody.getToType(), msgBody.getToMember());
				if (cs != null) {
					cs.setUnread(0);
					cs.setTimestamp(msg.getTimestamp());
					cs.setBody(msgBody.getBody());
					chatSessionStore.updateSession(cs);
				} else {
					cs = new ChatMessage();
					cs.setGroup(msgBody.getGroup());
					cs.setToType(msgBody.getToType());
					cs.setToMember(msgBody.getToMember());
					// A new summary uses the recipient for both from and to, so it is keyed on the
					// other party.
					cs.setFromType(msgBody.getToType());
					cs.setFromMember(msgBody.getToMember());
					cs.setName(userNames.get(msgBody.getToMember()));
					cs.setUnread(0);
					cs.setTimestamp(msg.getTimestamp());
					cs.setBody(msgBody.getBody());
					chatSessionStore.insertSession(cs);
				}
				if (navMessage != null) {
					navMessage.addSession(cs);
				}
			}
			// Flag 1 when more than 60,000 ms have passed since the last row, otherwise 0. With an
			// empty list, the flag stays as fromMessage set it.
			if (messageList.size() > 0) {
				MessageBean lastMessageBean = messageList
						.get(messageList.size() - 1);
				if (mb.getTimestamp() - lastMessageBean.getTimestamp() > 1 * 60 * 1000) {
					mb.setVersion(1);
				} else {
					mb.setVersion(0);
				}
			}
			// A remote message from anyone other than the open session never enters this list. It
			// plays an alert unless the app process is cached. Unless its result is 7, it
			// also fills the banner and transferInfo so a tap can switch to that sender.
			if (fromRemote && !isCurrentSession(msgBody)
					&& backService.isAppProcessCached() == false) {
				backService.playAlert();
			}
			// Result 7 messages from other senders are neither listed nor shown in the banner.
			if (fromRemote && !isCurrentSession(msgBody)
					&& msg.getResult() != 7) {
				// Users (type 1) are named from userNames, and other senders are labelled as
				// visitor plus their id.
				transferInfo.putOpt("user",
						msgBody.getFromMember());
				transferInfo.putOpt("type",
						msgBody.getFromType());
				transferInfo
						.putOpt("name",
								msgBody.getFromType() == 1 ? userNames
										.get(msgBody.getFromMember()) : "访客"
										+ msgBody.getFromMember());
				fromOtherUserText.setVisibility(View.VISIBLE);
				String fromName;
				if (msgBody.getFromType() == 1) {
					fromName = userNames.get(msgBody.getFromMember());
				} else {
					fromName = String.valueOf(msgBody.getFromMember());
				}
				try {
					fromOtherUserText.setText(appWatcher.formatFaces(fromName + " : "
							+ msgBody.getBody()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Messages from the open session, and every local message, are appended here and
				// scrolled into view.
				messageList.add(mb);
				messageAdapter.notifyDataSetChanged();
				chatListView.scrollToBottom();
			}
		} catch (Exception e) {
			com.teltetec.util.LogUtil.error(logTag, "addMessage " + e);
		}
	}

	/**
	 * Compares the sender's type and id with peer. Local messages never reach this check in
	 * addMessage, because fromRemote is tested first.
	 */
	public boolean isCurrentSession(Msg msgBody) {
		return msgBody.getFromType() == peer
				.optInt("type")
				&& msgBody.getFromMember() == peer
						.optInt("user");
	}

	private void hidePanelsAndKeyboard() {
		hidePanels(true);
	}

	/**
	 * Hides the bottom box and both panels. The keyboard is hidden only when asked.
	 */
	private void hidePanels(boolean hideKeyboard) {
		bottomLayout.setVisibility(View.GONE);
		faceGrid.setVisibility(View.GONE);
		quickMsgListView.setVisibility(View.GONE);
		if (hideKeyboard) {
			hideKeyboard();
		}
	}

	/**
	 * Clears whatever panel is open, keyboard included, before showing one, so only one shows at a
	 * time.
	 */
	private void showQuickMessagePanel() {
		hidePanelsAndKeyboard();
		bottomLayout.setVisibility(View.VISIBLE);
		quickMsgListView.setVisibility(View.VISIBLE);
	}

	private void showFacePanel() {
		hidePanelsAndKeyboard();
		bottomLayout.setVisibility(View.VISIBLE);
		faceGrid.setVisibility(View.VISIBLE);
	}

	public void openFacePanel(View v) {
		showFacePanel();
		String[] arr = new String[50];
		// Builds the names 01 to 50: indexes below 9 get a leading zero, so index 8 gives 09 and
		// index 9 gives 10.
		for (int i = 0; i < 50; i++) {
			if (i < 9) {
				arr[i] = "0" + (i + 1);
			} else {
				arr[i] = i + 1 + "";
			}
		}
		FaceAdapter adapter = new FaceAdapter(this, arr);
		faceGrid.setAdapter(adapter);
	}

	public void openMorePanel(View v) {
		showQuickMessagePanel();
		try {
			// The cached list is shown first. The fresh one replaces it when msgQuickMessages
			// arrives.
			JSONArray quickMessages = keyValueStore.getJSONArray("quickmessage."
					+ session.optInt("user"));
			QuickMsgAdapter adapter = new QuickMsgAdapter(
					getApplicationContext(), quickMessages);
			quickMsgListView.setAdapter(adapter);
		} catch (Exception e) {
			com.teltetec.util.LogUtil.error(logTag, "read cache quickmsg error "
					+ e);
		}
		// Requests the quick messages with the stored login, and the reply is posted to
		// messageHandler.
		try {
			com.teltetec.sdk.common.Message message = sjtThread.loadQuickMessage(
					session.optString("id"),
					session.optInt("user"),
					user.optString("username"), user.optString("password"));
			sendMessage(message, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(com.teltetec.sdk.common.Message message) {
					messageHandler.sendMessage(messageHandler.obtainMessage(
							msgQuickMessages, message));
				}
			});
		} catch (Exception e) {
			com.teltetec.util.LogUtil.error(logTag, "openMorePanel " + e);
		}
	}

	/**
	 * Lists the services entries for the current group whose JSON text contains the search text.
	 * Empty or null search text matches every entry.
	 */
	@Override
	public void searchVisitors() {
		// Read from the store as an object of named sections, each an array of entries.
		JSONObject sections = keyValueStore
				.getJSONObject("services." + session.optInt("group"));
		if (sections == null) {
			showToast("客服列表读取失败！");
			return;
		}
		String keyword = String.valueOf(searchDialog.searchInput.getText());
		JSONArray matches = new JSONArray();
		try {
			// A failure partway keeps the matches found so far, and the list is still shown.
			for (int i = 0; i < sections.names().length(); i++) {
				JSONArray section = sections.getJSONArray(sections.names()
						.getString(i));
				for (int idx = 0; idx < section.length(); idx++) {
					JSONObject item = section.getJSONObject(idx);
					if (keyword == null
							|| keyword.equals("")
							|| item.toString().indexOf(keyword) > -1)
						matches.put(item);
				}
			}
		} catch (Exception e) {
			LogUtil.error(logTag, "doSearch error!" + e);
		}
		// JsonUtil.moveStatefulToFront reorders the matches before they are listed.
		UserListAdapter adapter = new UserListAdapter(this,
				JsonUtil.moveStatefulToFront(matches), searchDialog, true);
		searchDialog.resultList.setAdapter(adapter);
	}

	/**
	 * Runs 100 ms later on the UI thread. In transfer mode no page is loaded, but the list is
	 * still refreshed and held in place.
	 */
	@Override
	public void onReachTop() {
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!transferMode)
					loadHistoryPage();
				messageAdapter.notifyDataSetChanged();
				chatListView.keepScrollPosition();
			}
		}, 100);
	}

	/**
	 * Builds a new popup on each call, and closePopupAndDetail drops the reference.
	 */
	@SuppressLint("InflateParams")
	public void initPopupMenu() {
		popupMenuView = getLayoutInflater().inflate(R.layout.chat_popup_menu,
				null, false);
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Both sizes are WRAP_CONTENT, so the popup takes the size of its inflated layout.
		popupMenu = new PopupWindow(popupMenuView, width, height);
		popupMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closePopupAndDetail();
				return false;
			}
		});
		// Focusable, so it takes key and touch focus while shown.
		popupMenu.setOutsideTouchable(false);
		popupMenu.setFocusable(true);
		popupMenu.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch less than 100 px from the popup's top dismisses it and clears popupMenu,
				// so the next menu tap builds a new one. Returning false still passes the touch
				// on.
				if (event.getY() < 100 && popupMenu != null
						&& popupMenu.isShowing()) {
					popupMenu.dismiss();
					popupMenu = null;
				}
				return false;
			}
		});
		// Opens AddClient with the peer's user id as a string.
		addUserButton = (LinearLayout) popupMenuView
				.findViewById(R.id.add_user);
		addUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupAndDetail();
				Intent i = new Intent();
				i.putExtra("visitorId", peer.optInt("user") + "");
				i.setClass(Chat.this, AddClient.class);
				startActivity(i);
			}
		});

		transferButton = (LinearLayout) popupMenuView
				.findViewById(R.id.transfer_btn);
		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupAndDetail();
				// state comes from the intent that opened this Chat and is 0 when absent, which
				// allows a transfer. The values 1 and 104 block it, each with its own toast.
				int state = getIntent().getExtras().getInt("state");
				if (state != 1 && state != 104) {
					Intent intent = new Intent(v.getContext(), Transfer.class);
					Bundle bundleData = new Bundle();
					bundleData.putString("connect", peer.toString());
					intent.putExtras(bundleData);
					startIntent(intent);
				} else {
					if (state == 1) {
						showToast("访客已经下线不能转接");
					} else if (state == 104) {
						showToast("访客与您交谈结束不能转接");
					}
				}
			}
		});
	}

	/**
	 * Closes the popup menu and the visitor detail panel, whichever is open.
	 */
	private void closePopupAndDetail() {
		// popupMenu is nulled after dismissal so that the menu tap builds it again.
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			popupMenu = null;
		}

		// Only a visible panel slides out, so calling this when nothing is open changes nothing.
		if (visitorDetailLayout.getVisibility() == View.VISIBLE) {
			slideInAnimation.cancel();
			visitorDetailLayout.setAnimation(slideOutAnimation);
			slideOutAnimation.startNow();
			visitorDetailLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the visitor detail fields from visitorStore, and then shows the cached client info.
	 */
	public void loadVisitorInfo() {
		try {
			// Queries by the peer's user id as a string, with "0" when it is absent. Each missing
			// field shows as an empty string.
			if (clientInfoCache == null || clientInfoCache.length() < 0) {
				clientInfoCache = visitorStore.queryById(peer.optString("user", "0"));
				locationText.setText(clientInfoCache.optString("location", ""));
				fromText.setText(clientInfoCache.optString("from", ""));
				currentPageText.setText(clientInfoCache
						.optString("current_page", ""));
				ipText.setText(clientInfoCache.optString("ip", ""));
				titleText.setText(clientInfoCache.optString("title", ""));
				// 刷新界面
				refreshClientInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each row shows only when its key is present in the cached info. The name also goes to
	 * idNames, which onResume reads, and to the stored session summary, if there is one, and
	 * navigation.
	 */
	private void refreshClientInfo() {
		// Same key format that msgClientInfo writes under.
		String key = "client_" + session.optInt("group") + "_"
				+ peer.optInt("user");
		JSONObject clientInfo = keyValueStore.getJSONObject(key);
		// optString with a null fallback tells an absent key from an empty value, so {"name": ""}
		// still shows the row with empty text.
		if (clientInfo.optString("name", null) != null) {
			clientNameLayout.setVisibility(View.VISIBLE);
			clientNameText.setText(clientInfo.optString("name", ""));
			idNames.put(peer.optInt("user"),
					clientInfo.optString("name", ""));

			// Looks up the session summary as a visitor session (type 2) for this peer.
			ChatMessage cs = chatSessionStore.findSession(
					session.optInt("group"), 2,
					peer.optInt("user"));
			if (cs != null) {
				cs.setName(clientInfo.optString("name", ""));
				chatSessionStore.updateSession(cs);

				if (navMessage != null) {
					navMessage.updateSessionName(cs);
				}
			}
		} else {
			clientNameLayout.setVisibility(View.GONE);
		}
		if (clientInfo.optString("phone", null) != null) {
			clientTelLayout.setVisibility(View.VISIBLE);
			clientTelText.setText(clientInfo.optString("phone", ""));
		} else {
			clientTelLayout.setVisibility(View.GONE);
		}
		if (clientInfo.optString("visitorid", null) != null) {
			clientNumberLayout.setVisibility(View.VISIBLE);
			clientNumberText.setText(clientInfo.optString("visitorid", "0"));
		} else {
			clientNumberLayout.setVisibility(View.GONE);
		}
		if (clientInfo.optString("describe", null) != null) {
			clientDescribeLayout.setVisibility(View.VISIBLE);
			clientDescribeText.setText(clientInfo.optString("describe", ""));
		} else {
			clientDescribeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server for this peer's client record with the stored login. The reply goes through
	 * msgClientInfo, which stores it and refreshes the view.
	 */
	private void loadClientInfo() throws Exception {
		com.teltetec.sdk.common.Message clientMessage = sjtThread.getLoadClient(
				session.optString("id"),
				session.optInt("user"),
				user.optString("username"), user.optString("password"),
				peer.optInt("user"));
		sendMessage(clientMessage, new Sjt.OnRecvListening() {
			@Override
			public void onRecv(com.teltetec.sdk.common.Message message) {
				try {
					messageHandler.sendMessage(messageHandler.obtainMessage(
							msgClientInfo, message));
				} catch (Exception e) {
					LogUtil.error("Chat", "clientMessage result is error " + e);
				}
			}
		});
	}

	/**
	 * Removes the listeners and chat binding from registerReceivers before super.onDestroy.
	 * Otherwise the service would keep calling into this finished activity.
	 */
	@Override
	protected void onDestroy() {
		try {
			App.getInstance().removeActivity(this);
			backService.addSessionListener(chatListenerKey, null);
			backService.setBundleListener(transferListenerKey, (Sjt.OnRecvListener) null);
			backService.unbindChat(chatListenerKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
