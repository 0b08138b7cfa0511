package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.storage.model.ChatMessage;
import com.teltetec.widget.PullListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 1 and 2: the colleagues page (NavService) and a colleague's profile (ServiceDetail). */
public class ColleaguesTest extends AppHost {

	/**
	 * Job 1: the colleagues tab lists the groups with online/total counts (oneself left out) after a
	 * pull; a colleague logging in, going away and out changes the list live; the same account
	 * logging in elsewhere logs this one out.
	 */
	@Test
	public void colleaguesChangeLiveAndALoginElsewhereLogsOut() throws Exception {
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab3);
		final NavService ns = (NavService) page(nav, "service");
		pull((PullListView) ns.findViewById(R.id.service_group_listView));
		waitUntil(() -> groups(ns).equals("售前组(0/1)[李丽 售前咨询;] 售后组(0/2)[王波 [离线];赵琳 只做回访;]"));

		Colleague bob = new Colleague("bob", "bob123");
		waitUntil(() -> groups(ns).endsWith("售后组(1/2)[王波 [在线];赵琳 只做回访;]"));
		bob.state("3");
		waitUntil(() -> groups(ns).endsWith("售后组(1/2)[王波 [离开];赵琳 只做回访;]"));
		bob.state("1");
		waitUntil(() -> groups(ns).endsWith("售后组(0/2)[王波 [离线];赵琳 只做回访;]"));

		Colleague elsewhere = new Colleague("demo_user", "YOUR_PASSWORD");
		ConfirmDialog notice = followTo(ConfirmDialog.class);
		assertEquals("您的账户在其他地方登录，应用被迫下线", text(notice, R.id.textView2));
		assertFalse(ns.isLoggedIn());
		((ViewGroup) notice.findViewById(R.id.confirm_layout)).getChildAt(0).performClick();
		returnResult(nav, notice);
		followTo(Login.class);
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertNull(BaseActivity.preferences.getString("session"));
		bob.close();
		elsewhere.close();
	}

	/** Job 2: a colleague's profile from the list, and a chat with that colleague from it. */
	@Test
	public void colleagueProfileOpensAChat() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab3);
		final NavService ns = (NavService) page(nav, "service");
		pull((PullListView) ns.findViewById(R.id.service_group_listView));
		waitUntil(() -> groups(ns).startsWith("售前组(1/1)[李丽"));
		member(ns, 0, 0).performClick();
		final ServiceDetail detail = followTo(ServiceDetail.class);
		waitUntil(() -> text(detail, R.id.service_email).equals("alice@example.com"));
		assertEquals("李丽", text(detail, R.id.service_realname));
		assertEquals("13800000033", text(detail, R.id.service_mobile));
		assertEquals("售前咨询", text(detail, R.id.service_signature));
		assertEquals(View.GONE, detail.findViewById(R.id.service_phone).getVisibility());

		click(detail, R.id.chat_layout);
		Chat chat = followTo(Chat.class);
		assertEquals("李丽", text(chat, R.id.header_title));
		send(chat, "下午开会");
		Message got = alice.next(11);
		assertEquals(32, ((Msg) got.getPayload()).getFromMember());
		assertEquals("下午开会", body(got));
		// the first message starts the conversation with the one it was sent to
		ChatMessage conversation = BaseActivity.chatSessionStore.findSession(5, 1, 33);
		assertEquals("李丽 下午开会", conversation.getName() + " " + conversation.getBody());
		assertEquals(null, BaseActivity.chatSessionStore.findSession(5, 1, 32));
		alice.close();
	}

	/** A profile reply of result 0 whose payload is missing shows the failure instead of crashing. */
	@Test
	public void profileReplyWithoutProfileShowsTheFailure() {
		ServiceDetail detail = Robolectric.buildActivity(ServiceDetail.class).setup().get();
		Message reply = new Message();
		reply.setResult((byte) 0);
		detail.handler.sendMessage(detail.handler.obtainMessage(1, reply));
		idle();
		assertEquals("获取客服信息失败！", ShadowToast.getTextOfLatestToast());
	}

	/** Each group row as the list shows it: name (online/total) [member state remark; ...]. */
	private static String groups(NavService ns) {
		ListView lv = (ListView) ns.findViewById(R.id.service_group_listView);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count(lv); i++) {
			View row = row(lv, i);
			s.append(text(row, R.id.nav_service_groupname)).append(text(row, R.id.nav_service_count)).append("[");
			ListView members = (ListView) row.findViewById(R.id.service_group_item);
			for (int j = 0; j < count(members); j++) {
				View m = row(members, j);
				s.append(text(m, R.id.friend_name)).append(" ").append(text(m, R.id.friend_state)).append(";");
			}
			s.append("] ");
		}
		return s.toString().trim();
	}

	/** Member j of group i as the list binds it (a tap on it is the app's own listener). */
	private static View member(NavService ns, int i, int j) {
		ListView lv = (ListView) ns.findViewById(R.id.service_group_listView);
		return row((ListView) row(lv, i).findViewById(R.id.service_group_item), j);
	}
}
