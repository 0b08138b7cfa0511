package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.LocalActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.teltetec.activity.common.BackService;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.stub.Accounts;
import com.teltetec.stub.MessageServer;
import com.teltetec.stub.VisitorClient;
import com.teltetec.stub.WebServer;
import com.teltetec.widget.PullListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric, doing only what the platform would: it starts the stand-ins
 * (unless -Dstubs.running=true names running ones through sjt.host, sjt.port, sjt.api and
 * sjt.version.url), builds BackService and hands its binder to bindService, delivers
 * startService, and starts each activity that the app asks for. Below the host, the helpers that
 * the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	private static WebServer web;
	protected MessageServer server;
	protected Application app;
	protected ServiceController<BackService> service;
	/** Every MediaPlayer the app has made, oldest first. */
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private boolean serviceStarted;
	private int bindsSeen;

	@Before
	public void startHost() throws Exception {
		if (!Boolean.getBoolean("stubs.running")) {
			if (web == null) {
				web = WebServer.start(0);
				System.setProperty("sjt.api", web.base() + "/api");
				System.setProperty("sjt.version.url", web.base() + "/android/version.properties");
			}
			server = new MessageServer(Accounts.load("stubs/accounts.json"));
			System.setProperty("sjt.host", "127.0.0.1");
			System.setProperty("sjt.port", String.valueOf(server.start(0)));
		}
		// static state of the app's classes outlives one test's application
		BaseActivity.preferences = null;
		BaseActivity.keyValueStore = null;
		BaseActivity.messageStore = null;
		BaseActivity.chatSessionStore = null;
		BaseActivity.freeCallStore = null;
		BaseActivity.visitorStore = null;
		BaseActivity.navMessage = null;
		BaseActivity.backService = null;
		BaseActivity.sjtThread = null;
		BaseActivity.idNames.clear();
		app = RuntimeEnvironment.getApplication();
		// Nav's pages are started through LocalActivityManager, which needs the system context
		// that a device's ActivityThread has, and a device without SDK-sandbox activities
		ActivityThread.currentActivityThread().getSystemContext();
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		service = Robolectric.buildService(BackService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
				service.get().onBind(null));
		// what a device has and Robolectric lacks: Nav's pages know their parent, the app's raw
		// sounds play (a 3 s clip for each), the screen is in touch mode once the user has touched it
		parentPages();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/**
	 * A page started by Nav's LocalActivityManager has Nav as its parent (Activity.mParent, set in
	 * attach); Robolectric's getParent() answers from a field of its shadow, which this sets.
	 */
	private void parentPages() {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle state) {
				Activity parent = ReflectionHelpers.getField(a, "mParent");
				if (parent != null) {
					shadowOf(a).setParent(parent);
				}
			}
			public void onActivityCreated(Activity a, Bundle state) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	@After
	public void stopHost() {
		service.get().stopRefresh();
		if (server != null) {
			server.stop();
		}
	}

	/** Launches the app's launcher activity. */
	protected Activity launch() {
		return start(Whatsnew.class, new Intent(app, Whatsnew.class));
	}

	/** A first start: the intro, Login with the given account, and Nav with its pages. */
	protected Nav loginToNav(String username, String password) {
		((Whatsnew) launch()).startbutton(null);
		Login login = followTo(Login.class);
		type(login, R.id.login_username, username);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn);
		return followTo(Nav.class);
	}

	/** One of Nav's pages: "message", "service" or "me". */
	protected static Activity page(Nav nav, String id) {
		LocalActivityManager pages = ReflectionHelpers.getField(nav, "localActivityManager");
		return pages.getActivity(id);
	}

	/** Starts the next activity that the app asked for, as the platform would. */
	protected Activity follow() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			fail("the app started no activity");
		}
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Follows started activities until one of the given class is up. */
	protected <T extends Activity> T followTo(final Class<T> cls) {
		Activity a;
		do {
			waitUntil(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return shadowOf(app).peekNextStartedActivity() != null;
				}
			});
			a = follow();
		} while (!cls.isInstance(a));
		return cls.cast(a);
	}

	private Activity start(Class<? extends Activity> cls, Intent intent) {
		// a service started in onCreate gets onStartCommand before a bound connection arrives,
		// as on a device (the connection is posted after the service's queued start)
		org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
		deliverStartService();
		Activity a = c.start().postCreate(null).resume().visible().topActivityResumed(true).get();
		deliverStartService();
		idle();
		return a;
	}

	private void deliverStartService() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists each bindService among the started services: a bind starts nothing
			int binds = shadowOf(app).getBoundServiceConnections().size() + shadowOf(app).getUnboundServiceConnections().size();
			if (bindsSeen < binds) {
				bindsSeen++;
			} else if (started.getComponent().getClassName().equals(BackService.class.getName())) {
				service.startCommand(0, serviceStarted ? 2 : 1);
				serviceStarted = true;
			}
		}
	}

	/** Runs what is due on the main looper (replies from the network are posted there). */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, bounded, for the app to reach a state; replies arrive on network threads. */
	protected void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliverStartService();
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	/** Lets ms pass on the main looper's clock (layout frames, delayed posts). */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Hands a finished activity's result to the one that started it, as the platform would. */
	protected static void returnResult(Activity caller, Activity done) {
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	protected static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The texts of the given views, space-separated. */
	protected static String texts(View screen, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			s.append(text(screen, id)).append(" ");
		}
		return s.toString().trim();
	}

	/** The list's own rows, without the header and footer rows that ListView adds around them. */
	protected static ListAdapter rows(AbsListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** How many rows the list shows (0 before it has an adapter). */
	protected static int count(AbsListView list) {
		return rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the list binds it; taps on it reach the app's own listeners. */
	protected static View row(AbsListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** The messages the chat shows. */
	protected static int count(Chat chat) {
		return count((AbsListView) chat.findViewById(R.id.listView1));
	}

	/** Message i of the chat as its list binds it. */
	protected static View row(Chat chat, int i) {
		return row((AbsListView) chat.findViewById(R.id.listView1), i);
	}

	/** The chat's menu (the popup window it shows) and one of its entries. */
	protected static void menu(Chat chat, int id) {
		click(chat, R.id.menu_popup);
		shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	protected static void send(Chat chat, String text) {
		type(chat, R.id.editText1, text);
		click(chat, R.id.button1);
	}

	/** Taps the first row of the conversation list once it lists something. */
	protected Chat openConversation(Nav nav) {
		final ListView list = (ListView) page(nav, "message").findViewById(R.id.listview);
		waitUntil(() -> count(list) > 0);
		shadowOf(list).performItemClick(1);
		return followTo(Chat.class);
	}

	/** A finger pulling the list down from its top and letting go; then the app's 1 s delay. */
	protected static void pull(PullListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 400; y += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		idleFor(1000);
	}

	/**
	 * The user scrolls the list to its very end (the footer slides in meanwhile, on a thread of
	 * its own) and lets it come to rest, which asks the app for more.
	 */
	protected void scrollToEnd(final PullListView list) {
		waitUntil(() -> {
			list.setSelection(list.getCount() - 1);
			idleFor(20);
			return list.getLastVisiblePosition() == list.getCount() - 1;
		});
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The device's SIM number. */
	protected void sim(String number) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	protected static String body(Message m) {
		return ((Msg) m.getPayload()).getBody();
	}

	/** A visitor arriving on a page of company 5's site. */
	protected static VisitorClient arrive(String page, String title, String from, String ip, String location) throws Exception {
		VisitorClient v = new VisitorClient("127.0.0.1", Integer.getInteger("sjt.port"));
		v.arrive(5, page, title, from, ip, location);
		return v;
	}

	/** A visitor arrives on a shop page and says each text to the app's agent (demo_user, uid 32). */
	protected static VisitorClient visitor(String... says) throws Exception {
		VisitorClient v = arrive("http://shop.example/item/7", "商品7", "http://search.example/", "192.0.2.10", "上海");
		for (String text : says) {
			assertEquals(0, v.say(32, text).getResult());
		}
		return v;
	}
}
