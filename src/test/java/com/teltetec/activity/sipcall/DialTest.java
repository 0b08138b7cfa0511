/*
 * Drives the Dial pad and the SipCall screen under Robolectric, from typing a number to hanging up
 * a call. A tap on call passes four gates in turn: an active Wi-Fi network (set by wifi()), a
 * valid number, a readable SIM number (set by sim()) and free seconds credited on WebServer for
 * that SIM number. Call timing is driven by idleFor on the main looper. The call's notification
 * always uses id 101, so the tests look it up by that id.
 */
package com.teltetec.activity.sipcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.teltetec.activity.AppHost;
import com.teltetec.activity.R;
import com.teltetec.stub.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Issue 8, jobs 3 and 4: the SIP dial pad (Dial, which nothing in the app starts, so it is started
 * by intent) and the SIP call through the android.net.sip stand-in. The device has a SIM whose
 * number is the caller, the free-call seconds come from the web stand-in.
 */
public class DialTest extends AppHost {

	@Before
	public void sipServer() {
		System.setProperty("sjt.sip", "127.0.0.1");
	}

	private void wifi() {
		// Dial checks for an active, connected Wi-Fi network before calling; without one a tap on
		// call shows no toast at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	private Dial dial(String phone) {
		// Dial prefills its number field from the "phone" extra, so dial("139") starts with "139"
		// typed.
		Intent intent = new Intent(app, Dial.class).putExtra("phone", phone);
		return Robolectric.buildActivity(Dial.class, intent).setup().get();
	}

	private static void key(Dial dial, String keys) {
		GridView pad = (GridView) dial.findViewById(R.id.gridView1);
		for (char k : keys.toCharArray()) {
			// A key's index in this string is its grid position, e.g. '0' is at 10 and '#' at 11,
			// so keys must be among these twelve characters and all twelve cells must be laid out.
			int position = "123456789*0#".indexOf(k);
			pad.performItemClick(pad.getChildAt(position), position, position);
		}
	}

	private static String typed(Dial dial) {
		return text(dial, R.id.editText1);
	}

	/** A second passes on the clock of the wall as well as on the looper's. */
	private void second() throws InterruptedException {
		Thread.sleep(1000);
		idleFor(1000);
	}

