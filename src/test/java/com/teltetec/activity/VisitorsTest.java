package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.teltetec.activity.common.BaseActivity;
import com.teltetec.activity.dialog.ExpandDialog;
import com.teltetec.adapter.VisitorAdapter;
import com.teltetec.sdk.api.Sjt;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.PullListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7, jobs 3 and 4: the online visitors (NavVisitor) and a visitor's detail (VisitorDetail). */
public class VisitorsTest extends AppHost {

	private final List<VisitorClient> visitors = new ArrayList<VisitorClient>();

	@After
	public void visitorsLeave() {
		for (VisitorClient v : visitors) {
			v.close();
		}
	}

	private VisitorClient arrive(String page, String title) throws Exception {
		VisitorClient v = arrive(page, title, "http://search.example/?q=" + title, "192.0.2." + (10 + visitors.size()), "上海");
		visitors.add(v);
		return v;
	}

	private NavVisitor openVisitors() {
		return Robolectric.buildActivity(NavVisitor.class, new Intent(app, NavVisitor.class)).setup().get();
	}

	/**
	 * Job 3: the first page, more by `created` at the bottom, a visitor leaving and arriving, a
	 * pull that reloads, an invite, and a chat with a visitor who talks to this agent.
	 */
	@Test
	public void onlineVisitorsPageLiveInviteAndChat() throws Exception {
		for (int i = 1; i <= 25; i++) {
			arrive("http://shop.example/item/" + i, "商品" + i);
		}
		loginToNav("demo_user", "YOUR_PASSWORD");
		NavVisitor nv = openVisitors();
		final PullListView lv = (PullListView) nv.findViewById(R.id.list_items);
		waitUntil(() -> ids(lv).equals(range(1025, 1006)));
		// an entry with nothing in it gets a blank row of its own
		List<JSONObject> blank = new ArrayList<JSONObject>();
		blank.add(new JSONObject());
		assertEquals("ID:", text(new VisitorAdapter(nv, blank).getView(0, null, lv), R.id.visitor_id));
		toBottom(lv);
		waitUntil(() -> ids(lv).equals(range(1025, 1001)));
		toBottom(lv);
		waitUntil(() -> text(lv, R.id.pull_footer_text).equals("没有更多了"));

		visitors.get(24).state("1");
		waitUntil(() -> icon(lv, 0, R.id.invite_imageView) == R.drawable.yaoqing_no);
		arrive("http://shop.example/cart", "购物车");
		waitUntil(() -> ids(lv).size() == 26 && ids(lv).get(0).equals("ID:1026"));
		for (int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++) {
			drag(lv, -300);
		}
		pull(lv);
		List<String> reloaded = range(1024, 1006);
		reloaded.add(0, "ID:1026");
		waitUntil(() -> ids(lv).equals(reloaded));

		row(lv, 1).findViewById(R.id.invite_layout).performClick();
		waitUntil(() -> "邀请成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, visitors.get(23).pushes.poll(5, TimeUnit.SECONDS).getSubject());
		assertEquals(R.drawable.jiaotan_no, icon(lv, 1, R.id.chat_imageView));
		visitors.get(23).say(0, "在吗？");
		waitUntil(() -> icon(lv, 1, R.id.chat_imageView) == R.drawable.jiaotan);
		row(lv, 1).findViewById(R.id.chat_layout).performClick();
		Chat chat = followTo(Chat.class);
		assertEquals(1024, chat.getIntent().getIntExtra("user", 0));
	}

	/** A visitor talking with a colleague can be neither invited nor joined; nor one who left. */
	@Test
	public void visitorWithAColleagueOrGoneIsRefused() throws Exception {
		Colleague alice = new Colleague("alice", "alice123");
		VisitorClient v = arrive("http://shop.example/", "首页");
		loginToNav("demo_user", "YOUR_PASSWORD");
		final PullListView lv = (PullListView) openVisitors().findViewById(R.id.list_items);
		waitUntil(() -> ids(lv).size() == 1);
		v.say(33, "李丽你好");
		waitUntil(() -> icon(lv, 0, R.id.invite_imageView) == R.drawable.yaoqing_no);
		assertEquals(R.drawable.jiaotan_no, icon(lv, 0, R.id.chat_imageView));
		row(lv, 0).findViewById(R.id.invite_layout).performClick();
		assertEquals("与李丽交谈中！", ShadowToast.getTextOfLatestToast());
		row(lv, 0).findViewById(R.id.chat_layout).performClick();
		assertEquals("与李丽交谈中！", ShadowToast.getTextOfLatestToast());

		v.state("1");
		waitUntil(() -> {
			row(lv, 0).findViewById(R.id.invite_layout).performClick();
			return "访客下线！".equals(ShadowToast.getTextOfLatestToast());
		});
		row(lv, 0).findViewById(R.id.chat_layout).performClick();
		assertEquals("访客已下线！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		alice.close();
	}

	/**
	 * Job 4: a visitor's detail from the list: its fields, the long ones in ExpandDialog, an invite
	 * and a chat from there; another visitor's push leaves the one on screen as it is.
	 */
	@Test
	public void visitorDetailInvitesAndChats() throws Exception {
		String title = "夏季新品促销活动专题页面：全场满三百减五十，会员再享九折优惠";
		String from = "http://search.example/result?q=%E5%A4%8F%E5%AD%A3%E6%96%B0%E5%93%81&page=2&from=ad";
		VisitorClient v = arrive("http://shop.example/sale", title, from, "192.0.2.10", "上海");
		visitors.add(v);
		loginToNav("demo_user", "YOUR_PASSWORD");
		final PullListView lv = (PullListView) openVisitors().findViewById(R.id.list_items);
		waitUntil(() -> ids(lv).size() == 1);
		shadowOf(lv).performItemClick(1);
		VisitorDetail detail = followTo(VisitorDetail.class);
		final View screen = detail.getWindow().getDecorView();
		assertEquals("1001 192.0.2.10 上海 " + from + " http://shop.example/sale 访客上线 " + title,
				texts(screen, R.id.visitor_id, R.id.IP, R.id.location, R.id.from, R.id.currentPage, R.id.state, R.id.title));

		click(detail, R.id.title_layout);
		assertEquals(title, text(followTo(ExpandDialog.class), R.id.expand_text));
		click(detail, R.id.from_layout);
		assertEquals(from, text(followTo(ExpandDialog.class), R.id.expand_text));

		click(detail, R.id.invite_layout);
		waitUntil(() -> "邀请成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("演示客服邀请中", text(screen, R.id.state));
		arrive("http://shop.example/", "首页");
		waitUntil(() -> ids(lv).size() == 2);
		assertEquals("演示客服邀请中", text(screen, R.id.state));
		v.say(0, "你好，有货吗？");
		waitUntil(() -> text(screen, R.id.state).equals("与演示客服交谈中"));
		click(detail, R.id.chat_layout);
		assertEquals(1001, followTo(Chat.class).getIntent().getIntExtra("user", 0));
	}

	/**
	 * An invite marks the invited visitor though a new one came in meanwhile; a visitor back online
	 * keeps one row; a pull that the server refuses ends.
	 */
	@Test
	public void inviteMarksTheInvitedOneAReturnKeepsOneRowARefusedPullEnds() throws Exception {
		arrive("http://shop.example/", "首页");
		loginToNav("demo_user", "YOUR_PASSWORD");
		final PullListView lv = (PullListView) openVisitors().findViewById(R.id.list_items);
		waitUntil(() -> ids(lv).size() == 1);
		arrive("http://shop.example/cart", "购物车");
		Thread.sleep(300); // its push is in, not yet shown, when the first one is invited
		row(lv, 0).findViewById(R.id.invite_layout).performClick();
		waitUntil(() -> "邀请成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[ID:1002, ID:1001] 2 101", ids(lv) + " " + state(lv, 0) + " " + state(lv, 1));

		// 1001 leaves, then comes back online
		String back = rows(lv).getItem(1).toString();
		visitors.get(0).state("1");
		waitUntil(() -> state(lv, 1) == 1);
		Msg online = new Msg(5, (byte) 2, 1001);
		online.setBody(back);
		Message push = new Message();
		push.setSubject(8);
		push.setPayload(online);
		Map<String, Sjt.OnRecvListening> listeners = ReflectionHelpers.getField(service.get(), "visitorListeners");
		listeners.get("NavVisitor").onRecv(push);
		idle();
		assertEquals("[ID:1001, ID:1002] 2", ids(lv) + " " + state(lv, 0));

		// the server has dropped the session: the pull's reply is refused, and the pull ends
		Colleague alice = new Colleague("alice", "alice123");
		alice.send(alice.getLogout(new JSONObject(BaseActivity.preferences.getString("session")).getString("id"), 5, (byte) 1, 32));
		pull(lv);
		waitUntil(() -> "未登录或会话已失效，请重新登录！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("继续滑动", text(lv, R.id.pull_header_text));
		alice.close();
	}

	/** The state (B10) of row i. */
	private static int state(ListView lv, int i) {
		return ((JSONObject) rows(lv).getItem(i)).optInt("B10");
	}

	/** The ids from..to as the list shows them. */
	private static List<String> range(int from, int to) {
		List<String> ids = new ArrayList<String>();
		for (int i = from; i >= to; i--) {
			ids.add("ID:" + i);
		}
		return ids;
	}

	/** The drawable that row i shows in view id. */
	private static int icon(ListView lv, int i, int id) {
		return shadowOf(row(lv, i).findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Drags the list to its last row and waits out the app's 1 s before it loads more. */
	private static void toBottom(ListView lv) {
		for (int i = 0; i < 20 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			drag(lv, 300);
		}
		idleFor(1000);
	}

	/** A finger dragging the list up by dy pixels (down when negative), too slowly to fling. */
	private static void drag(ListView lv, int dy) {
		long t0 = SystemClock.uptimeMillis();
		long t = t0;
		int y = dy > 0 ? 400 : 50;
		lv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int d = 0; d < Math.abs(dy); d += 10) {
			t += 200;
			y -= Integer.signum(dy) * 10;
			lv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		t += 200;
		lv.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_UP, 50, y, 0));
		idleFor(t - t0);
	}

	/** The visitor ids the list shows, top to bottom. */
	private static List<String> ids(ListView lv) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < count(lv); i++) {
			ids.add(text(row(lv, i), R.id.visitor_id));
		}
		return ids;
	}
}
