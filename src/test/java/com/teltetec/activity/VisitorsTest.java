package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltetec.activity.dialog.ExpandDialog;
import com.teltetec.stub.VisitorClient;
import com.teltetec.widget.PullListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 3 and 4: the online visitors (NavVisitor) and a visitor's detail (VisitorDetail). */
public class VisitorsTest extends AppHost {

	private final List<VisitorClient> visitors = new ArrayList<VisitorClient>();

	@After
	public void visitorsLeave() {
		for (VisitorClient v : visitors) {
			v.close();
		}
	}

	VisitorClient arrive(String page, String title) throws Exception {
		VisitorClient v = new VisitorClient("127.0.0.1", Integer.getInteger("sjt.port"));
		v.arrive(5, page, title, "http://search.example/?q=" + title, "192.0.2." + (10 + visitors.size()), "上海");
		visitors.add(v);
		return v;
	}

	NavVisitor openVisitors() {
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
		toBottom(lv);
		waitUntil(() -> ids(lv).equals(range(1025, 1001)));
		toBottom(lv);
		waitUntil(() -> ColleaguesTest.text(lv, R.id.pull_footer_text).equals("没有更多了"));

		visitors.get(24).state("1");
		waitUntil(() -> icon(lv, 0, R.id.invite_imageView) == R.drawable.yaoqing_no);
		arrive("http://shop.example/cart", "购物车");
		waitUntil(() -> ids(lv).size() == 26 && ids(lv).get(0).equals("ID:1026"));
		for (int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++) {
			drag(lv, -300);
		}
		ColleaguesTest.pull(lv);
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
		ColleaguesTest.Agent alice = new ColleaguesTest.Agent(Integer.getInteger("sjt.port"));
		alice.login("alice", "alice123");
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
		VisitorClient v = new VisitorClient("127.0.0.1", Integer.getInteger("sjt.port"));
		visitors.add(v);
		v.arrive(5, "http://shop.example/sale", title, from, "192.0.2.10", "上海");
		loginToNav("demo_user", "YOUR_PASSWORD");
		final PullListView lv = (PullListView) openVisitors().findViewById(R.id.list_items);
		waitUntil(() -> ids(lv).size() == 1);
		shadowOf(lv).performItemClick(1);
		VisitorDetail detail = followTo(VisitorDetail.class);
		final View screen = detail.getWindow().getDecorView();
		assertEquals("1001 192.0.2.10 上海 " + from + " http://shop.example/sale 访客上线 " + title, fields(screen));

		click(detail, R.id.title_layout);
		assertEquals(title, ColleaguesTest.text(followTo(ExpandDialog.class).getWindow().getDecorView(), R.id.expand_text));
		click(detail, R.id.from_layout);
		assertEquals(from, ColleaguesTest.text(followTo(ExpandDialog.class).getWindow().getDecorView(), R.id.expand_text));

		click(detail, R.id.invite_layout);
		waitUntil(() -> "邀请成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("演示客服邀请中", ColleaguesTest.text(screen, R.id.state));
		arrive("http://shop.example/", "首页");
		waitUntil(() -> ids(lv).size() == 2);
		assertEquals("演示客服邀请中", ColleaguesTest.text(screen, R.id.state));
		v.say(0, "你好，有货吗？");
		waitUntil(() -> ColleaguesTest.text(screen, R.id.state).equals("与演示客服交谈中"));
		click(detail, R.id.chat_layout);
		assertEquals(1001, followTo(Chat.class).getIntent().getIntExtra("user", 0));
	}

	/** The detail's rows: id, IP, location, source, page, state, title. */
	static String fields(View screen) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.visitor_id, R.id.IP, R.id.location, R.id.from, R.id.currentPage, R.id.state, R.id.title }) {
			s.append(ColleaguesTest.text(screen, id)).append(" ");
		}
		return s.toString().trim();
	}

	/** The ids from..to as the list shows them. */
	static List<String> range(int from, int to) {
		List<String> ids = new ArrayList<String>();
		for (int i = from; i >= to; i--) {
			ids.add("ID:" + i);
		}
		return ids;
	}

	/** Row i as the list binds it (a tap on its buttons is the app's own listener). */
	static View row(ListView lv, int i) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
	}

	/** The drawable that row i shows in view id. */
	static int icon(ListView lv, int i, int id) {
		return shadowOf(row(lv, i).findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Drags the list to its last row and waits out the app's 1 s before it loads more. */
	static void toBottom(ListView lv) {
		for (int i = 0; i < 20 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			drag(lv, 300);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/** A finger dragging the list up by dy pixels (down when negative), too slowly to fling. */
	static void drag(ListView lv, int dy) {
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - t0));
	}

	/** The visitor ids the list shows, top to bottom. */
	static List<String> ids(ListView lv) {
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			ids.add(ColleaguesTest.text(row, R.id.visitor_id));
		}
		return ids;
	}
}
