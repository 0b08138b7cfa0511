/*
 * Base activity holding the state that the app's screens share: static stores, the SDK connection,
 * and maps of visitor and user state. It also keeps a per-activity session and user, read from
 * preferences in onCreate. Requests go through sendMessage, and their callbacks parse the replies,
 * fill the shared maps and stores, and pass work to the handler. After a successful autoLogin the
 * handler runs loadAll, whose messages reply comes back through the handler into handleGuestBook.
 * Subclasses override the empty hooks onVisitorsUpdated, onServicesUpdated and searchVisitors to
 * react.
 */
package com.teltetec.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.activity.NavMessage;
import com.teltetec.activity.Welcome;
import com.teltetec.activity.dialog.SearchDialog;
import com.teltetec.storage.ChatRecordHelper;
import com.teltetec.storage.ChatSessionDatabase;
import com.teltetec.storage.FreeCallDatabase;
import com.teltetec.storage.KeyValueStore;
import com.teltetec.storage.PrefsStore;
import com.teltetec.storage.VisitorDetailDb;
import com.teltetec.storage.model.MessageBean;
import com.teltetec.util.AppWatcher;
import com.teltetec.util.JsonUtil;
import com.teltetec.util.LogUtil;
import com.teltetec.util.NetworkUtil;
import com.teltetec.util.TimeUtil;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.api.SjtThread;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BaseActivity extends Activity {
	/**
	 * Tag used for every LogUtil.error call in this class.
	 */
	private String logTag = "BaseActivity";
    /**
     * Each static store is created only when still null, so the first initStores to run creates it and
     * later instances reuse it.
     */
    public static PrefsStore preferences;
	public static KeyValueStore keyValueStore;
	public static ChatRecordHelper messageStore;
	public static ChatSessionDatabase chatSessionStore;
	public static FreeCallDatabase freeCallStore;
	public static VisitorDetailDb visitorStore;
	public static NavMessage navMessage;
	public static BackService backService;
	
	/**
	 * Per-instance, created in initStores when null, so once per activity.
	 */
	public AppWatcher appWatcher;
	public ActivityManager activityManager;
	/**
	 * session and user are parsed from preferences on each onCreate, and a successful autoLogin
	 * replaces both.
	 */
	public JSONObject session;
	public JSONObject user;
	
	/**
	 * Static SDK connection used by sendMessage and every load and login request; while it is null
	 * those calls throw NullPointerException, which their try blocks catch and log.
	 */
	public static SjtThread sjtThread;
	public static Map<Integer, String> idNames = new ConcurrentHashMap<Integer, String>();
    /**
     * Static map handed to JsonUtil.collectAndSortVisitors together with each visitor array.
     */
    public static Map<Integer, JSONObject> visitorMap = new ConcurrentHashMap<Integer, JSONObject>();
    /**
     * Per-activity list whose contents processVisitors replaces with the sorted visitors.
     */
    public List<JSONObject> visitors = new LinkedList<JSONObject>();
    
    /**
     * Member id to state code, filled from [uid,state] pairs by loadMessages and parseUserStates.
     */
    public static Map<Integer, Integer> userStates = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Member id to real name, filled by parseUserStates, with a default name when realname is
     * absent.
     */
    public static Map<Integer, String> userNames = new ConcurrentHashMap<Integer, String>();
    /**
     * Group name to member array, as built by parseUserStates from the last load reply.
     */
    public static JSONObject groupUsers = new JSONObject();
    /**
     * Last userstate array from a load reply; null until the first reply arrives.
     */
    public static JSONArray userStateArray = null;      

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Must run before any method that reads the stores, session or user.
		initStores();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// rs stays true for an unrepeated back press, which finishes the activity, and for
		// unrepeated menu or home presses, which are swallowed; any other key, or any repeat, goes
		// to super.
		boolean rs = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		} else {
			// && binds tighter than ||, so each key code is paired with its own repeat-count
			// check.
			if (keyCode == KeyEvent.KEYCODE_MENU
					&& event.getRepeatCount() == 0 || keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0){
				// menu and home presses are consumed
			} else {
				rs = super.onKeyDown(keyCode, event);
			}
		}
		return rs;
	}

	private void initStores() {
		if (activityManager == null) {
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
		if (preferences == null) {
			preferences = new PrefsStore(this);
		}
		// A missing or malformed stored value makes the JSONObject constructor throw, and the
		// catch leaves the field null; later opt calls on it then throw inside their callers' try
		// blocks.
		try {
			session = new JSONObject(preferences.getString("session"));
		} catch (Exception e) {
			session = null;
			LogUtil.error(logTag, "init() mSession " + e);
		}
		try {
			user = new JSONObject(preferences.getString("user"));
		} catch (Exception e) {
			user = null;
			LogUtil.error(logTag, "init() mUser " + e);
		}
        if(keyValueStore == null) {
            keyValueStore = new KeyValueStore(this);
        }
		if (messageStore == null) {
			messageStore = new ChatRecordHelper(this);
		}
		if (chatSessionStore == null) {
			chatSessionStore = new ChatSessionDatabase(this);
		}	
		if (freeCallStore == null) {
			freeCallStore = new FreeCallDatabase(this);
		}
		if(visitorStore == null) {
		    visitorStore = new VisitorDetailDb(this);
		}
        if(appWatcher == null) {
            appWatcher = new AppWatcher(this);
        }  
	}	
	
	/**
	 * Checks connectivity first. With no network the request is dropped with a toast saying the
	 * network is unavailable, and callback never runs; any exception is only logged.
	 */
	public void sendMessage(final Message msg, final Sjt.OnRecvListening callback) {
		try {
			if(!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
				showToast("当前网络不可用，请检查网络设置。");
			} else {
				sjtThread.sendMessage(msg, callback);
			} 
		} catch (Exception e) {
			LogUtil.error(logTag, "sendMessage : " + e);
		}
	}
	
	/**
	 * Same as sendMessage, but uses a caller-supplied SDK connection instead of the shared one.
	 */
	public void sendMessageVia(SjtThread sjtSdk, final Message msg,
			final Sjt.OnRecvListening callback) {
		try {
			if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
				showToast("当前网络不可用，请检查网络设置。");
			} else {
				sjtSdk.sendMessage(msg, callback);
			}
		} catch (Exception e) {
			LogUtil.error(logTag, "sendMessage : " + e);
		}
	}

    /**
     * Assigns the static field, so the last activity to call this sets the navMessage that
     * handleGuestBook refreshes for all activities.
     */
    public void setNavMessage(NavMessage navMessage) {
        this.navMessage = navMessage;
    }

    /**
     * Replaces visitors with JsonUtil's sorted result, saves each visitor's detail to visitorStore
     * in that order, then fires both hooks. A null array does nothing; any exception stops the
     * loop and skips the hooks.
     */
    public void processVisitors(JSONArray visitorArray) {
        if(visitorArray != null) {
            try {                
                List<JSONObject> sortedVisitors = JsonUtil.collectAndSortVisitors(visitorMap, visitorArray, "B6");
                visitors.clear();
                visitors.addAll(sortedVisitors);
                for(int i=0; i<visitors.size(); i++) {
                    visitorStore.save(buildVisitorDetail(visitors.get(i)));
                }
                onVisitorsUpdated();
                onServicesUpdated();
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }  
    }
    
    /**
     * Copies six fields from the raw visitor under readable keys, and absent ones become empty
     * strings.
     */
    public JSONObject buildVisitorDetail(JSONObject v) {
        JSONObject visitorDetail = new JSONObject();
        try {
            visitorDetail.putOpt("id", v.optString("B7", ""));
            visitorDetail.putOpt("location", v.optString("B3", ""));
            visitorDetail.putOpt("from", v.optString("B4", ""));
            visitorDetail.putOpt("current_page", v.optString("B5", ""));
            visitorDetail.putOpt("ip", v.optString("B1", ""));
            visitorDetail.putOpt("title", v.optString("B11", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return visitorDetail;
    }
    
    /**
     * Empty hook called after processVisitors stores the new list; subclasses override it to
     * refresh their views.
     */
    public void onVisitorsUpdated() {
        
    }
    
    /**
     * Empty hook called right after onVisitorsUpdated.
     */
    public void onServicesUpdated() {
        
    }
    
  //返回按钮
    public void goBack(View v){
    	// When this is the task's last activity, Welcome is started first so finishing does not
    	// leave the task with no screen.
    	if(isTaskRoot()){
    		Intent i = new Intent(this, Welcome.class);
    		startActivity(i);
    	}
    	this.finish();
    }
    
	public void openActivity(Class<?> activityClass) {
		// Opens without finishing the current activity.
		openActivity(activityClass, false);
	}

	public void openActivity(Class<?> activityClass,
			boolean finishMe) {
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
		if (finishMe) {
			finish();
		}
	}

	public void startIntent(Intent intent) {
		startActivity(intent);
	}
	
	public void startIntent(Intent intent, boolean finishMe) {
		startActivity(intent);
		if(finishMe) {
		    finish();
		}
	}

	public void startIntentForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The result is delivered to parent's onActivityResult, not to this activity's.
	 */
	public void startResultFor(Activity parent, Intent intent,
			int requestCode) {
		parent.startActivityForResult(intent, requestCode);
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast(Context ctx, String msg) {
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void hideKeyboard() {
		// peekDecorView returns null before the window's decor view exists, and then there is
		// nothing to hide.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Logged in means a non-null, non-empty stored session string; its content is not parsed.
	 */
	public boolean isLoggedIn() {
		String s = preferences.getString("session");
		if (s != null && !s.equals("")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Created once by setupSearchDialog and kept for the activity's life.
	 */
	public SearchDialog searchDialog;
	/**
	 * Empty hook run on each search action and on each text change in the search dialog's input.
	 */
	public void searchVisitors() {
	    
	}
	
	/**
	 * Tries the SIM line number, then the stored sphone preference, then user's mobile field, and
	 * takes the first non-empty one. Any exception, such as user being null at the last step,
	 * returns null.
	 */
	public String getPhoneNumber(Context context) {
		String phoneNumber = null;
		try {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = mTelephonyMgr.getLine1Number();
			// Strips a leading +86 country code, e.g. "+8612345" becomes "12345".
			if (phoneNumber != null && phoneNumber.startsWith("+86")) {
				phoneNumber = phoneNumber.substring(
						phoneNumber.indexOf("+86") + 3, phoneNumber.length());
			}
			if (phoneNumber == null || "".equals(phoneNumber)) {
				phoneNumber = preferences.getString("sphone");
				if (phoneNumber == null || "".equals(phoneNumber)) {
					phoneNumber = user.optString("mobile");
				}
			}
			return phoneNumber;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void setupSearchDialog() {
	    // Listeners are attached only when the dialog is first created, so repeat calls do not
	    // stack them.
	    if (searchDialog == null) {
            searchDialog = SearchDialog.create(this);
            
            searchDialog.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returns true for every editor action, so the input consumes them all, but
                    // only search or Enter starts a search.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        searchVisitors();
                    }
                    return true;
                }
            });
            
            searchDialog.searchInput.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Searching after each edit keeps the results in step with the typed text.
                    searchVisitors();
                }
            });
        }
	}
    /**
     * Builds a new group-to-members object from data, leaving out the member whose uid matches the
     * session user and stamping each other member with its state from users. Returns data itself
     * when either argument is null, and on any exception returns the groups copied so far.
     */
    public JSONObject parseUserStates(JSONObject data, JSONArray users) {
        JSONObject result = data;
        if(data == null || users == null) {
            return result;
        } else {
            result = new JSONObject();
        }        

        try {
            for(int i = 0; i<data.names().length(); i++) {
                String gname = data.names().getString(i);
                JSONArray usersInGroup = data.getJSONArray(gname);
                JSONArray usersOutput = new JSONArray();
                for(int j = 0; j<usersInGroup.length(); j++) {
                    JSONObject userInGroup = usersInGroup.getJSONObject(j);
                    userNames.put(userInGroup.optInt("uid"), userInGroup.optString("realname", "客服"));
                    // The session is parsed afresh from preferences for each member, so a missing
                    // session throws and ends the whole loop.
                    JSONObject mSession = new JSONObject(preferences.getString("session"));
                    if(userInGroup.optInt("uid", 0) != mSession.optInt("user", 0)) {
                        // The old state is dropped, so a member with no matching pair ends up with
                        // no state key.
                        userInGroup.remove("state");
                        // userStates is cleared and refilled from users for every member, leaving
                        // it holding exactly the pairs in users.
                        userStates.clear();
                        
                        for(int k = 0; k<users.length(); k++) {
                            JSONArray pair = users.getJSONArray(k);
                            // each entry reads [uid,state]
                            if(pair.toString().indexOf(userInGroup.optInt("uid", 0) + ",") == 1) {
                                userInGroup.put("state", pair.get(1));
                            }    
                            userStates.put(pair.getInt(0), pair.getInt(1));
                        }
                        usersOutput.put(userInGroup);
                    }
                }
                
                result.put(gname, usersOutput);
            }
        } catch (Exception e) {
            LogUtil.error(logTag, "刷新心跳 parseData error:" + e);
        }
        
        return result;
    }

	/**
	 * Requests the load data for the session, with id defaulting to "0". On reply it records user
	 * states, caches the raw users JSON, rebuilds groupUsers and passes the body on for guestbook
	 * handling.
	 */
	public void loadMessages() {
		try {
			Message loadRequest = sjtThread.getLoad(
					session.optString("id", "0"),
					session.optInt("group"),
					(byte) 1,
					session.optInt("user"));
			sendMessage(loadRequest, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(Message message) {
					try {
						Msg msg = (Msg) message.getPayload();
						JSONObject jsonBody = new JSONObject(msg.getBody());
						
						// A missing userstate field parses as an empty array, so no states are
						// added.
						userStateArray = new JSONArray(jsonBody.optString("userstate", "[]"));
						for(int i=0; i<userStateArray.length(); i++) {
						    JSONArray pair = userStateArray.getJSONArray(i);
						    userStates.put(pair.getInt(0), pair.getInt(1));
						}
					    // The key is built from the group, e.g. group 5 gives services.5; a
					    // missing users field stores {}.
					    keyValueStore.save("services." + session.optInt("group"), jsonBody.optString("users", "{}"));
						groupUsers = new JSONObject(jsonBody.optString("users", "{}"));
						groupUsers = parseUserStates(groupUsers, userStateArray);

						// Guestbook work runs through handler rather than in this callback.
						handler.sendMessage(handler.obtainMessage(MSG_GUESTBOOK, jsonBody));
					} catch (Exception e) {
						LogUtil.error(logTag, "loadMessage error!" + e);
					}
				}
			});

		} catch (Exception e) {
			LogUtil.error(logTag, "loadMessage " + e);
		}
	}

	/**
	 * Turns the reply's guestbook offMsg and gbook entries into MessageBeans addressed to user in
	 * group. Each is saved to messageStore and to backService, then navMessage reloads its
	 * sessions; nothing happens when guestbook is absent.
	 */
	private void handleGuestBook(int group, int user, JSONObject jsonBody) {
		JSONObject guestBook = null;
		try {
			guestBook = jsonBody.optJSONObject("guestbook");
		} catch (Exception e) {
			LogUtil.error(logTag, "guestBook is null " + e);
		}

		if (guestBook != null) {
			try {
				// getJSONArray throws when offMsg is absent, and the separate try blocks keep that
				// from skipping gbook.
				JSONArray offMsg = guestBook.getJSONArray("offMsg");
				if(offMsg != null && offMsg.length() > 0) {
					for (int i = 0; i < offMsg.length(); i++) {
						JSONObject offlineEntry = offMsg.getJSONObject(i);
						MessageBean offM = new MessageBean();
						// Ids are random in 0 to 9,999,999.
						offM.setId(new Random().nextInt(10000000));
						offM.setTimestamp(TimeUtil.parseTimestamp(offlineEntry
                                .optString("B6")));
						offM.setGroup(group);
						offM.setBody(offlineEntry.optString("D3", ""));
						offM.setToType((byte) 1);
						offM.setToMember(user);
						offM.setFromMember(offlineEntry.optInt("B7"));
						// Entries carrying B5 or B8 are stored with from type 2, others with 1.
						if (offlineEntry.has("B5") || offlineEntry.has("B8")) {
							offM.setFromType((byte) 2);
						} else {
							offM.setFromType((byte) 1);
						}
						//store message
						messageStore.saveMessage(offM);
						//store session
						backService.storeReceivedMessage(MessageBean.toMessage(offM));
					}
				}
			} catch (Exception e) {
				LogUtil.error(logTag, "offMsg " + e);
			}

			try {
				JSONArray gbook = guestBook.getJSONArray("gbook");
				if(gbook != null && gbook.length() > 0) {
					for (int j = 0; j < gbook.length(); j++) {
						JSONObject bookEntry = gbook.getJSONObject(j);
						MessageBean offM = new MessageBean();
						offM.setId(new Random().nextInt(10000000));
						offM.setTimestamp(TimeUtil.parseTimestamp(bookEntry.optString("B6")));
						offM.setGroup(group);
						// The body is six labelled lines: name, phone, message, project page,
						// location and IP.
						String sbody = "姓名:" + bookEntry.optString("D1") + "\n电话:"
								+ bookEntry.optString("D2") + "\n留言:"
								+ bookEntry.optString("D3") + "\n项目页:"
								+ bookEntry.optString("B5") + "\n所在地:"
								+ bookEntry.optString("B3") + "\nIP:"
								+ bookEntry.optString("B1");
						offM.setBody(sbody);
						offM.setToType((byte) 1);
						offM.setToMember(user);
						offM.setFromMember(bookEntry.optInt("B7"));
						if (bookEntry.has("B5") || bookEntry.has("B8")) {
							offM.setFromType((byte) 2);
						} else {
							offM.setFromType((byte) 1);
						}
						//store message
						messageStore.saveMessage(offM);
						//store session
						backService.storeReceivedMessage(MessageBean.toMessage(offM));
					}
				}
			} catch (Exception e) {
				LogUtil.error(logTag, "gbook " + e);
			}
			// Refreshes navMessage's sessions once, after both arrays are handled.
			if(navMessage != null) {
				navMessage.loadSessions();
			}
		}
	}

	/**
	 * Requests the visitor list for the session; the reply body must parse as a JSON array, which
	 * goes to processVisitors.
	 */
	public void loadVisitors() {
		try {
			Message message = sjtThread.getLoadVisitors(
					session.optString("id"),
					session.optInt("group"),
					(byte) 1,
					session.optInt("user"));
			sendMessage(message, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(Message message) {
					try {
						Msg msg = (Msg) message.getPayload();
						processVisitors(new JSONArray(msg.getBody()));
					} catch (JSONException e) {
						LogUtil.error(logTag, "recv message error!" + e);
					}
				}
			});
		} catch (Exception e) {
			LogUtil.error(logTag, "getVisitors " + e);
		}
	}

	/**
	 * Requests group data with the stored credentials and saves the reply's cm field under key
	 * group, as an empty string when cm is absent.
	 */
	public void loadGroup() {
		try {
			Message message = sjtThread.getGroup(
					session.optString("id"),
					session.optInt("user"),
					user.optString("username"), user.optString("password"));
			sendMessage(message, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(Message message) {
					Msg msg = (Msg) message.getPayload();
					try {
						JSONObject jsonBody = new JSONObject(msg.getBody());
						keyValueStore.save("group", jsonBody.optString("cm"));
					} catch (JSONException e) {
						LogUtil.error(logTag, "getGroup " + e);
					}
				}
			});
		} catch (Exception e) {
			LogUtil.error(logTag, "getGroup " + e);
		}
	}

	/**
	 * Message what codes for handler: login result and guestbook body.
	 */
	public final int MSG_LOGIN_RESULT = 1;
	public final int MSG_GUESTBOOK = 2;

	/**
	 * Bound to the thread that constructs the activity, so the request callbacks use it to move
	 * login and guestbook handling onto that thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_RESULT:
				Message message = (Message) msg.obj;
				// Only a zero result, which autoLogin treats as success, triggers loadAll.
				if (message.getResult() == 0) {
					loadAll();
				}
				break;
			case MSG_GUESTBOOK:
				JSONObject jsonBody = (JSONObject) msg.obj;
				// Reads session at handling time, after any successful autoLogin has replaced it.
				handleGuestBook(session.optInt("group"),
						session.optInt("user"), jsonBody);
				break;
			}
		}
	};

	/**
	 * Logs in again with the saved credentials. On result 0 it saves a new session and rewrites
	 * user with the credentials, group and member id, in the preferences and in this activity's
	 * session and user, which loadAll then sends with.
	 */
	public void autoLogin() {
		try {
			Message loginRequest = sjtThread.getLogin(
					user.optString("username"),
					user.optString("password"), (byte) 2);
			sendMessage(loginRequest, new Sjt.OnRecvListening() {
				@Override
				public void onRecv(Message message) {
					try {
						if (message.getResult() == 0) {
							Msg msg = (Msg) message.getPayload();
							JSONObject jsonBody;
							try {
								jsonBody = new JSONObject(msg.getBody());
							} catch (Exception e) {
								// An unparsable body becomes an empty object, so the session is
								// still written.
								jsonBody = new JSONObject();
							}
							JSONObject mSession = new JSONObject();
							mSession.putOpt("id", message.getSession());
							// expire holds the login time in milliseconds.
							mSession.putOpt("expire",
									System.currentTimeMillis());
							mSession.putOpt("group", msg.getGroup());
							mSession.putOpt("type", msg.getFromType());
							mSession.putOpt("user", msg.getFromMember());
							mSession.putOpt("realname", jsonBody.optString("realname",
							        jsonBody.optString("username","")));
							preferences.putString("session",
									mSession.toString());

							jsonBody.put("username",
									user.optString("username"));
							jsonBody.put("password",
									user.optString("password"));
							jsonBody.put("group", msg.getGroup());
							jsonBody.put("user", msg.getFromMember());
							preferences.putString("user", jsonBody.toString());
							session = mSession;
							user = jsonBody;
						}
					} catch (Exception e) {
						LogUtil.error(logTag, "autoLogin result " + e);
					}
					// Sent whether or not login succeeded, and the handler checks the result.
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_RESULT,
							message));
				}
			});
		} catch (Exception e) {
			LogUtil.error(logTag, "autoLogin " + e);
		}
	}

	/**
	 * Sends three independent requests back to back; none waits for another's reply.
	 */
	public void loadAll() {
		loadMessages();
		loadVisitors();
		loadGroup();
	}
}