	@Test
	public void dialPadTypesWithTonesAndCallsOnWifiWhenSecondsAreLeft() {
		Dial dial = dial("139");
		assertEquals("139", typed(dial));
		// the user puts the cursor after the given digits
		((EditText) dial.findViewById(R.id.editText1)).setSelection(3);
		// Eight keys give eight tones. ToneGenerator's DTMF constants for digits 0 to 9 equal the
		// digit, so the last key '2' plays tone type 2.
		key(dial, "00000012");
		assertEquals("13900000012", typed(dial));
		assertEquals(8, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(2, ShadowToneGenerator.getPlayedTones().get(7).type());
		// textView3 deletes: a click removes the last character, and a long click clears the field
		// and hides the key.
		click(dial, R.id.textView3);
		assertEquals("1390000001", typed(dial));
		dial.findViewById(R.id.textView3).performLongClick();
		assertEquals("", typed(dial));
		assertEquals(View.GONE, dial.findViewById(R.id.textView3).getVisibility());

		// off Wi-Fi a tap does nothing; on Wi-Fi both numbers are checked, then the seconds
		key(dial, "95555");
		click(dial, R.id.textView2);
		assertNull(ShadowToast.getTextOfLatestToast());
		wifi();
		// "95555" fails the number check, which runs only once Wi-Fi is up.
		click(dial, R.id.textView2);
		assertEquals("请输入正确的电话号码！", ShadowToast.getTextOfLatestToast());
		dial.findViewById(R.id.textView3).performLongClick();
		key(dial, "13900000001");
		click(dial, R.id.textView2);
		assertEquals("获取本机号码失败！", ShadowToast.getTextOfLatestToast());
		// The SIM number carries +86, while the seconds are looked up under the bare number: the
		// credit for 13812340001 below is what lets the call through.
		sim("+8613812340001");
		click(dial, R.id.textView2);
		// The seconds query goes over the network, so the toast is waited for rather than read at
		// once.
		waitUntil(() -> "你的免费通话时间已用完".equals(ShadowToast.getTextOfLatestToast()));

		WebServer.credit("13812340001", 60);
		click(dial, R.id.textView2);
		SipCall call = followTo(SipCall.class);
		assertEquals("13900000001", text(call, R.id.to_no));
	}

	/** A call left before its registration completes tries no more. */
	@Test
	public void sipCallLeftBeforeRegistrationStopsTrying() {
		ActivityController<SipCall> c = Robolectric.buildActivity(SipCall.class,
				new Intent(app, SipCall.class).putExtra("to_no", "13900000001")).setup();
		c.pause().stop().destroy();
		// Cleared by hand after destroy, so any retry still scheduled would show up as a new URI
		// within the 3 s of looper time.
		c.get().currentCallUri = null;
		idleFor(3000);
		assertNull(c.get().currentCallUri);
	}

	/** The call's notification goes with cancel-all, whichever receiver instance gets it. */
	@Test
	public void cancelAllClearsTheCallNotification() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The CALLING broadcast posts notification 101 with callContent as its ticker.
		new CallNotificationReceiver().onReceive(app, new Intent("android.SipDemo.CALLING").putExtra("callTitle", "13900000001")
				.putExtra("callContent", "呼叫中...").putExtra("callTime", ""));
		assertEquals("呼叫中...", shadowOf(notifications).getNotification(101).tickerText);
		// A separate receiver instance, so cancel-all cannot depend on fields set by the first
		// one.
		new CallNotificationReceiver().onReceive(app, new Intent("android.SipDemo.CALLING_CANCEL_ALL"));
		assertNull(shadowOf(notifications).getNotification(101));
	}

	@Test
	public void sipCallRegistersRingsConnectsTogglesAndHangsUp() throws Exception {
		sim("+8613812340002");
		wifi();
		WebServer.credit("13812340002", 60);
		click(dial("13900000001"), R.id.textView2);
		SipCall call = followTo(SipCall.class);
		NotificationManager notifications = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);

		idleFor(1300); // registered after 0.5 s; the call is retried each second until then
		assertTrue(call.sipManager.isRegistered("sip:SIP_ACCOUNT_PLACEHOLDER@127.0.0.1"));
		assertEquals("sip:13900000001@127.0.0.1", call.currentCallUri);
		assertEquals("呼叫中...", text(call, R.id.calling_state));
		idleFor(500);
		assertEquals("等待对方接听", text(call, R.id.calling_state));
		MediaPlayer ringback = players.get(players.size() - 1);
		assertTrue(ringback.isPlaying());
		// At 2.6 s the call is answered: the state line is hidden and the ringback stops.
		idleFor(800);
		assertEquals(View.GONE, call.findViewById(R.id.calling_state).getVisibility());
		assertFalse(ringback.isPlaying());
		second();
		assertEquals("00:00:01", text(call, R.id.calling_time));
		Notification ongoing = shadowOf(notifications).getNotification(101);
		assertEquals("正在通话中...", ongoing.tickerText);
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the call lasts.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		click(call, R.id.speakerphone);
		assertTrue(audio.isSpeakerphoneOn());
		click(call, R.id.speakerphone);
		assertFalse(audio.isSpeakerphoneOn());
		click(call, R.id.jinyin);
		assertTrue(call.audioCall.isMuted());

		// Hanging up shows the end state within 100 ms, drops audioCall and notification 101, and
		// the screen finishes 2 s later.
		click(call, R.id.guaduan);
		idleFor(100);
		assertEquals("通话结束", text(call, R.id.calling_state));
		assertNull(call.audioCall);
		assertNull(shadowOf(notifications).getNotification(101));
		idleFor(2000);
		assertTrue(call.isFinishing());
	}
}
