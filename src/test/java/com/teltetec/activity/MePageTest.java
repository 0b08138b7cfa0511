/*
 * Robolectric tests log the app in, open the Me tab and work through its sub-pages, checking each
 * result against what the app shows, stores or broadcasts. A Colleague client logged in on its own
 * connection sends chat messages, so the alert toggles can be checked against vibration and sound.
 * Feedback and the about-us text are compared with fields read by reflection from the server
 * object. Clear cache is checked against every store the app fills for a conversation and against
 * the conversation list.
 */
package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.stub.VisitorClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7, job 5: the Me page's account, alert settings, feedback, about us and clear cache. */
public class MePageTest extends AppHost {

	/** Waits until the service has sent its n-th message alert and the app has received it. */
	private void alerted(final int n) {
		// Counts every "filter_message" broadcast recorded since the test began, so n is
		// cumulative: the second alert waits for a count of 2, not 1.
		waitUntil(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> "filter_message".equals(i.getAction())).count() == n);
		// Runs the main looper so the app's receiver handles the broadcast before the caller
		// checks vibration or players.
		idle();
	}

	/** The account page, and the alert toggles that the service reads when a message comes in. */
	@Test
	public void accountAndAlertSettings() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab4);
		Activity me = page(nav, "me");
		click(me, R.id.me_account);
		View account = followTo(MeAccount.class).getWindow().getDecorView();
		assertEquals("演示客服 13800000032 demo@example.com 未填写", texts(account, R.id.me_username, R.id.me_mobile, R.id.me_email, R.id.me_signature));

		click(me, R.id.me_message);
		MeMessage alerts = followTo(MeMessage.class);
		// Sound starts with icon_xz; one click on each row flips its icon to icon_wxz, so both
		// alerts are off before the first message.
		assertEquals(R.drawable.icon_xz, image(alerts, R.id.me_msg_sound_check));
		click(alerts, R.id.me_msg_sound);
		click(alerts, R.id.me_msg_shake);
		assertEquals(R.drawable.icon_wxz, image(alerts, R.id.me_msg_sound_check));
		assertEquals(R.drawable.icon_wxz, image(alerts, R.id.me_msg_shake_check));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		Colleague bob = new Colleague("bob", "bob123");
		bob.say(32, "在吗");
		// Waits for the stored record first, so alerted(1) only confirms the broadcast; with both
		// toggles off, nothing vibrates and players stays empty.
		waitUntil(() -> BaseActivity.messageStore.getSessionRecords(5, 1, 34).size() == 1);
		alerted(1);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(0, players.size());

		// Shake back on: the second message vibrates but still adds no player, and the broadcast
		// count is now 2.
		click(alerts, R.id.me_msg_shake);
		assertEquals(R.drawable.icon_xz, image(alerts, R.id.me_msg_shake_check));
		bob.say(32, "开会了");
		waitUntil(() -> shadowOf(vibrator).isVibrating());
		alerted(2);
		assertEquals(0, players.size());
		// Sound on as well: the third message is awaited only by players reaching one entry.
		click(alerts, R.id.me_msg_sound);
		bob.say(32, "快来");
		waitUntil(() -> players.size() == 1);
		bob.close();
	}

	/** Feedback sent and kept by the stand-in, and the about-us text from it. */
	@Test
	public void feedbackAndAboutUs() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab4);
		Activity me = page(nav, "me");
		click(me, R.id.me_feedback);
		MeFeedback feedback = followTo(MeFeedback.class);
		type(feedback, R.id.me_feedback_content, "希望增加夜间模式");
		click(feedback, R.id.me_feedback_submit);
		// The page finishes only after the submission completes, so this is polled rather than
		// asserted at once.
		waitUntil(() -> feedback.isFinishing());
		assertEquals("提交反馈成功", ShadowToast.getTextOfLatestToast());
		// The server keeps feedback in a list on its accounts object; entry 0 holds the user name,
		// uid and content.
		Object accounts = ReflectionHelpers.getField(server, "accounts");
		List<JSONObject> kept = ReflectionHelpers.getField(accounts, "feedback");
		assertEquals("demo_user 32 希望增加夜间模式", kept.get(0).getString("username") + " " + kept.get(0).getInt("uid") + " " + kept.get(0).getString("content"));

		click(me, R.id.me_about_us);
		final View about = followTo(MeAboutUs.class).getWindow().getDecorView();
		// The expected text is the server's own field, and the page fills it asynchronously, hence
		// waitUntil.
		String text = ReflectionHelpers.getField(accounts, "about");
		waitUntil(() -> texts(about, R.id.me_aboutus_introduce).equals(text));
	}

	/** Clear cache, confirmed: the stores emptied and the conversation list reset. */
	@Test
	public void clearCacheEmptiesTheStores() throws Exception {
		VisitorClient v = arrive("http://shop.example/", "首页", "", "192.0.2.10", "上海");
		// Sent before the app logs in, so the message reaches the app only after login.
		v.say(32, "有人吗？");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		final ListView conversations = (ListView) page(nav, "message").findViewById(R.id.listview);
		// All three conditions are awaited so clear cache has a message, a visitor row and a
		// listed conversation to remove.
		waitUntil(() -> BaseActivity.messageStore.getSessionRecords(5, 2, v.id).size() == 1 && BaseActivity.visitorStore.countById(String.valueOf(v.id)) == 1
				&& count(conversations) > 0);

		click(nav, R.id.mTab4);
		click(page(nav, "me"), R.id.me_clear_cache);
		ConfirmDialog confirm = followTo(ConfirmDialog.class);
		confirm.doYes(null);
		// Handing the dialog's result to Nav is what runs the clearing; doYes alone only sets the
		// answer.
		returnResult(nav, confirm);
		assertEquals("缓存清除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(BaseActivity.messageStore.getSessionRecords(5, 2, v.id).isEmpty());
		assertTrue(BaseActivity.chatSessionStore.listSessions(5, 1, 20).isEmpty());
		assertEquals(0, BaseActivity.visitorStore.countById(String.valueOf(v.id)));
		// After clearing, this key reads back as an empty JSON object.
		assertEquals("{}", BaseActivity.keyValueStore.getJSONObject("services.5").toString());
		assertEquals(0, count(conversations));
		v.close();
	}

	private static int image(Activity a, int id) {
		// Gives the resource id the ImageView's drawable was created from, so checks compare
		// drawable ids rather than bitmaps.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
