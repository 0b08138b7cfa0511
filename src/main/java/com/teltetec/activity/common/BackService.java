/*
 * Runs in the background for the app: it owns one SDK connection thread, hands incoming SDK
 * messages to registered listeners, saves chat messages and per-conversation summaries, and raises
 * notifications, sounds and vibration. onStartCommand rebuilds the SDK thread and starts a loop
 * that calls refreshSession every ten seconds. That method sends a refresh request, and also a
 * login request when the stored expire time is more than a minute old; the replies reach
 * sessionHandler, which rewrites the stored "session" JSON. Incoming transfer messages become
 * broadcasts that this service's own receivers turn into notifications, and the notification
 * buttons broadcast back to send accept or refuse replies. Activities bind through LocalBinder to
 * register listeners, Chat instances and activity names, which decide whether a new message
 * becomes a notification or only an alert.
 */
package com.teltetec.activity.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.teltetec.activity.Chat;
import com.teltetec.activity.R;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.api.SjtThread;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.ChatRecordHelper;
import com.teltetec.storage.ChatSessionDatabase;
import com.teltetec.storage.KeyValueStore;
import com.teltetec.storage.PrefsStore;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.storage.model.MessageBean;
import com.teltetec.util.LogUtil;
import com.teltetec.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务
 */
@SuppressLint("HandlerLeak")
public class BackService extends Service {

	/* object */
	private static String logTag = BackService.class.getSimpleName();
	/**
	 * Action of the in-app message broadcast; broadcastMessage sends it and messageReceiver
	 * filters on this same value, so the two always change together.
	 */
	private String filterAction = "filter_message";
	/* 转接广播只收本应用(持有签名权限)发出的 */
	private static final String TRANSFER_PERMISSION = "com.teltetec.activity.permission.TRANSFER";
	/**
	 * Runs the ten-second refresh loop; onStartCommand shuts the previous one down through
	 * stopRefresh before creating a new one.
	 */
	private ExecutorService executor;
	/**
	 * Assigned by the receivers just before they post; the accept, refuse and complete branches of
	 * transferReceiver call cancel on it, so they need an earlier notify in this process to have
	 * set it.
	 */
	private NotificationManager notificationManager;
	/**
	 * Toggled by screenReceiver; while true, a message for a bound chat still plays an alert.
	 */
	private boolean screenOff = false;
	/**
	 * Holds the "session" JSON, the "user" credentials JSON and the isSound/isShake flags that the
	 * rest of the service reads.
	 */
	private PrefsStore sessionStore;
	/**
	 * Read by loadUserNames under the key "services." plus the session's group number.
	 */
	private KeyValueStore serviceCache;
	/**
	 * Extras of the most recent transfer broadcast, including button clicks that carry copied
	 * extras; chatHandler opens Chat with whatever arrived last.
	 */
	private Bundle lastExtras;
	
	/* 当前聊天会话 */
	private String currentChatKey;

	/**
	 * Set in onStartCommand and used by isAppProcessCached; both stay null until the first start
	 * command.
	 */
	private String packageName;
	private ActivityManager activityManager;

	/* value */
	private int visitorId;
	/**
	 * Static, so it outlives a single service instance; initSdk closes any earlier thread before
	 * building a new one.
	 */
	private static SjtThread sdkThread;

	/**
	 * Called only on a successful refresh reply, not on login; setRecvListener replaces it.
	 */
	private Sjt.OnRecvListening recvListener;
	/**
	 * Maps uid to display name and is filled by loadUserNames; it is shared across instances and
	 * threads. An unknown id gives null, which appears as "null" inside built titles.
	 */
	private static Map<Integer, String> userNames = new ConcurrentHashMap<Integer, String>();

	/* list */
	private Map<String, Sjt.OnRecvListening> agentListeners;
	/**
	 * Gets every successful message of subject 11 after it is saved; adding under an existing key
	 * replaces the earlier listener, as in the agent and visitor maps.
	 */
	private Map<String, Sjt.OnRecvListening> sessionListeners;
	/**
	 * Gets subject-8 messages whose sender type is 2; agentListeners gets the ones with sender
	 * type 1, and other sender types reach neither map.
	 */
	private Map<String, Sjt.OnRecvListening> visitorListeners;

	/* activity */
	private Map<String, Chat> chatActivities;
	/**
	 * Names of the activities that are registered. An empty list makes new messages go out as
	 * notification broadcasts.
	 */
	private List<String> openActivities;

	/* BundleListener */
	private Sjt.OnRecvListener<Bundle> bundleListener;

	/* broadcast */
	private BroadcastReceiver transferReceiver, transferStateReceiver,networkReceiver;

	/* broadcast */
	private BroadcastReceiver messageReceiver, screenReceiver;

