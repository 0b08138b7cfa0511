package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.storage.PrefsStore;
import com.teltetec.sdk.common.Message;
import com.teltetec.widget.PullListView;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8, jobs 1 and 2: NavMessage's call-record tab, CallRecordDetail and FreeCall, against the
 * messaging stand-in, which keeps the call-backs placed for demo_user's number (13800000032).
 */
public class CallRecordsTest extends AppHost {
	static final String LOCAL = "13800000032";

	/**
	 * Call-backs placed earlier for demo_user's number, as another client of the stand-in; before
	 * the app starts, since the SDK's connections are shared within a process.
	 */
	private void placeCalls(String... remotes) throws Exception {
		Sjt sjt = new Sjt("1");
		for (String remote : remotes) {
			BlockingQueue<Message> q = new LinkedBlockingQueue<Message>();
			sjt.sendMessage(sjt.getFreecall("demo_user", "YOUR_PASSWORD", 5, remote, LOCAL), q::add);
			Message r = q.poll(5, TimeUnit.SECONDS);
			assertNotNull(r);
			assertEquals(0, r.getResult());
			Thread.sleep(50); // the SDK drops subject 14's listener after the reply has been handed on
		}
		sjt.close();
	}

	private static String first(PullListView list) {
		return ((JSONObject) rows(list).getItem(0)).optString("to");
	}

	/** The user scrolls to the bottom and lets go; the list loads the next page after a second. */
	private void scrollToBottom(PullListView list) {
		scrollToEnd(list);
		idleFor(2000);
	}

	@Test
	public void callRecordsPagedOpenTheirDetailAndFreeCallThenShowFromCache() throws Exception {
		String[] remotes = new String[12];
		for (int i = 0; i < remotes.length; i++) {
			remotes[i] = i < 11 ? "13900000001" : "13900000021";
		}
		placeCalls(remotes);
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		NavMessage nm = (NavMessage) page(nav, "message");
		final PullListView list = (PullListView) nm.findViewById(R.id.call_record_listView);
		click(nm, R.id.call_record_show);
		waitUntil(() -> count(list) == 10);
		assertEquals("13900000021", first(list));
		scrollToBottom(list);
		waitUntil(() -> count(list) == 12);
		// back to the conversations and to the records again: the first page, once
		click(nm, R.id.msg_show);
		click(nm, R.id.call_record_show);
		waitUntil(() -> count(list) == 10);

		// a record opens its calls with that number, paged the same way
		row(list, 1).performClick();
		CallRecordDetail detail = followTo(CallRecordDetail.class);
		final PullListView calls = (PullListView) detail.findViewById(R.id.call_record_detail_listView);
		assertEquals("13900000001", text(detail, R.id.call_record_detail_name));
		waitUntil(() -> count(calls) == 10);
		// a page the server fails ends the load, and is asked for again at the next bottom
		detail.session.put("group", 99);
		scrollToBottom(calls);
		waitUntil(() -> "获取通话记录失败！".equals(ShadowToast.getTextOfLatestToast()));
		detail.session.put("group", 5);
		scrollToBottom(calls);
		waitUntil(() -> count(calls) == 11);

		// whose button opens a free call to that number
		click(detail, R.id.freecall_button_layout);
		FreeCall free = followTo(FreeCall.class);
		assertEquals("13900000001", text(free, R.id.freecall_number));

		// the next start shows the list cached from the first page before the server's answer
		free.finish();
		detail.finish();
		nav.finish();
		launch();
		nm = (NavMessage) page(followTo(Nav.class), "message");
		final PullListView cached = (PullListView) nm.findViewById(R.id.call_record_listView);
		click(nm, R.id.call_record_show);
		assertEquals(10, count(cached));
		assertEquals("13900000021", first(cached));
	}

