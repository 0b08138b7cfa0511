package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ChangeAccountDialog;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.util.JsonObjectList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6, jobs 1 and 2: logging in, staying logged in and leaving, from the launcher. */
public class LoginSessionTest extends AppHost {

	/** Me page, logout, confirm: back to Login. */
	private Login logOutFromMe(Nav nav) {
		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.logout);
		ConfirmDialog confirm = followTo(ConfirmDialog.class);
		confirm.doYes(null);
		returnResult(nav, confirm);
		return followTo(Login.class);
	}

	/**
	 * Job 1: an empty password is refused on the spot, a wrong one shows the server's reason; with
	 * the password remembered (the default) Login fills it in next time; the drop-down picks or
	 * deletes a saved account; the next start logs in by itself.
	 */
	@Test
	public void logInPickOrDeleteSavedAccountsThenWelcomeLogsInByItself() throws Exception {
		((Whatsnew) launch()).startbutton(null);
		Login login = followTo(Login.class);
		type(login, R.id.login_username, "alice");
		click(login, R.id.login_btn);
		assertEquals("用户名或者密码错误！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_btn);
		waitUntil(() -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.login_password, "alice123");
		click(login, R.id.login_btn);
		login = logOutFromMe(followTo(Nav.class));
		assertEquals("alice", text(login, R.id.login_username));
		assertEquals("alice123", text(login, R.id.login_password));

		click(login, R.id.login_remberpwd);
		type(login, R.id.login_username, "demo_user");
		type(login, R.id.login_password, "YOUR_PASSWORD");
		click(login, R.id.login_btn);
		login = logOutFromMe(followTo(Nav.class));
		assertEquals("demo_user", text(login, R.id.login_username));
		assertEquals("", text(login, R.id.login_password));

		click(login, R.id.change_select_img);
		View popup = ReflectionHelpers.getField(login, "popupView");
		ListView users = (ListView) popup.findViewById(R.id.login_users_item);
		assertEquals(2, count(users));
		row(users, 1).findViewById(R.id.login_users_delete).performClick();
		assertEquals(1, count(users));
		assertEquals(1, new JsonObjectList(BaseActivity.preferences.getString("users")).size());
		row(users, 0).performClick();
		assertEquals("alice", text(login, R.id.login_username));
		assertEquals("alice123", text(login, R.id.login_password));
		click(login, R.id.login_btn);
		followTo(Nav.class).finish();

		launch();
		followTo(Welcome.class);
		followTo(Nav.class);
		assertEquals(33, storedSession().getInt("user"));
	}

	/** A saved password that the server no longer takes: Welcome's login is refused and Login opens. */
	@Test
	public void refusedAutoLoginOpensLogin() throws Exception {
		loginToNav("alice", "alice123").finish();
		JSONObject user = new JSONObject(BaseActivity.preferences.getString("user"));
		BaseActivity.preferences.putString("user", user.put("password", "changed").toString());
		launch();
		followTo(Welcome.class);
		assertEquals("alice", text(followTo(Login.class), R.id.login_username));
	}

	/**
	 * Nav hands its pause, resume and destroy to its pages; a Nav left and brought back before the
	 * service connected restarts.
	 */
	@Test
	public void navPagesFollowNavsLifecycle() {
		Nav early = Robolectric.buildActivity(Nav.class).create().start().resume().pause().stop().restart().get();
		assertTrue(!early.isFinishing());
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		Activity me = page(nav, "me");
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(nav);
		assertFalse(ReflectionHelpers.<Boolean>getField(me, "mResumed"));
		host.callActivityOnResume(nav);
		assertTrue(ReflectionHelpers.<Boolean>getField(me, "mResumed"));
		nav.finish();
		host.callActivityOnDestroy(nav);
		assertTrue(me.isDestroyed());
	}

	private static JSONObject storedSession() throws Exception {
		return new JSONObject(BaseActivity.preferences.getString("session"));
	}

	private static long expire() {
		try {
			return storedSession().getLong("expire");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The network coming back makes BackService refresh at once (its 10-second loop does the same). */
	private void networkBack() {
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
	}

	/**
	 * Job 2: the refresh keeps the session; after a lapse the app logs in again (27) with the
	 * session the server had dropped; the Me page switches to a saved account; the back key on Nav
	 * logs out and closes every screen. A colleague (alice) sees demo_user's presence.
	 */
	@Test
	public void refreshReloginSwitchAccountAndExit() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		Colleague alice = new Colleague("alice", "alice123");
		final long loggedIn = expire();
		Thread.sleep(5);
		networkBack();
		waitUntil(() -> expire() > loggedIn);

		// a lapse: the server has dropped the session, the app last heard from it over 60 s ago
		final String id = storedSession().getString("id");
		alice.send(alice.getLogout(id, 5, (byte) 1, 32));
		assertEquals("1", body(alice.next(8)));
		final long lapsed = System.currentTimeMillis() - 61000;
		BaseActivity.preferences.putString("session", storedSession().put("expire", lapsed).toString());
		networkBack();
		Msg presence = (Msg) alice.next(8).getPayload();
		assertEquals(32, presence.getFromMember());
		assertEquals("2", presence.getBody());
		waitUntil(() -> expire() > lapsed + 60000);
		assertEquals(id, storedSession().getString("id"));

		// switch to another saved account from the Me page
		Login login = logOutFromMe(nav);
		type(login, R.id.login_username, "bob");
		type(login, R.id.login_password, "bob123");
		click(login, R.id.login_btn);
		nav = followTo(Nav.class);
		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.me_change_account);
		ChangeAccountDialog accounts = followTo(ChangeAccountDialog.class);
		ListView list = (ListView) accounts.findViewById(R.id.listView);
		assertEquals(1, count(list));
		shadowOf(list).performItemClick(0);
		returnResult(nav, accounts);
		followTo(Login.class);
		nav = followTo(Nav.class);
		assertEquals(32, storedSession().getInt("user"));

		// exit: back key, confirm, logout, every screen closed
		nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ConfirmDialog confirm = followTo(ConfirmDialog.class);
		confirm.doYes(null);
		returnResult(nav, confirm);
		waitUntil(() -> BaseActivity.preferences.getString("session") == null);
		assertTrue(nav.isFinishing() && page(nav, "message").isFinishing() && page(nav, "me").isFinishing());
		alice.close();
	}
}
