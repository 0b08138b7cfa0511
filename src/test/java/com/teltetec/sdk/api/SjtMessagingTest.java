/*
 * Exercises the Sjt SDK against a MessageServer loaded from stubs/accounts.json on a free port.
 * start() sets sjt.host and sjt.port to that server before building Sjt. Each request goes through
 * reply(), which gives the send a listener that queues the answer, then waits up to 5 s for it.
 * Pushes with subject 11 arrive through the listener set in start() instead and land in pushes.
 * Tests log in first and pass the session from that reply into later requests.
 */
package com.teltetec.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.stub.Accounts;
import com.teltetec.stub.MessageServer;
import com.teltetec.stub.VisitorClient;

import io.netty.util.NettyRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SDK's requests against the messaging stand-in (stubs/server, accounts in stubs/accounts.json). */
public class SjtMessagingTest {

	private MessageServer server;
	private int port;
	private Sjt sjt;
	private final BlockingQueue<Message> pushes = new LinkedBlockingQueue<Message>();

	@Before
	public void start() throws Exception {
		server = new MessageServer(Accounts.load("stubs/accounts.json"));
		port = server.start(0);
		System.setProperty("sjt.host", "127.0.0.1");
		System.setProperty("sjt.port", String.valueOf(port));
		sjt = new Sjt("1");
		// Only subject 11 messages are kept here; the answers to requests reach their own
		// per-request listeners.
		sjt.setOnRecvListening(m -> {
			if (m.getSubject() == 11) {
				pushes.add(m);
			}
		});
	}

	@After
	public void stop() throws Exception {
		sjt.close();
		server.stop();
	}

	/**
	 * The caller receives q::add as the listener. A null poll after 5 s fails the test with "no
	 * reply" instead of hanging.
	 */
	private static Message reply(Consumer<Sjt.OnRecvListening> send) throws InterruptedException {
		BlockingQueue<Message> q = new LinkedBlockingQueue<Message>();
		send.accept(q::add);
		Message r = q.poll(5, TimeUnit.SECONDS);
		assertNotNull("no reply", r);
		return r;
	}

	private Message login(String username, String password) throws InterruptedException {
		return reply(l -> sjt.sendMessage(sjt.getLogin(username, password, (byte) 2), l));
	}

	@Test
	public void loginThroughSjtThread() throws Exception {
		SjtThread thread = new SjtThread("1");
		Message r = reply(l -> thread.sendMessage(thread.getLogin("alice", "alice123", (byte) 2), l));
		assertEquals(0, r.getResult());
		// The session comes back as a non-zero number in string form.
		assertNotEquals(0L, Long.parseLong(r.getSession()));
		Msg m = (Msg) r.getPayload();
		assertEquals(5, m.getGroup());
		assertEquals(1, m.getFromType());
		assertEquals(33, m.getFromMember());
		assertEquals("李丽", new JSONObject(m.getBody()).getString("realname"));

		// logging switched on once the connection exists reaches it
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush on, so each line the thread logs is in the buffer by the time it is checked;
		// finally restores System.out even if the reply fails.
		System.setOut(new PrintStream(log, true));
		try {
			// Switched on after the first login, so the connection already exists when logging
			// starts.
			thread.isLog(true);
			r = reply(l -> thread.sendMessage(thread.getLogin("alice", "wrong", (byte) 2), l));
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("mainOrl:"));
		assertEquals(Message.Result.FAILED, r.getResult());
		assertEquals("用户名或密码错误！", ((Msg) r.getPayload()).getBody());
	}

	@Test
	public void loadAfterLogin() throws Exception {
		Message in = login("alice", "alice123");
		// Group 5, from type 1 and member 33 are the values the login reply reported for this
		// account.
		Message r = reply(l -> sjt.sendMessage(sjt.getLoad(in.getSession(), 5, (byte) 1, 33), l));
		assertEquals(0, r.getResult());
		JSONObject body = new JSONObject(((Msg) r.getPayload()).getBody());
		JSONArray sales = body.getJSONObject("users").getJSONArray("售前组");
		assertEquals(32, sales.getJSONObject(0).getInt("uid"));
		assertEquals("[33,2]", body.getJSONArray("userstate").getJSONArray(1).toString());
		assertNotNull(body.getJSONObject("guestbook"));
	}