	/* dao & store */
	private ChatRecordHelper messageStore;
	/**
	 * Per-conversation summaries (last body, timestamp, unread count, name), looked up by group,
	 * sender type and member; messageStore keeps the individual messages.
	 */
	private ChatSessionDatabase messageDao;

	/* sdk key */
	private String sdkKey = "YOUR_SDK_KEY";

	/* Message */
	private static final int TRANSFER_WHAT = 1;

	/**
	 * The handler is built when the service is constructed, so its messages run on that thread
	 * rather than on the SDK thread that delivers transfer replies.
	 */
	Handler chatHandler = new Handler() {

		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case TRANSFER_WHAT:
				com.teltetec.sdk.common.Message result = (com.teltetec.sdk.common.Message) msg.obj;
				// For any result code other than 11, Chat opens with the last transfer extras and
				// those extras go to bundleListener.
				if (result.getResult() != 11) {
					try {
						Intent i = new Intent(getBaseContext(),Chat.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtras(lastExtras);
						PendingIntent p = PendingIntent.getActivity(
								BackService.this.getBaseContext(), visitorId, i,
								0);
						// The PendingIntent uses visitorId as its request code. With
						// FLAG_ACTIVITY_SINGLE_TOP, a Chat already on top receives the intent
						// instead of a new copy being started.
						p.send(BackService.this.getBaseContext(), visitorId, i);
						if (bundleListener != null)
							bundleListener.onRecv(lastExtras);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}// handleMessage
	};

	/* session特有消息 */
	private static final int REFRESH_WHAT = 1;
	/**
	 * These codes belong to sessionHandler, separate from chatHandler, so REFRESH_WHAT sharing the
	 * value 1 with TRANSFER_WHAT causes no clash.
	 */
	private static final int LOGOUT_WHAT = 2;
	private static final int LOGIN_WHAT = 3;

	@SuppressLint("HandlerLeak")
	private Handler sessionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// On result 0, refresh and login both set "expire" to now, which keeps refreshSession
			// from logging in again for the next 60 seconds; logout deletes the session. A missing
			// or unparsable session is only printed.
			try {
				com.teltetec.sdk.common.Message message = (com.teltetec.sdk.common.Message) msg.obj;
				switch (msg.what) {
				case REFRESH_WHAT:
					if (message.getResult() == 0) {
						String str = sessionStore.getString("session");
						JSONObject session = new JSONObject(str);
						session.putOpt("expire", System.currentTimeMillis());
						sessionStore.putString("session",session.toString());
						if (recvListener != null)
							recvListener.onRecv(message);
					}
					break;
				case LOGOUT_WHAT:
					if (message.getResult() == 0){
						sessionStore.remove("session");
					}
						
					break;
				case LOGIN_WHAT:
					if (message.getResult() == 0) {
						String str = sessionStore.getString("session");
						JSONObject session = new JSONObject(str);
						session.putOpt("expire", System.currentTimeMillis());
						sessionStore.putString("session", session.toString());
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds the stores and maps and registers all five receivers. The SDK thread is only created
	 * later in onStartCommand.
	 */
	@Override
	public void onCreate() {
		sessionStore = new PrefsStore(this);
		serviceCache = new KeyValueStore(this);
		messageStore = new ChatRecordHelper(this);
		messageDao = new ChatSessionDatabase(this);

		agentListeners = new HashMap<String, Sjt.OnRecvListening>();
		sessionListeners = new HashMap<String, Sjt.OnRecvListening>();
		visitorListeners = new HashMap<String, Sjt.OnRecvListening>();
		chatActivities = new HashMap<String, Chat>();
		openActivities = new ArrayList<String>();

		registerReceivers();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Every step shares one try block, so an exception in one unregister skips the steps after
		// it; the session is cleared first, so a later start has none until something stores a new
		// one.
		try {
			stopRefresh();
			this.sessionStore.remove("session");
			unregisterReceiver(messageReceiver);
			unregisterReceiver(screenReceiver);
			unregisterReceiver(networkReceiver);
			unregisterReceiver(transferReceiver);
			unregisterReceiver(transferStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent intent) {

		// Only logs, then defers to the platform.
		LogUtil.debug(logTag, "stopService intent : " + intent);

		return super.stopService(intent);
	}

	@Override
	public void unbindService(ServiceConnection conn) {

		LogUtil.debug(logTag, "unbindService conn : " + conn);

		super.unbindService(conn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder, and every one returns this same service.
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Each start command recreates the connection and the refresh loop, so repeated
		// startService calls close the previous thread and executor first.
		initSdk();

		this.activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		this.packageName = this.getPackageName();

		this.stopRefresh();

		executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The loop ends only when shutdownNow interrupts the sleep; the exception breaks
				// out. The first refresh runs ten seconds after start.
				while (true) {
					try {
						Thread.sleep(10000L);
					} catch (Exception e) {
						break;
					}
					refreshSession();
				}
			}
		});

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * initSdk, init sdk connector on service start.
	 */
	private void initSdk() {

		// If close throws, the old reference is still overwritten below, so a new thread is always
		// built.
		if (sdkThread != null) {
			try {
				sdkThread.close();
				sdkThread = null;
			} catch (Exception e) {
				LogUtil.error(logTag, "initSjtSdk : " + e);
			}
		}

		sdkThread = new SjtThread(this.sdkKey);

		/* 连接监听 */
		sdkThread.setOnRecvListening(new Sjt.OnRecvListening() {

			@Override
			public void onRecv(com.teltetec.sdk.common.Message result) {

				try {

					// With no stored session, every incoming message is ignored.
					if (getSessionJson() == null)
						return;

					// Subject 8 is fanned out by sender type, 11 is saved and alerted, and 18
					// becomes transfer broadcasts; other subjects are dropped.
					switch (result.getSubject()) {
					case 8:

						Msg m = (Msg) result.getPayload();

						/* 座席listener */
						if (m.getFromType() == 1)
							for (Sjt.OnRecvListening orl : agentListeners
									.values())
								if (orl != null)
									orl.onRecv(result);

						/* 访客listener */
						if (m.getFromType() == 2)
							for (Sjt.OnRecvListening orl : visitorListeners
									.values())
								if (orl != null)
									orl.onRecv(result);
						break;

					/* 消息处理 */
					case 11:
						// Only result 0 is kept. It is stamped with the local receive time, saved
						// as a record, passed to the session listeners and then summarized.
						if (result.getResult() == 0) {

							/* 聊天消息具体实现 */
							result.setTimestamp(System.currentTimeMillis());

							messageStore.saveMessage(MessageBean.fromMessage(result,null));

							if (sessionListeners.size() > 0)
								for (Sjt.OnRecvListening orl : sessionListeners.values())
									if (orl != null)
										orl.onRecv(result);

							storeReceivedMessage(result);

							// With no registered activity, messageReceiver shows a notification
							// and plays the alert itself, so playAlert is not called again below.
							if (isActivityStackEmpty())
								broadcastMessage(result);

							// For example, with the app visible and a Chat bound under
							// currentChatKey, the alert plays only with the screen off; with
							// activities registered but no Chat bound, it always plays; with the
							// process at background importance, nothing plays here.
							if (!isAppProcessCached() && !isActivityStackEmpty()) {

								if (chatActivities.get(currentChatKey) != null) {
									if (screenOff)
										playAlert();
								} else {
									playAlert();
								}
							}
						}
						break;

					// Names are reloaded first so titles can show agent names. Result 9 becomes
					// TRANSFER_STATE_OK, 10 TRANSFER_STATE_NO, 0 TRANSFER, 11
					// TRANSFER_STATE_COMPLETE, 12 nothing, and anything else
					// TRANSFER_STATE_FAILED.
					case 18:
						Msg transfer = (Msg) result.getPayload();
						loadUserNames();
						if (result.getResult() == 9) {
							Intent intent = new Intent("android.action.TRANSFER_STATE_OK");
							Bundle data = new Bundle();
							data.putString(
									"title",
									"客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "接受了您的转接请求！");
							intent.putExtras(data);
							sendBroadcast(intent);
						} else if (result.getResult() == 10) {
							Intent intent = new Intent("android.action.TRANSFER_STATE_NO");
							Bundle data = new Bundle();
							data.putString(
									"title",
									"客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "拒绝了您的转接请求！");
							intent.putExtras(data);
							sendBroadcast(intent);
						} else if (result.getResult() == 0) {
							Intent intent = new Intent("android.action.TRANSFER");
							Bundle data = new Bundle();
							data.putString(
									"transfer_title",
									"客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "发来转接消息，是否接受转接！");
							data.putString(
									"transfer_accept_title",
									"客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "发来转接消息，点击进入！");
							data.putInt("transfer_serviceId",
									transfer.getFromMember());
							data.putString("transfer_body", transfer.getBody());
							// This local shadows the visitorId field and does not change it; it
							// stays 0 when the body is not JSON or lacks "visitorId".
							int visitorId = 0;
							try {
								JSONObject body = new 
									JSONObject(transfer.getBody());
								visitorId = body.getInt("visitorId");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The user, type and name keys have the same layout that
							// broadcastMessage writes for a visitor chat.
							data.putInt("user", visitorId);
							data.putByte("type", (byte) 2);
							data.putString("name", "访客" + visitorId);
							intent.putExtras(data);
							// Unlike the state broadcasts, this one is limited to this package.
							intent.setPackage(getPackageName());
							sendBroadcast(intent);
						} else if (result.getResult() == 11) {
							Intent intent = new Intent("android.action.TRANSFER_STATE_COMPLETE");
							Bundle data = new Bundle();
							data.putString(
									"title",
									"客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "接受了客服【"
											+ userNames.get(transfer.getToMember())
											+ "】的转接请求！");
							intent.putExtras(data);
							sendBroadcast(intent);
						} else if (result.getResult() != 12) {
							Intent intent = new Intent("android.action.TRANSFER_STATE_FAILED");
							Bundle data = new Bundle();
							data.putString(
									"title",
									"转接到客服【" + userNames.get(transfer.getFromMember())
											+ "】" + "的请求发送失败！");
							intent.putExtras(data);
							sendBroadcast(intent);
						}
						break;
					}
				} catch (Exception e) {
					// Any failure, such as an unexpected payload type, is logged and the message
					// is lost.
					LogUtil.error(logTag, " onRecv : " + e);
				}
			}
		});
	}

	/**
	 * The key lets a caller replace its own listener; nothing in this service removes entries.
	 */
	public void addAgentListener(String key, Sjt.OnRecvListening orl) {
		this.agentListeners.put(key, orl);
	}

	public void addVisitorListener(String key, Sjt.OnRecvListening orl) {
		this.visitorListeners.put(key, orl);
	}

	public void addSessionListener(String key, Sjt.OnRecvListening orl) {
		this.sessionListeners.put(key, orl);
	}

	/**
	 * The key is ignored; only one bundle listener exists, and each call replaces it.
	 */
	public void setBundleListener(String key, Sjt.OnRecvListener<Bundle> orl) {
		this.bundleListener = orl;
	}

	public void setRecvListener(Sjt.OnRecvListening orl) {
		this.recvListener = orl;
	}

	/**
	 * Sets the current chat as well as storing it. unbindChat leaves currentChatKey in place, so
	 * later lookups return null and act as if no chat were bound.
	 */
	public void bindChat(String key, Chat activity) {
		this.currentChatKey = key;
		this.chatActivities.put(key, activity);
	}

	public void unbindChat(String key) {
		this.chatActivities.remove(key);
	}

	public SjtThread getSdkThread() {
		return sdkThread;
	}

	/**
	 * Synchronized so the find-then-update of a summary is not interleaved between callers. Unread
	 * goes up unless the bound Chat reports the message as its current session: for example, 3
	 * becomes 4 for another conversation and stays 3 for the open one. A new row starts at 1 and
	 * is named "访客"+id for type 2; for other types the name comes from userNames after one reload,
	 * and can stay null.
	 */
	public synchronized void storeReceivedMessage(com.teltetec.sdk.common.Message message) {
		try {
			Msg m = (Msg) message.getPayload();
			ChatMessage bean = messageDao.findSession(m.getGroup(),m.getFromType(), m.getFromMember());

			if (bean != null) {
				// 计数刷新
				if (this.chatActivities.get(currentChatKey) != null) {
					Chat mChat = this.chatActivities.get(currentChatKey);
					if (!mChat.isCurrentSession(m))
						bean.setUnread(bean.getUnread() + 1);
				} else
					bean.setUnread(bean.getUnread() + 1);

				bean.setTimestamp(message.getTimestamp());
				bean.setBody(m.getBody());
				messageDao.updateSession(bean);

			} else {
				bean = new ChatMessage();

				bean.setTimestamp(message.getTimestamp());
				bean.setGroup(m.getGroup());
				bean.setFromType(m.getFromType());
				bean.setFromMember(m.getFromMember());
				bean.setBody(m.getBody());
				bean.setUnread(1);

				String name;
				if (m.getFromType() == 2) {
					name = ("访客" + m.getFromMember());
				} else {
					name = userNames.get(m.getFromMember());
					if (name == null) {
						loadUserNames();
						name = userNames.get(m.getFromMember());
					}
				}
				bean.setName(name);

				messageDao.insertSession(bean);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as storeReceivedMessage but for outgoing messages. The unread count is never
	 * raised, and a new row leaves it at its default.
	 */
	public void storeSentMessage(com.teltetec.sdk.common.Message message) {
		try {
			Msg m = (Msg) message.getPayload();

			ChatMessage bean = messageDao.findSession(m.getGroup(),
					m.getFromType(), m.getFromMember());
			if (bean != null) {
				if (this.chatActivities.get(currentChatKey) != null) {
					Chat mChat = this.chatActivities.get(currentChatKey);
					mChat.isCurrentSession(m);
				}
				bean.setTimestamp(message.getTimestamp());
				bean.setBody(m.getBody());
				messageDao.updateSession(bean);

			} else {
				bean = new ChatMessage();
				bean.setTimestamp(message.getTimestamp());
				bean.setGroup(m.getGroup());
				bean.setFromType(m.getFromType());
				bean.setFromMember(m.getFromMember());
				bean.setBody(m.getBody());

				String name;
				if (m.getFromType() == 2) {
					name = ("访客" + m.getFromMember());
				} else {
					name = userNames.get(m.getFromMember());
					if (name == null) {
						loadUserNames();
						name = userNames.get(m.getFromMember());
					}
				}
				bean.setName(name);
				messageDao.insertSession(bean);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when no activity name is registered.
	 */
	public boolean isActivityStackEmpty() {
		return (openActivities.size() > 0) ? false : true;
	}

	/**
	 * Duplicates are ignored, so a single unregister removes the name.
	 */
	public void registerActivity(String activity) {
		if (!this.openActivities.contains(activity))
			this.openActivities.add(activity);
	}

	public void unregisterActivity(String activity) {
		this.openActivities.remove(activity);
	}

	/**
	 * True only when a process named after the package reports IMPORTANCE_BACKGROUND. Foreground
	 * or service importance, or a null process list, gives false.
	 */
	public boolean isAppProcessCached() {

		boolean isCache = false;
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (null != appProcesses)
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
				if (appProcess.processName.equals(packageName))
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
						isCache = true;

		return isCache;
	}

	/* false when the message belongs to the chat currently shown */
	public boolean shouldNotify(com.teltetec.sdk.common.Message message) {

		// True also when no Chat is bound under currentChatKey.
		boolean result = true;
		Msg m = (Msg) message.getPayload();
		if (this.chatActivities.get(currentChatKey) != null) {
			Chat mChat = this.chatActivities.get(currentChatKey);
			if (mChat.isCurrentSession(m))
				result = false;
		}

		return result;
	}

	/**
	 * Type 1 senders are named from userNames, others as "访客"+id. The sender's member id becomes
	 * requestCode, which messageReceiver uses as the notification id, so later messages from one
	 * sender replace that sender's notification. The title is "name : body".
	 */
	public void broadcastMessage(com.teltetec.sdk.common.Message message) {

		loadUserNames();

		Msg m = (Msg) message.getPayload();
		Intent intent = new Intent(filterAction);
		Bundle bundle = new Bundle();

		String name;
		if (m.getFromType() == 1)
			name = userNames.get(m.getFromMember());
		else
			name = "访客" + String.valueOf(m.getFromMember());

		bundle.putInt("requestCode", m.getFromMember());
		bundle.putInt("group", m.getGroup());
		bundle.putString("title", name + " : " + m.getBody());
		bundle.putString("content", m.getBody());
		bundle.putInt("user", m.getFromMember());
		bundle.putByte("type", m.getFromType());
		bundle.putString("name", name);

		intent.putExtras(bundle);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/* 广播接收处理 */
	private void registerReceivers() {

		/* 消息广播 */
		IntentFilter messageFilter = new IntentFilter(filterAction);
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				final String action = intent.getAction();
				final Bundle bundle = intent.getExtras();

				// arr[0] is the text before the first colon, which is the sender name unless the
				// name itself contains a colon.
				if (action.equals(filterAction)) {

					playAlert();

					String title = bundle.getString("title");
					String[] arr = title.split(":");

					String content = bundle.getString("content");

					int requestCode = bundle.getInt("requestCode", 0);

					final Notification nf = new Notification(
							android.R.drawable.ic_menu_share, null, System.currentTimeMillis());

					nf.flags |= Notification.FLAG_AUTO_CANCEL
							| Notification.FLAG_SHOW_LIGHTS;
					nf.icon = R.drawable.ic_launcher;

					nf.tickerText = title;
					nf.ledARGB = 0xff00ff00;
					nf.ledOnMS = 100;
					nf.ledOffMS = 100;

					Intent appIntent = new Intent(context, Chat.class);
					appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					appIntent.putExtras(bundle);

					// With flags 0 and the same request code for the same sender, the platform
					// returns the existing PendingIntent, keeping the extras it was first created
					// with.
					PendingIntent contentIntent = PendingIntent.getActivity(context,requestCode, appIntent, 0);
					nf.deleteIntent = PendingIntent.getBroadcast(context,requestCode, appIntent, 0);
					nf.setLatestEventInfo(context, arr[0] + ":", content,contentIntent);

					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(requestCode, nf);
				}
			}
		};
		registerReceiver(messageReceiver, messageFilter);

		/* 屏幕开关广播 */
		IntentFilter screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
		IntentFilter screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals("android.intent.action.SCREEN_OFF")) {
					screenOff = true;
				} else if (action.equals("android.intent.action.SCREEN_ON")) {
					screenOff = false;
				}
			}
		};
		registerReceiver(screenReceiver, screenOffFilter);
		registerReceiver(screenReceiver, screenOnFilter);
		
		/*网络开关广播*/
		IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// Refreshes whenever mobile or wifi is connected. Here refreshSession runs on the
		// receiver's thread, besides the executor loop.
		networkReceiver = new NetstateReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if((gprs == null || !gprs.isConnected()) && (wifi == null || !wifi.isConnected())) {
					LogUtil.debug(logTag, "onReceive close network");
        		} else {
        			LogUtil.debug(logTag, "onReceive open network");
        			refreshSession();
        		}
			}
		};
		registerReceiver(networkReceiver, networkFilter);
		
		/* 转接广播 */
		IntentFilter transferFilter = new IntentFilter();
		transferFilter.addAction("android.action.TRANSFER");
		transferFilter.addAction("android.action.TRANSFER_ACCEPT");
		transferFilter.addAction("android.action.TRANSFER_REFUSE");
		transferFilter.addAction("android.action.TRANSFER_COMPLETE");
		transferReceiver = new BroadcastReceiver() {

			// These fields persist across broadcasts. If parsing fails partway, values that were
			// not yet reached keep their previous contents.
			String transferTitle = "";
			int serviceId = 0;
			String transferBody = "";
			private String cause = "";

			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent) {

				lastExtras = intent.getExtras();

				try {
					transferTitle = lastExtras.getString("transfer_title");
					serviceId = lastExtras.getInt("transfer_serviceId");
					transferBody = lastExtras.getString("transfer_body");
					JSONObject body = new JSONObject(transferBody);
					// visitorId is both the notification id and the button request code; an empty
					// or missing value fails to parse and leaves the previous id.
					BackService.this.visitorId = Integer.parseInt(body.optString("visitorId", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Accept, refuse and complete send their reply and remove the notification with id
				// visitorId; only the TRANSFER action builds a new one.
				if (intent.getAction().equals("android.action.TRANSFER_ACCEPT")) {
					respondTransfer(serviceId, transferBody, true);// 座席接收
					notificationManager.cancel(visitorId);

				} else if (intent.getAction()
						.equals("android.action.TRANSFER_REFUSE")) {
					respondTransfer(serviceId, transferBody, false);// 座席不接收
					notificationManager.cancel(visitorId);

				} else if (intent.getAction().equals("android.action.TRANSFER_COMPLETE")) {
					sendTransferComplete(serviceId, transferBody);
					notificationManager.cancel(visitorId);
				} else {

					try {
						// When the body has no "cause", the previous cause is shown again.
						if (transferBody.contains("cause")) {
							JSONObject body = new JSONObject(transferBody);
							cause = body.optString("cause", "");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Notification nf = new Notification();

					nf.icon = R.drawable.ic_launcher;
					nf.tickerText = transferTitle;
					nf.when = System.currentTimeMillis();
					nf.defaults |= Notification.DEFAULT_LIGHTS;
					nf.defaults |= Notification.DEFAULT_SOUND;
					nf.defaults |= Notification.DEFAULT_VIBRATE;
					nf.flags |= Notification.FLAG_AUTO_CANCEL;

					RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_transfer);
					contentView.setTextViewText(R.id.textView1,transferTitle);
					contentView.setTextViewText(R.id.cause, "原因:" + cause);

					nf.bigContentView = contentView;
					nf.contentView = contentView;

					Intent iOK = new Intent("android.action.TRANSFER_ACCEPT");
					iOK.setPackage(context.getPackageName());
					iOK.putExtras(lastExtras);// 加入信息
					// FLAG_UPDATE_CURRENT with request code visitorId means a later transfer for
					// the same visitor refreshes the extras behind both buttons; the two actions
					// differ, so accept and refuse stay separate PendingIntents.
					PendingIntent pendingOK = PendingIntent.getBroadcast(context, visitorId,iOK,PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setOnClickPendingIntent(R.id.button1, pendingOK);

					Intent iNO = new Intent("android.action.TRANSFER_REFUSE");
					iNO.setPackage(context.getPackageName());
					iNO.putExtras(lastExtras);// 加入信息
					PendingIntent pendingNO = PendingIntent.getBroadcast(context, visitorId, iNO, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setOnClickPendingIntent(R.id.button2, pendingNO);

					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					notificationManager.notify(visitorId, nf);
				}
			}// onReceive
		};
		// Delivered only from senders holding TRANSFER_PERMISSION.
		registerReceiver(transferReceiver, transferFilter, TRANSFER_PERMISSION, null);

		/* 转接状态广播 */
		IntentFilter transStateFilter = new IntentFilter();
		transStateFilter.addAction("android.action.TRANSFER_STATE_OK");
		transStateFilter.addAction("android.action.TRANSFER_STATE_NO");
		transStateFilter.addAction("android.action.TRANSFER_STATE_FAILED");
		transStateFilter.addAction("android.action.TRANSFER_STATE_COMPLETE");
		transferStateReceiver = new BroadcastReceiver() {

			private int notificationId;
			private String title = "";

			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification nf = new Notification();
				try {
					Bundle extras = intent.getExtras();
					title = extras.getString("title");
					// A random id in 0 to 99,999,999 keeps status notifications from replacing one
					// another. With no extras, the fallback title is used and the previous id, 0
					// at first, is reused.
					notificationId = (int) (Math.random() * 100000000);
				} catch (Exception e) {
					if (intent.getAction().equals("android.action.TRANSFER_STATE_OK")) {
						title = "对方接受转接！";
					} else if (intent.getAction().equals("android.action.TRANSFER_STATE_NO")) {
						title = "对方拒绝转接！";
					} else if (intent.getAction().equals("android.action.TRANSFER_STATE_FAILED")) {
						title = "转接请求发送失败";
					} else if (intent.getAction().equals("android.action.TRANSFER_STATE_COMPLETE")) {
						title = "其他客服已完成转接";
					}
				}
				nf.icon = R.drawable.ic_launcher;
				nf.tickerText = title;
				nf.when = System.currentTimeMillis();
				nf.defaults |= Notification.DEFAULT_LIGHTS;
				nf.defaults |= Notification.DEFAULT_SOUND;
				nf.defaults |= Notification.DEFAULT_VIBRATE;
				nf.flags |= Notification.FLAG_AUTO_CANCEL;

				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_transfer_state);
				contentView.setTextViewText(R.id.textView1, "转接通知");
				contentView.setTextViewText(R.id.textView2, title);

				nf.bigContentView = contentView;
				nf.contentView = contentView;

				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.notify(notificationId, nf);

			}
		};
		// Unlike transferReceiver, this one is registered without a permission.
		registerReceiver(transferStateReceiver, transStateFilter);
	}

	public void playAlert() {

		boolean isSound = sessionStore.getBoolean("isSound");
		boolean isShake = sessionStore.getBoolean("isShake");

		// Each alert creates its own player, which is released once playback completes.
		if (isSound) {
			MediaPlayer media = MediaPlayer.create(getApplicationContext(),R.raw.message);
			media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			media.start();
		}

		if (isShake) {
			final Vibrator v = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
			// The pattern waits 200 ms, vibrates 100 ms, waits 200 ms and vibrates 100 ms; -1
			// plays it once.
			long[] pattern = { 200, 100, 200, 100 };
			v.vibrate(pattern, -1);
		}
	}

	/* 获取座席昵称 */
	private void loadUserNames() {
		// For example, group 5 reads "services.5": an object whose values are arrays of objects
		// with uid and realname, where realname defaults to "客服". Entries are only added or
		// overwritten, never removed; a missing session is logged.
		try {
			JSONObject session = new JSONObject(sessionStore.getString("session"));
			JSONObject users = serviceCache.getJSONObject("services."+ session.optInt("group"));
			if (users != null) {
				for (int j = 0; j < users.names().length(); j++) {
					String gname = users.names().getString(j);
					JSONArray services = users.getJSONArray(gname);
					for (int k = 0; k < services.length(); k++) {
						JSONObject service = services.getJSONObject(k);
						userNames.put(service.optInt("uid"),service.optString("realname", "客服"));
					}
				}
			}

		} catch (Exception e) {
			LogUtil.error(logTag, "loaduserMap " + e);
		}
	}

	/**
	 * stopRefresh,be always call on logout.
	 */
	public void stopRefresh() {

		// shutdownNow interrupts the sleeping loop. The reference is kept, so a second call does
		// no harm.
		try {
			if (executor != null)
				executor.shutdownNow();
		} catch (Exception e) {
			LogUtil.error(logTag, "stopRefresh : " + e);
		}

	}

	/**
	 * refreshSession,nohup keep session life.
	 */
	private void refreshSession() {
		// Sends a refresh with the session id and a payload built from group, type and user. If
		// "expire" is missing it reads 0, so a login is sent on every pass until a login reply
		// resets it; for example, an expire 61 seconds old triggers login, 59 seconds does not.
		try {
			String str = getSessionJson();
			if (str != null) {
				final JSONObject mSession = new JSONObject(str);
				com.teltetec.sdk.common.Message refreshMessage = sdkThread
						.getRefresh(mSession.optString("id"));

				Msg m = new Msg();
				m.setGroup(mSession.optInt("group"));
				m.setFromType((byte) mSession.optInt("type"));
				m.setFromMember(mSession.optInt("user"));
				refreshMessage.setPayload(m);

				sendSdkMessage(refreshMessage, new Sjt.OnRecvListening() {
					@Override
					public void onRecv(com.teltetec.sdk.common.Message result) {
						sessionHandler.sendMessage(sessionHandler.obtainMessage(REFRESH_WHAT,result));
					}
				});

				long expire = mSession.optLong("expire");
				if (System.currentTimeMillis() - expire > 60000) {
					JSONObject user;
					user = new JSONObject(sessionStore.getString("user"));
					if (user == null)
						return;
					com.teltetec.sdk.common.Message loginMessage = sdkThread.getLogin(mSession.optString("id"),
							user.optString("username"),user.optString("password"),(byte) 2);
					sendSdkMessage(loginMessage, new Sjt.OnRecvListening() {
						@Override
						public void onRecv(com.teltetec.sdk.common.Message result) {
						sessionHandler.sendMessage(sessionHandler.obtainMessage(LOGIN_WHAT,result));
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * logout is logout service.
	 */
	public void logout() {
		// The callback acts only when the reply comes from sender type 1 with the same user, has
		// result 0 and a body that parses to 1; then the session is removed and refresh stops. A
		// non-numeric body is logged.
		try {
			String str = getSessionJson();
			if (str != null) {
				final JSONObject mSession = new JSONObject(str);
				com.teltetec.sdk.common.Message logoutMessage = sdkThread.getLogout(
						mSession.optString("id"), mSession.optInt("group"),
						(byte) 1, mSession.optInt("user"));
				sendSdkMessage(logoutMessage, new Sjt.OnRecvListening() {
					@Override
					public void onRecv(com.teltetec.sdk.common.Message result) {
						try {
							Msg m = (Msg) result.getPayload();
							if (m.getFromType() == 1
									&& m.getFromMember() == mSession
											.optInt("user")) {
								int state = Integer.parseInt(m.getBody());
								if (result.getResult() == 0 && state == 1) {
									sessionHandler
											.sendMessage(sessionHandler
													.obtainMessage(LOGOUT_WHAT, result));
									stopRefresh();
								}
							}

						} catch (Exception e) {
							LogUtil.error(logTag, "logout is error " + e);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null for a null or empty string, and also when the store throws.
	 */
	private String getSessionJson() {
		String s = null;
		try {
			s = sessionStore.getString("session");
			if (s == null || s.equals(""))
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Replies to a transfer request, accepting or refusing it.
	 * 
	 * @param serviceId
	 *            : agent who sent the transfer request
	 * @param body
	 *            : message body
	 * @param isAgree
	 *            : true to accept, false to refuse
	 */
	public void respondTransfer(int serviceId, String body, boolean isAgree) {

		// Passes the call straight to sendTransferReply.
		sendTransferReply(serviceId, body, isAgree);
	}

	/**
	 * Builds a subject-18 message from the session user (type 1) to toMember (type 1) with result
	 * 9 to accept or 10 to refuse; the reply is handed to chatHandler.
	 */
	private void sendTransferReply(int toMember, String body, boolean isAgree) {
		final JSONObject session;
		String str = getSessionJson();

		try {
			if (str != null) {
				session = new JSONObject(str);

				com.teltetec.sdk.common.Message message = new com.teltetec.sdk.common.Message();
				Msg msg = new Msg();

				msg.setGroup(session.optInt("group"));
				msg.setFromMember(session.optInt("user"));
				msg.setFromType((byte) 1);
				msg.setToMember(toMember);
				msg.setToType((byte) 1);
				msg.setBody(body);
				message.setSession(session.optString("id"));
				message.setSubject(18);

				message.setPayload(msg);

				if (isAgree) {
					message.setResult((byte) 9);
				} else {
					message.setResult((byte) 10);
				}

				sendSdkMessage(message, new Sjt.OnRecvListening() {
					@Override
					public void onRecv(com.teltetec.sdk.common.Message result) {
						chatHandler.sendMessage(chatHandler.obtainMessage(
								TRANSFER_WHAT, result));
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout with result 11 and no reply listener.
	 */
	protected void sendTransferComplete(int serviceId, String body) {
		final JSONObject session;
		String str = getSessionJson();
		if (str != null) {
			try {
				session = new JSONObject(str);
				com.teltetec.sdk.common.Message message = new com.teltetec.sdk.common.Message();

				Msg msg = new Msg();
				msg.setGroup(session.optInt("group"));
				msg.setFromMember(session.optInt("user"));
				msg.setFromType((byte) 1);
				msg.setToMember(serviceId);
				msg.setToType((byte) 1);
				msg.setBody(body);
				message.setSession(session.optString("id"));
				message.setSubject(18);
				message.setResult((byte) 11);
				message.setPayload(msg);
				sendSdkMessage(message, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * When NetworkUtil reports no network, the message is dropped without queueing or callback;
	 * orl may be null.
	 */
	private void sendSdkMessage(com.teltetec.sdk.common.Message message,
			Sjt.OnRecvListening orl) {
		try {
			if (NetworkUtil.isNetworkAvailable(this)) {
				sdkThread.sendMessage(message, orl);
			} 

		} catch (Exception e) {
			LogUtil.error(logTag, "" + e);

		}

    }
    
	/**
	 * For in-process binding only: getService returns the instance so activities can call its
	 * register and bind methods directly.
	 */
	public class LocalBinder extends Binder {
		public BackService getService() {
			return BackService.this;
		}
	}
}
