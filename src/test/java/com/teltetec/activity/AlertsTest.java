package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.stub.VisitorClient;

import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

/** Job 6 of issue 6: sound and vibration for a new message, and the notification. */
public class AlertsTest extends AppHost {

	/** What the last alerts were: the sound started, the vibration (with the app's pattern). */
	private String heard() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		boolean sound = !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED;
		boolean vibration = shadowOf(vibrator).isVibrating() && Arrays.equals(new long[] { 200, 100, 200, 100 }, shadowOf(vibrator).getPattern());
		return (sound ? "sound" : "") + (vibration ? "+vibration" : "");
	}

	/** The visitor's n-th message is stored and alerted as expected. */
	private void alerts(final VisitorClient v, String text, final int n, final String expected) throws Exception {
		players.clear();
		ShadowVibrator.reset();
		v.say(32, text);
		waitUntil(() -> BaseActivity.messageStore.getSessionRecords(5, 2, v.id).size() == n && heard().equals(expected));
	}

	/**
	 * A message while the app is open rings and vibrates as the Me page's message settings say; with
	 * no screen of the app open it also puts up a notification that opens the chat.
	 */
	@Test
	public void alertsFollowTheSettings() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		VisitorClient v = arrive("http://shop.example/", "首页", "", "192.0.2.11", "北京");
		alerts(v, "你好", 1, "sound+vibration");
		// the 3 s sound, once played, gives back its player
		idleFor(3000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.me_message);
		MeMessage settings = followTo(MeMessage.class);
		click(settings, R.id.me_msg_sound);
		click(settings, R.id.me_msg_shake);
		settings.finish();
		click(nav, R.id.mTab1);
		alerts(v, "在吗", 2, "");
		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.me_message);
		click(followTo(MeMessage.class), R.id.me_msg_sound);
		click(nav, R.id.mTab1);
		alerts(v, "在吗？", 3, "sound");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());

		// the user leaves the app: the platform pauses and stops its screen
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(nav);
		alerts(v, "人呢", 4, "sound");
		waitUntil(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("访客" + v.id + " : 人呢", String.valueOf(n.tickerText));
		// the message goes to the app's own receiver only
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("filter_message".equals(sent.getAction())) {
				assertEquals(app.getPackageName(), sent.getPackage());
			}
		}
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), open.getComponent().getClassName());
		assertEquals(v.id, open.getIntExtra("user", 0));
		v.close();
	}
}