	/** A refused pull or load more ends, and the next load more asks for the page it did not get. */
	@Test
	public void refusedCallRecordLoadsEndAndTheNextAsksTheSamePage() throws Exception {
		String[] remotes = new String[12];
		Arrays.fill(remotes, "13900000001");
		placeCalls(remotes);
		NavMessage nm = (NavMessage) page(loginToNav("demo_user", "YOUR_PASSWORD"), "message");
		final PullListView list = (PullListView) nm.findViewById(R.id.call_record_listView);
		click(nm, R.id.call_record_show);
		waitUntil(() -> count(list) == 10);
		// the stored session names a company that the server does not know: it refuses the loads
		String session = BaseActivity.preferences.getString("session");
		BaseActivity.preferences.putString("session", new JSONObject(session).put("group", 0).toString());
		final int toasts = ShadowToast.shownToastCount();
		pull(list);
		waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals("获取通话记录失败！ 继续滑动", ShadowToast.getTextOfLatestToast() + " " + text(list, R.id.pull_header_text));
		scrollToBottom(list);
		waitUntil(() -> ShadowToast.shownToastCount() == toasts + 2);
		BaseActivity.preferences.putString("session", session);
		scrollToBottom(list);
		waitUntil(() -> count(list) == 12);
	}

	@Test
	public void freeCallFromRecordRequestsTheCallAndLeavesItInTheRecords() throws Exception {
		placeCalls("13900000001");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		NavMessage nm = (NavMessage) page(nav, "message");
		final PullListView list = (PullListView) nm.findViewById(R.id.call_record_listView);
		click(nm, R.id.call_record_show);
		waitUntil(() -> count(list) == 1);
		row(list, 0).performClick();
		CallRecordDetail detail = followTo(CallRecordDetail.class);
		click(detail, R.id.freecall_button_layout);
		FreeCall free = followTo(FreeCall.class);

		click(free, R.id.freecall_button_layout);
		final TextView state = (TextView) free.findViewById(R.id.freecall_text);
		assertEquals("正在呼叫中...", state.getText().toString());
		// shown: the text is set, and laid out on the main thread
		waitUntil(() -> "呼叫成功！".equals(state.getText().toString()) && !state.isLayoutRequested());

		// the call is in the records when the detail is opened again
		free.finish();
		detail.finish();
		row(list, 0).performClick();
		final CallRecordDetail again = followTo(CallRecordDetail.class);
		final PullListView calls = (PullListView) again.findViewById(R.id.call_record_detail_listView);
		waitUntil(() -> count(calls) == 2);
	}

	private FreeCall freeCall(String phone) {
		Intent intent = new Intent(app, FreeCall.class).putExtra("phone", phone);
		return Robolectric.buildActivity(FreeCall.class, intent).setup().get();
	}

	private void callAndWait(FreeCall free) {
		click(free, R.id.freecall_button_layout);
		final TextView state = (TextView) free.findViewById(R.id.freecall_text);
		waitUntil(() -> "呼叫成功！".equals(state.getText().toString()));
		free.finish();
	}

	@Test
	public void freeCallTakesSimElseSavedElseTypedNumberAndChecksBoth() {
		loginToNav("demo_user", "YOUR_PASSWORD");
		PrefsStore prefs = new PrefsStore(app);

		// a SIM number with no 1 in it and nothing saved: the number is typed in, and checked
		sim("+442079460000");
		FreeCall free = freeCall("13900000001");
		assertEquals(View.VISIBLE, free.findViewById(R.id.freecall_service_text).getVisibility());
		type(free, R.id.freecall_service_text, "12345");
		click(free, R.id.freecall_button_layout);
		assertEquals("您的联系方式错误！", text(free, R.id.freecall_error));
		// corrected on the same screen
		type(free, R.id.freecall_service_text, "13700000000");
		callAndWait(free);
		assertEquals("13700000000", prefs.getString("sphone"));

		// the SIM's number, +86 dropped, comes first, and is saved
		sim("+8613812345678");
		callAndWait(freeCall("13900000001"));
		assertEquals("13812345678", prefs.getString("sphone"));

		// with the SIM's number unusable and nothing typed, the saved number places the call
		sim("+442079460000");
		callAndWait(freeCall("13900000001"));

		// with no number to be had from the phone, the input is offered, and the saved number calls
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		free = freeCall("13900000001");
		assertEquals(View.VISIBLE, free.findViewById(R.id.freecall_service_text).getVisibility());
		callAndWait(free);

		// the other number must look like a phone number
		free = freeCall("95555");
		click(free, R.id.freecall_button_layout);
		assertEquals("网民的联系方式错误！", text(free, R.id.freecall_error));
	}
}
