package com.teltetec.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.LocalActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.teltetec.activity.common.BackService;
import com.teltetec.activity.common.BaseActivity;
import com.teltetec.stub.Accounts;
import com.teltetec.stub.MessageServer;
import com.teltetec.stub.WebServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric, doing only what the platform would: it starts the stand-ins
 * (unless -Dstubs.running=true names running ones through sjt.host, sjt.port, sjt.api and
 * sjt.version.url), builds BackService and hands its binder to bindService, delivers
 * startService, and starts each activity that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	private static WebServer web;
	protected MessageServer server;
	protected Application app;
	protected ServiceController<BackService> service;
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
		BaseActivity.settingsStore = null;
		BaseActivity.fileStore = null;
		BaseActivity.visitorStore = null;
		BaseActivity.navMessage = null;
		BaseActivity.backService = null;
		BaseActivity.sjtThread = null;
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
		LocalActivityManager pages = ReflectionHelpers.getField(nav, "activityManager2");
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
}