	@Test
	public void groupRequestCarriesTheSession() throws Exception {
		Message in = login("alice", "alice123");
		Message r = reply(l -> sjt.sendMessage(sjt.getGroup(in.getSession(), 33, "alice", "alice123"), l));
		assertEquals(0, r.getResult());
		assertEquals(in.getSession(), r.getSession());
	}

	@Test
	public void newChannelsShareTheEventLoops() throws Exception {
		// Netty's default event loop group runs two threads per processor, so this bounds the
		// threads one shared group can add.
		int loops = 2 * NettyRuntime.availableProcessors();
		long before = nettyThreads();
		// Two more reconnects than that bound: if each new channel made its own group, the thread
		// count would exceed it.
		for (int i = 0; i < loops + 2; i++) {
			sjt.close();
			login("alice", "alice123");
			Thread.sleep(20);
		}
		assertTrue(nettyThreads() - before <= loops);
	}

	private static long nettyThreads() {
		// Counts live threads with the prefix Netty gives NioEventLoopGroup threads by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("nioEventLoopGroup")).count();
	}

	@Test
	public void visitorMessageArrivesAsPush() throws Exception {
		login("alice", "alice123");
		VisitorClient v = new VisitorClient("127.0.0.1", port);
		// The visitor joins group 5, the one the logged-in agent belongs to, and then speaks to
		// member 33.
		v.arrive(5, "http://shop.example/item/7", "商品7", "http://search.example/", "192.0.2.10", "上海");
		assertEquals(0, v.say(33, "你好").getResult());
		Message push = pushes.poll(5, TimeUnit.SECONDS);
		assertNotNull(push);
		Msg m = (Msg) push.getPayload();
		assertEquals(2, m.getFromType());
		assertEquals(v.id, m.getFromMember());
		assertEquals(33, m.getToMember());
		assertEquals("你好", m.getBody());
		v.close();
	}

	@Test
	public void messageToAVisitorWhoLeftFailsWith6() throws Exception {
		Message in = login("alice", "alice123");
		VisitorClient v = new VisitorClient("127.0.0.1", port);
		v.arrive(5, "http://shop.example/", "首页", "", "192.0.2.11", "北京");
		// After state "1", a route to this visitor fails with MSG_OFFLINE, and the reply echoes
		// the request's id.
		v.state("1");
		Message send = sjt.getRoute(in.getSession(), 5, (byte) 1, 33, (byte) 2, v.id, "还在吗？");
		Message r = reply(l -> sjt.sendMessage(send, l));
		assertEquals(Message.Result.MSG_OFFLINE, r.getResult());
		assertEquals(send.getId(), r.getId());
		v.close();
	}

	@Test
	public void messageToALoggedOutAgentComesInItsNextLoad() throws Exception {
		Message in = login("alice", "alice123");
		// Member 34 is not logged in, so the route fails with MSG_OUTLINE and the message is held
		// for that member.
		Message r = reply(l -> sjt.sendMessage(sjt.getRoute(in.getSession(), 5, (byte) 1, 33, (byte) 1, 34, "请回电"), l));
		assertEquals(Message.Result.MSG_OUTLINE, r.getResult());

		// Once member 34 logs in, its load carries the held message in guestbook.offMsg, with the
		// text in D3 and the sender 33 in B7.
		Message bob = login("bob", "bob123");
		Message load = sjt.getLoad(bob.getSession(), 5, (byte) 1, 34);
		JSONArray off = new JSONObject(((Msg) reply(l -> sjt.sendMessage(load, l)).getPayload()).getBody())
				.getJSONObject("guestbook").getJSONArray("offMsg");
		assertEquals(1, off.length());
		assertEquals("请回电", off.getJSONObject(0).getString("D3"));
		assertEquals(33, off.getJSONObject(0).getInt("B7"));
	}
}
