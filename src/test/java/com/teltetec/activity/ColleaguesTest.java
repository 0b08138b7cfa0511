package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetec.activity.dialog.ConfirmDialog;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.api.ApiImpl;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.network.MessageDecoder;
import com.teltetec.sdk.network.MessageEncoder;
import com.teltetec.sdk.network.serialize.ObjectRegist;
import com.teltetec.widget.PullListView;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7, jobs 1 and 2: the colleagues page (NavService) and a colleague's profile (ServiceDetail). */
public class ColleaguesTest extends AppHost {

	@Before
	public void pagesHaveNav() {
		parentPages(app);
	}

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
		waitUntil(() -> rows(ns).equals("售前组(0/1)[李丽 售前咨询;] 售后组(0/2)[王波 [离线];赵琳 只做回访;]"));

		Agent bob = new Agent(Integer.getInteger("sjt.port"));
		bob.login("bob", "bob123");
		waitUntil(() -> rows(ns).endsWith("售后组(1/2)[王波 [在线];赵琳 只做回访;]"));
		bob.state("3");
		waitUntil(() -> rows(ns).endsWith("售后组(1/2)[王波 [离开];赵琳 只做回访;]"));
		bob.state("1");
		waitUntil(() -> rows(ns).endsWith("售后组(0/2)[王波 [离线];赵琳 只做回访;]"));

		Agent elsewhere = new Agent(Integer.getInteger("sjt.port"));
		elsewhere.login("demo_user", "YOUR_PASSWORD");
		ConfirmDialog notice = followTo(ConfirmDialog.class);
		assertEquals("您的账户在其他地方登录，应用被迫下线", text(notice.getWindow().getDecorView(), R.id.textView2));
		assertFalse(ns.isLoggedIn());
		((ViewGroup) notice.findViewById(R.id.confirm_layout)).getChildAt(0).performClick();
		followTo(Login.class);
		bob.close();
		elsewhere.close();
	}

	/** Job 2: a colleague's profile from the list, and a chat with that colleague from it. */
	@Test
	public void colleagueProfileOpensAChat() throws Exception {
		Agent alice = new Agent(Integer.getInteger("sjt.port"));
		alice.login("alice", "alice123");
		Nav nav = loginToNav("demo_user", "YOUR_PASSWORD");
		click(nav, R.id.mTab3);
		final NavService ns = (NavService) page(nav, "service");
		pull((PullListView) ns.findViewById(R.id.service_group_listView));
		waitUntil(() -> rows(ns).startsWith("售前组(1/1)[李丽"));
		member(ns, 0, 0).performClick();
		final ServiceDetail detail = followTo(ServiceDetail.class);
		waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.service_email).equals("alice@example.com"));
		assertEquals("李丽", text(detail.getWindow().getDecorView(), R.id.service_realname));
		assertEquals("13800000033", text(detail.getWindow().getDecorView(), R.id.service_mobile));
		assertEquals("售前咨询", text(detail.getWindow().getDecorView(), R.id.service_signature));
		assertEquals(View.GONE, detail.findViewById(R.id.service_phone).getVisibility());

		click(detail, R.id.chat_layout);
		Chat chat = followTo(Chat.class);
		assertEquals("李丽", text(chat.getWindow().getDecorView(), R.id.header_title));
		type(chat, R.id.editText1, "下午开会");
		click(chat, R.id.button1);
		Message got = alice.next(11);
		assertEquals(32, ((Msg) got.getPayload()).getFromMember());
		assertEquals("下午开会", ((Msg) got.getPayload()).getBody());
		alice.close();
	}

	/** Each group row as the list shows it: name (online/total) [member state remark; ...]. */
	static String rows(NavService ns) {
		ListView lv = (ListView) ns.findViewById(R.id.service_group_listView);
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			s.append(text(row, R.id.nav_service_groupname)).append(text(row, R.id.nav_service_count)).append("[");
			ListView members = (ListView) row.findViewById(R.id.service_group_item);
			for (int j = 0; j < members.getAdapter().getCount(); j++) {
				View m = members.getAdapter().getView(j, null, members);
				s.append(text(m, R.id.friend_name)).append(" ").append(text(m, R.id.friend_state)).append(";");
			}
			s.append("] ");
		}
		return s.toString().trim();
	}

	/** Member j of group i as the list binds it (a tap on it is the app's own listener). */
	static View member(NavService ns, int i, int j) {
		ListView lv = (ListView) ns.findViewById(R.id.service_group_listView);
		View row = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
		ListView members = (ListView) row.findViewById(R.id.service_group_item);
		return members.getAdapter().getView(j, null, members);
	}

	static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	/** A finger pulling the list down from its top and letting go; then the app's 1 s delay. */
	static void pull(PullListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 400; y += 10) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * A page started by Nav's LocalActivityManager has Nav as its parent (Activity.mParent, set in
	 * attach); Robolectric's getParent() answers from a field of its shadow, which this sets.
	 */
	static void parentPages(Application app) {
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

	/** A colleague's client on its own connection (the SDK's statics belong to the app). */
	static class Agent extends ApiImpl {
		private final EventLoopGroup group = new NioEventLoopGroup(1);
		private final Channel channel;
		private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
		final BlockingQueue<Message> pushes = new LinkedBlockingQueue<Message>();
		private String session = "0";
		private int company, uid;

		Agent(int port) throws InterruptedException {
			ObjectRegist.RegistAll();
			channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					ch.pipeline().addLast(new MessageDecoder(false), new MessageEncoder(false), new SimpleChannelInboundHandler<Message>() {
						@Override
						protected void channelRead0(ChannelHandlerContext ctx, Message m) {
							replies.add(m);
							pushes.add(m);
						}
					});
				}
			}).connect("127.0.0.1", port).sync().channel();
		}

		Message login(String username, String password) throws Exception {
			Message r = request(getLogin(username, password, (byte) 2));
			session = r.getSession();
			company = ((Msg) r.getPayload()).getGroup();
			uid = ((Msg) r.getPayload()).getFromMember();
			return r;
		}

		/** A chat message (11) to agent uid; a delivered one gets no reply. */
		void say(int to, String text) throws InterruptedException {
			channel.writeAndFlush(getRoute(session, company, (byte) 1, uid, (byte) 1, to, text)).sync();
		}

		/** 8 with "1" logs out, "2"/"3" online/away. */
		Message state(String body) throws Exception {
			Msg p = new Msg(company, (byte) 1, uid);
			p.setBody(body);
			return request(Message.newMessage(8, p));
		}

		private Message request(Message m) throws Exception {
			m.setSession(session);
			channel.writeAndFlush(m).sync();
			while (true) {
				Message r = replies.poll(5, TimeUnit.SECONDS);
				if (r == null) {
					throw new IllegalStateException("no reply to subject " + m.getSubject());
				}
				if (r.getId() == m.getId()) {
					return r;
				}
			}
		}

		/** The next message on subject (a reply or a push), or fails after 5 s. */
		Message next(int subject) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			Message m;
			while ((m = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (m.getSubject() == subject) {
					return m;
				}
			}
			throw new AssertionError("nothing on subject " + subject);
		}

		void close() {
			channel.close().syncUninterruptibly();
			group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
		}
	}
}
