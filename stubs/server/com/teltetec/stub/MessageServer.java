/*
 * Stand-in for the agents' messaging server: the TCP server that the app's SDK (sdk/api Sjt and
 * SjtThread, through sdk/network ClientFactory) talks to. It speaks the app's own frames (the
 * project's MessageEncoder and payload codecs, isProxyed false), listens on 127.0.0.1 at the port
 * of the system property sjt.port (default 58089) and reads its accounts from the file named by
 * sjt.accounts (default stubs/accounts.json). What it does on each subject follows
 * what the app's code sends and reads: logins and sessions, presence pushes, the
 * agents and visitors of each company, chat routing with its failure results, offline messages
 * and guestbook entries (handed over once, in the next 13 load), invites, transfers, quick
 * messages, client notes, free calls and their call records, profiles, the about-us text and
 * feedback. A session with no request for sjt.sessionTimeout seconds (default 90) ends.
 *
 * Visitors (web visitors in real life; see VisitorClient) use the same frames with Msg payloads,
 * fromType 2, on subjects the app never sends:
 *   1  REGIST    session 0, Msg{group=company id, body={"B1":ip,"B3":location,"B4":referrer,
 *                "B5":page,"B11":title}}: the visitor arrives. Reply 1, result 0, header session =
 *                the visitor's session, Msg{group, 2, visitor id, body=visitor JSON}; agents get
 *                push 8 with the visitor JSON. Sent again with that session: a new page.
 *   3  CHAT      Msg{toMember=agent uid or 0, body=text}: goes to the agent inviting or serving the
 *                visitor, else to toMember, else to an online agent (iskf first), as push 11.
 *                Reply 3: result 0 (Msg.toMember = that agent), 7 the agent is offline and the text
 *                is kept as an offline message, 6 no agent online.
 *   12 GUESTBOOK Msg{body={"D1":name,"D2":phone,"D3":text}}: a guestbook entry for every agent of
 *                the company. Reply 12, result 0.
 *   8  STATE     Msg{body="102"} refuses an invite, "104" ends the chat, "1" leaves (closing the
 *                connection leaves too). Reply 8, result 0.
 *   Pushed to visitors: 11 Msg{group, 1, agent uid, 2, visitor id, text} and 21 (an invite)
 *   Msg{group, 1, inviter, 2, visitor id}.
 */
package com.teltetec.stub;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Login;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.network.GZipUtil;
import com.teltetec.sdk.network.MessageEncoder;
import com.teltetec.sdk.network.serialize.ObjectIO;
import com.teltetec.sdk.network.serialize.ObjectRegist;
import com.teltetec.stub.Accounts.Agent;
import com.teltetec.stub.Accounts.Company;
import com.teltetec.stub.Accounts.Transfer;
import com.teltetec.stub.Accounts.Visitor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageServer {

	/** room for the JSON lists of one body: the app's strings hold at most 32767 UTF-8 bytes */
	private static final int BODY_MAX = 32000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final AttributeKey<Visitor> VISITOR = AttributeKey.valueOf("visitor");

	private final Accounts accounts;
	private final long timeoutMs = Long.getLong("sjt.sessionTimeout", 90) * 1000;
	private final Random random = new Random();
	/** session id -> Agent or Visitor */
	private final Map<Long, Object> sessions = new HashMap<Long, Object>();
	private int nextVisitorId = 1001;
	private long lastCreated;
	private EventLoopGroup boss, worker;
	private Channel server;

	public MessageServer(Accounts accounts) {
		this.accounts = accounts;
	}

	public static void main(String[] args) throws Exception {
		MessageServer s = new MessageServer(Accounts.load(System.getProperty("sjt.accounts", "stubs/accounts.json")));
		int port = s.start(Integer.getInteger("sjt.port", 58089));
		System.out.println("messaging server stand-in listening on 127.0.0.1:" + port);
		s.server.closeFuture().sync();
	}

	/** Listens on 127.0.0.1 at port (0: any free port) and returns the port. */
	public int start(int port) throws InterruptedException {
		ObjectRegist.RegistAll();
		boss = new NioEventLoopGroup(1);
		// one thread: every request, push and expiry runs on it, so the state needs no locks
		worker = new NioEventLoopGroup(1);
		ServerBootstrap b = new ServerBootstrap().group(boss, worker).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new FrameDecoder(), new MessageEncoder(false), new Handler());
					}
				});
		server = b.bind("127.0.0.1", port).sync().channel();
		worker.scheduleAtFixedRate(new Runnable() {
			public void run() {
				expire();
			}
		}, 10, 10, TimeUnit.SECONDS);
		return ((InetSocketAddress) server.localAddress()).getPort();
	}

	/** Closes the listener and every connection. */
	public void stop() {
		server.close().syncUninterruptibly();
		boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
		worker.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}

	/**
	 * One frame: flag, len, then len bytes read from a slice of exactly that length.
	 */
	static class FrameDecoder extends ByteToMessageDecoder {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
			if (in.readableBytes() < 8) {
				return;
			}
			int flag = in.getInt(in.readerIndex());
			int len = in.getInt(in.readerIndex() + 4);
			if ((flag & 0xFFFF) != 0x6743) {
				ctx.close();
				return;
			}
			if (in.readableBytes() < 8 + len) {
				return;
			}
			in.skipBytes(8);
			ByteBuf frame = in.readSlice(len);
			if ((flag & Message.GZIP) != 0) {
				frame = GZipUtil.uncompress(frame);
			}
			ObjectIO io = new ObjectIO(frame);
			Message m = new Message();
			m.setVersion(io.readByte());
			m.setId((int) io.readLong());
			m.setSubject(io.readInt());
			m.setResult(io.readByte());
			m.setSession(String.valueOf(io.readLong()));
			m.setPayload(frame.isReadable() ? io.readObject() : null);
			out.add(m);
		}
	}

	class Handler extends SimpleChannelInboundHandler<Message> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Message m) {
			log("<- " + m.getSubject() + " result=" + m.getResult() + " session=" + m.getSession() + " " + m.getPayload());
			try {
				dispatch(ctx.channel(), m);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ctx.channel(), m, Message.Result.SERVER_ERROR, text(m, "服务器错误：" + e));
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			Visitor v = ctx.channel().attr(VISITOR).get();
			if (v != null) {
				leave(v);
			}
			super.channelInactive(ctx);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			log("connection error: " + cause);
			ctx.close();
		}
	}

	private void dispatch(Channel ch, Message m) throws Exception {
		switch (m.getSubject()) {
		case 1: regist(ch, m); break;
		case 2: login(ch, m, false); break;
		case 3: visitorChat(ch, m); break;
		case 5: refresh(ch, m); break;
		case 8: state(ch, m); break;
		case 11: route(ch, m); break;
		case 12: guestbook(ch, m); break;
		case 13: load(ch, m); break;
		case 14: call(ch, m); break;
		case 15: loadVisitor(ch, m); break;
		case 16: serviceByUid(ch, m); break;
		case 18: transfer(ch, m); break;
		case 21: invite(ch, m); break;
		case 23: loadGroup(ch, m); break;
		case 27: login(ch, m, true); break;
		case 28: updateUserInfo(ch, m); break;
		case 29: loadVisitors(ch, m); break;
		case 31: loadVisitorPage(ch, m); break;
		case 33: callRecords(ch, m); break;
		case 35: reply(ch, m, Message.Result.SUCCESS, msg(0, 0, 0, 0, 0, new JSONObject().put("content", accounts.about).toString())); break;
		case 36: feedback(ch, m); break;
		case 40: quickAdd(ch, m); break;
		case 43: quickLoad(ch, m); break;
		case 44: clientSave(ch, m); break;
		case 46: clientLoad(ch, m); break;
		default: reply(ch, m, Message.Result.BAD_REQUEST, text(m, "不支持的请求：" + m.getSubject()));
		}
	}

	// ---- agents: sessions and presence ----

	/** The agent of the request's session, bound to this connection; else answers 3 and gives null. */
	private Agent agent(Channel ch, Message m) {
		Object o = sessions.get(sessionOf(m));
		if (o instanceof Agent) {
			Agent a = (Agent) o;
			bind(a, ch);
			return a;
		}
		reply(ch, m, Message.Result.UNAUTHORIZED, text(m, "未登录或会话已失效，请重新登录！"));
		return null;
	}

	private void bind(Agent a, Channel ch) {
		a.lastSeen = System.currentTimeMillis();
		a.channels.remove(ch);
		a.channels.add(ch);
	}

	private void login(Channel ch, Message m, boolean revive) throws Exception {
		Login l = m.getPayload() instanceof Login ? (Login) m.getPayload() : null;
		if (l == null) {
			reply(ch, m, Message.Result.BAD_PAYLOAD, text(m, "登录失败！"));
			return;
		}
		Agent a = accounts.check(l.getUsername(), l.getPassword(), 0);
		if (a == null) {
			reply(ch, m, Message.Result.FAILED, text(m, "用户名或密码错误！"));
			return;
		}
		long session = revive ? sessionOf(m) : newSession();
		if (session == 0 || (sessions.get(session) != null && sessions.get(session) != a)) {
			reply(ch, m, Message.Result.UNAUTHORIZED, text(m, "会话无效，请重新登录！"));
			return;
		}
		if (a.online() && a.session != session) {
			// the same account on another connection: that one is told it was logged out
			Channel old = a.live();
			if (old != null && !a.channels.contains(ch)) {
				push(old, 8, Message.Result.SUCCESS, a.session, msg(a.company.id, 1, a.uid, 0, 0, "4"));
			}
			sessions.remove(a.session);
		}
		boolean changed = a.state != 2;
		if (a.session != session) {
			a.channels.clear();
		}
		a.session = session;
		a.state = 2;
		sessions.put(session, a);
		bind(a, ch);
		Message r = result(m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, a.info().toString()));
		r.setSession(String.valueOf(session));
		send(ch, r);
		if (changed) {
			presence(a);
		}
	}

	private void refresh(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a != null) {
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, userStates(a.company).toString()));
		}
	}

	/** 8 from an agent: "1" logs out, "2"/"3" online/away; from a visitor see the top comment. */
	private void state(Channel ch, Message m) throws Exception {
		Object o = sessions.get(sessionOf(m));
		Msg p = payload(m);
		String body = p == null ? null : p.getBody();
		if (o instanceof Visitor) {
			visitorState(ch, m, (Visitor) o, body);
			return;
		}
		if (o == null && "1".equals(body)) {
			// the session is already gone: the logout still succeeds
			reply(ch, m, Message.Result.SUCCESS, msg(p.getGroup(), 1, p.getFromMember(), 0, 0, "1"));
			return;
		}
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		if ("1".equals(body)) {
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, "1"));
			logout(a);
		} else if ("2".equals(body) || "3".equals(body)) {
			a.state = Integer.parseInt(body);
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, body));
			presence(a);
		} else {
			reply(ch, m, Message.Result.BAD_REQUEST, text(m, "无效的状态"));
		}
	}

	private void logout(Agent a) throws Exception {
		sessions.remove(a.session);
		a.session = 0;
		a.state = 1;
		a.channels.clear();
		presence(a);
	}

	private void expire() {
		long now = System.currentTimeMillis();
		for (Company c : accounts.companies.values()) {
			for (Agent a : c.agents) {
				if (a.online() && now - a.lastSeen > timeoutMs) {
					log("session of " + a.username + " expired");
					try {
						logout(a);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** Push 8 with the agent's state to the other online agents of its company. */
	private void presence(Agent a) throws Exception {
		for (Agent b : a.company.agents) {
			if (b != a && b.online()) {
				pushAgent(b, 8, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, String.valueOf(a.state)));
			}
		}
	}

	private JSONArray userStates(Company c) {
		JSONArray states = new JSONArray();
		for (Agent a : c.agents) {
			states.put(new JSONArray().put(a.uid).put(a.state));
		}
		return states;
	}

	// ---- 13 load, profiles ----

	private void load(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		JSONObject users = new JSONObject();
		for (Agent b : a.company.agents) {
			if (!users.has(b.groupName)) {
				users.put(b.groupName, new JSONArray());
			}
			users.getJSONArray(b.groupName).put(b.entry());
		}
		JSONObject body = new JSONObject();
		body.put("users", users);
		body.put("userstate", userStates(a.company));
		int room = BODY_MAX - bytes(body.toString()) - 40;
		JSONArray offMsg = new JSONArray();
		JSONArray gbook = new JSONArray();
		room = take(a.offMsg, offMsg, room);
		take(a.gbook, gbook, room);
		body.put("guestbook", new JSONObject().put("offMsg", offMsg).put("gbook", gbook));
		reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, body.toString()));
	}

	/** Moves entries from the front of from into to while they fit in room; returns the room left. */
	private int take(List<JSONObject> from, JSONArray to, int room) {
		Iterator<JSONObject> it = from.iterator();
		while (it.hasNext()) {
			JSONObject e = it.next();
			int n = bytes(e.toString()) + 1;
			if (n > room) {
				break;
			}
			to.put(e);
			room -= n;
			it.remove();
		}
		return room;
	}

	private void serviceByUid(Channel ch, Message m) throws Exception {
		Msg p = payload(m);
		Company c = p == null ? null : accounts.companies.get(p.getGroup());
		Agent a = c == null ? null : c.agent(p.getFromMember());
		if (a == null) {
			reply(ch, m, Message.Result.FAILED, text(m, "客服不存在！"));
		} else {
			reply(ch, m, Message.Result.SUCCESS, msg(c.id, 1, a.uid, 0, 0, a.info().toString()));
		}
	}

	private void updateUserInfo(Channel ch, Message m) throws Exception {
		JSONObject b = body(m);
		Agent a = accounts.check(b.optString("username"), b.optString("password"), b.optInt("uid"));
		if (a == null) {
			reply(ch, m, Message.Result.UNAUTHORIZED, text(m, "用户名或密码错误！"));
			return;
		}
		a.data.put("realname", b.optString("realname"));
		a.data.put("mobile", b.optString("mobile"));
		a.data.put("email", b.optString("email"));
		// the builder calls it signature; every reader of the profile reads remark
		a.data.put("remark", b.optString("signature"));
		reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, a.info().toString()));
	}

	// ---- visitors ----

	private void regist(Channel ch, Message m) throws Exception {
		Msg p = payload(m);
		JSONObject b = body(m);
		Object o = sessions.get(sessionOf(m));
		if (o instanceof Visitor) {
			Visitor v = (Visitor) o;
			for (String k : new String[] { "B4", "B5", "B11" }) {
				if (b.has(k)) {
					v.info.put(k, b.optString(k));
				}
			}
			reply(ch, m, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 0, 0, v.json().toString()));
			return;
		}
		Company c = p == null ? null : accounts.companies.get(p.getGroup());
		if (c == null) {
			reply(ch, m, Message.Result.FAILED, text(m, "公司不存在"));
			return;
		}
		long created = Math.max(System.currentTimeMillis(), lastCreated + 1);
		lastCreated = created;
		JSONObject info = new JSONObject();
		for (String k : new String[] { "B1", "B3", "B4", "B5", "B11" }) {
			info.put(k, b.optString(k));
		}
		info.put("B6", LocalDateTime.now().format(TIME));
		info.put("B7", nextVisitorId);
		info.put("created", created);
		Visitor v = new Visitor(c, nextVisitorId++, newSession(), ch, info);
		c.visitors.put(v.id, v);
		sessions.put(v.session, v);
		ch.attr(VISITOR).set(v);
		Message r = result(m, Message.Result.SUCCESS, msg(c.id, 2, v.id, 0, 0, v.json().toString()));
		r.setSession(String.valueOf(v.session));
		send(ch, r);
		visitorPush(v, v.json().toString());
	}

	private Visitor visitor(Channel ch, Message m) {
		Object o = sessions.get(sessionOf(m));
		if (o instanceof Visitor) {
			return (Visitor) o;
		}
		reply(ch, m, Message.Result.UNAUTHORIZED, text(m, "访客未登记"));
		return null;
	}

	private void visitorState(Channel ch, Message m, Visitor v, String body) throws Exception {
		if ("102".equals(body) && v.state == 101 || "104".equals(body) && v.state == 105) {
			v.state = Integer.parseInt(body);
			reply(ch, m, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 1, v.agent, body));
			visitorPush(v, body);
		} else if ("1".equals(body)) {
			reply(ch, m, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 1, v.agent, body));
			leave(v);
		} else {
			reply(ch, m, Message.Result.BAD_REQUEST, text(m, "无效的状态"));
		}
	}

	private void leave(Visitor v) throws Exception {
		if (v.state == 1) {
			return;
		}
		v.state = 1;
		sessions.remove(v.session);
		visitorPush(v, "1");
	}

	/** Push 8 about a visitor to every online agent of its company. */
	private void visitorPush(Visitor v, String body) throws Exception {
		for (Agent a : v.company.agents) {
			if (a.online()) {
				pushAgent(a, 8, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 1, v.agent, body));
			}
		}
	}

	private void visitorChat(Channel ch, Message m) throws Exception {
		Visitor v = visitor(ch, m);
		if (v == null) {
			return;
		}
		Msg p = payload(m);
		Company c = v.company;
		Agent a = null;
		if ((v.state == 101 || v.state == 105) && v.agent != 0) {
			a = c.agent(v.agent);
		} else if (p != null && p.getToMember() != 0) {
			a = c.agent(p.getToMember());
		} else {
			for (Agent b : c.agents) {
				if (b.online() && (a == null || b.iskf && !a.iskf)) {
					a = b;
				}
			}
		}
		String text = p == null ? null : p.getBody();
		if (a == null) {
			reply(ch, m, Message.Result.MSG_OFFLINE, msg(c.id, 2, v.id, 1, 0, "暂无在线客服，请留言"));
			return;
		}
		if (a.online() && a.live() != null && (v.state != 105 || v.agent != a.uid)) {
			v.state = 105;
			v.agent = a.uid;
			visitorPush(v, "105");
		}
		JSONObject off = new JSONObject().put("B6", LocalDateTime.now().format(TIME)).put("D3", text).put("B7", v.id)
				.put("B5", v.info.optString("B5"));
		if (deliver(a, msg(c.id, 2, v.id, 1, a.uid, text), off)) {
			reply(ch, m, Message.Result.SUCCESS, msg(c.id, 2, v.id, 1, a.uid, text));
		} else {
			reply(ch, m, Message.Result.MSG_OUTLINE, msg(c.id, 2, v.id, 1, a.uid, "客服不在线，您的消息已留言"));
		}
	}

	private void guestbook(Channel ch, Message m) throws Exception {
		Visitor v = visitor(ch, m);
		if (v == null) {
			return;
		}
		JSONObject b = body(m);
		JSONObject e = new JSONObject();
		e.put("B6", LocalDateTime.now().format(TIME));
		e.put("D1", b.optString("D1"));
		e.put("D2", b.optString("D2"));
		e.put("D3", b.optString("D3"));
		for (String k : new String[] { "B5", "B3", "B1" }) {
			e.put(k, v.info.optString(k));
		}
		e.put("B7", v.id);
		for (Agent a : v.company.agents) {
			a.gbook.add(e);
		}
		reply(ch, m, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 0, 0, e.toString()));
	}

	private void loadVisitors(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a != null) {
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, visitors(a.company, 0, Integer.MAX_VALUE).toString()));
		}
	}

	private void loadVisitorPage(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a != null) {
			JSONObject b = body(m);
			JSONArray page = visitors(a.company, b.optLong("created"), b.optInt("limit", 20));
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, page.toString()));
		}
	}

	/** Visitors on the site, newest first, created before the cursor (a cursor <= 0: from the newest). */
	private JSONArray visitors(Company c, long before, int limit) throws Exception {
		List<Visitor> list = new ArrayList<Visitor>(c.visitors.values());
		JSONArray out = new JSONArray();
		int room = BODY_MAX;
		for (int i = list.size() - 1; i >= 0 && out.length() < limit; i--) {
			Visitor v = list.get(i);
			if (v.state == 1 || before > 0 && v.info.optLong("created") >= before) {
				continue;
			}
			String s = v.json().toString();
			room -= bytes(s) + 1;
			if (room < 0) {
				break;
			}
			out.put(v.json());
		}
		return out;
	}

	private void loadVisitor(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		Msg p = payload(m);
		Visitor v = p == null ? null : a.company.visitors.get(p.getFromMember());
		if (v == null) {
			reply(ch, m, Message.Result.FAILED, text(m, "访客不存在"));
		} else {
			reply(ch, m, Message.Result.SUCCESS, msg(v.company.id, 2, v.id, 1, a.uid, v.json().toString()));
		}
	}

	private void invite(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		Msg p = payload(m);
		Visitor v = p == null ? null : a.company.visitors.get(p.getToMember());
		if (v == null || v.state == 1) {
			reply(ch, m, Message.Result.FAILED, text(m, "访客已离开！"));
		} else if (v.state == 105) {
			reply(ch, m, Message.Result.FAILED, text(m, "访客正在与客服【" + name(a.company, v.agent) + "】交谈中！"));
		} else if (v.state == 101 && v.agent != a.uid) {
			reply(ch, m, Message.Result.FAILED, text(m, "访客已被客服【" + name(a.company, v.agent) + "】邀请！"));
		} else {
			v.state = 101;
			v.agent = a.uid;
			Msg inv = msg(a.company.id, 1, a.uid, 2, v.id, null);
			reply(ch, m, Message.Result.SUCCESS, inv);
			push(v.channel, 21, Message.Result.SUCCESS, v.session, inv);
			visitorPush(v, "101");
		}
	}

	// ---- 11 chat routing ----

	private void route(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		Msg p = payload(m);
		Company c = a.company;
		if (p == null) {
			reply(ch, m, Message.Result.BAD_PAYLOAD, text(m, "消息发送失败！"));
		} else if (p.getToType() == 2) {
			Visitor v = c.visitors.get(p.getToMember());
			if (v == null || v.state == 1) {
				reply(ch, m, Message.Result.MSG_OFFLINE, new Msg(p));
			} else if (v.state == 105 && v.agent != a.uid) {
				reply(ch, m, Message.Result.MSG_INTERRUPT, msg(c.id, 2, v.id, 1, a.uid, String.valueOf(v.agent)));
			} else if (v.state == 104 && v.agent == a.uid) {
				// the visitor ended this chat: no colleague to name
				reply(ch, m, Message.Result.MSG_INTERRUPT, msg(c.id, 2, v.id, 1, a.uid, "0"));
			} else {
				push(v.channel, 11, Message.Result.SUCCESS, v.session, msg(c.id, 1, a.uid, 2, v.id, p.getBody()));
				if (v.state != 105) {
					v.state = 105;
					v.agent = a.uid;
					visitorPush(v, "105");
				}
			}
		} else if (p.getToType() == 1 && c.agent(p.getToMember()) != null) {
			Agent b = c.agent(p.getToMember());
			JSONObject off = new JSONObject().put("B6", LocalDateTime.now().format(TIME)).put("D3", p.getBody()).put("B7", a.uid);
			if (!deliver(b, msg(c.id, 1, a.uid, 1, b.uid, p.getBody()), off)) {
				reply(ch, m, Message.Result.MSG_OUTLINE, text(m, "客服【" + b.realname() + "】不在线，消息已留言"));
			}
		} else {
			reply(ch, m, Message.Result.FAILED, text(m, "消息发送失败！"));
		}
	}

	/** Push 11 to an online agent; otherwise keep the offline entry for its next 13 load. */
	private boolean deliver(Agent to, Msg chat, JSONObject offline) {
		if (to.online() && to.live() != null) {
			pushAgent(to, 11, Message.Result.SUCCESS, chat);
			return true;
		}
		to.offMsg.add(offline);
		return false;
	}

	// ---- 18 transfers ----

	private void transfer(Channel ch, Message m) throws Exception {
		Agent a = agent(ch, m);
		if (a == null) {
			return;
		}
		Msg p = payload(m);
		Company c = a.company;
		JSONObject b = body(m);
		int vid = b.optInt("visitorId");
		if (m.getResult() == 0) {
			// a request from a: each target gets it, a hears of each target that can't (no reply)
			Visitor v = c.visitors.get(vid);
			Transfer t = new Transfer(a.uid);
			for (String s : b.optString("serviceId").split(",")) {
				if (s.trim().isEmpty()) {
					continue;
				}
				int uid = Integer.parseInt(s.trim());
				Agent to = c.agent(uid);
				if (to != null && to != a && to.iskf && to.online() && to.live() != null && v != null && v.state != 1) {
					t.targets.add(uid);
					pushAgent(to, 18, Message.Result.SUCCESS, msg(c.id, 1, a.uid, 1, uid, p.getBody()));
				} else {
					pushAgent(a, 18, Message.Result.FAILED, msg(c.id, 1, uid, 1, a.uid, p.getBody()));
				}
			}
			c.transfers.put(vid, t);
			return;
		}
		Transfer t = c.transfers.get(vid);
		boolean accept = m.getResult() == Message.Result.TRANSFER_OK;
		if (t == null || !accept && m.getResult() != Message.Result.TRANSFER_NO) {
			reply(ch, m, Message.Result.TRANSFER_COMPLETE, null);
		} else if (t.acceptedBy != 0) {
			// someone else took the visitor first: no chat opens, the agent is told who
			reply(ch, m, Message.Result.TRANSFER_COMPLETE, msg(c.id, 1, t.acceptedBy, 1, t.from, p.getBody()));
		} else if (!t.targets.contains(a.uid)) {
			reply(ch, m, Message.Result.TRANSFER_COMPLETE, null);
		} else if (accept) {
			t.acceptedBy = a.uid;
			Msg done = msg(c.id, 1, a.uid, 1, t.from, p.getBody());
			// result 12: the accepting agent's chat opens and no notice is shown
			reply(ch, m, (byte) 12, done);
			pushAgent(c.agent(t.from), 18, Message.Result.TRANSFER_OK, done);
			for (int uid : t.targets) {
				if (uid != a.uid) {
					pushAgent(c.agent(uid), 18, Message.Result.TRANSFER_COMPLETE, done);
				}
			}
			Visitor v = c.visitors.get(vid);
			if (v != null && v.state != 1) {
				v.state = 105;
				v.agent = a.uid;
				visitorPush(v, "105");
			}
		} else {
			t.targets.remove(a.uid);
			// result 11 with no payload: the refusing agent's client opens no chat and shows nothing
			reply(ch, m, Message.Result.TRANSFER_COMPLETE, null);
			pushAgent(c.agent(t.from), 18, Message.Result.TRANSFER_NO, msg(c.id, 1, a.uid, 1, t.from, p.getBody()));
		}
	}

	// ---- quick messages, client notes (credentials in the body) ----

	private Agent byBody(Channel ch, Message m, String failBody) {
		JSONObject b = body(m);
		Agent a = accounts.check(b.optString("username"), b.optString("password"), b.optInt("uid"));
		if (a == null) {
			reply(ch, m, Message.Result.UNAUTHORIZED, text(m, failBody));
		} else if (a.online()) {
			bind(a, ch);
		}
		return a;
	}

	private void loadGroup(Channel ch, Message m) throws Exception {
		Agent a = byBody(ch, m, "用户名或密码错误！");
		if (a != null) {
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, new JSONObject().put("cm", a.company.quickGroups).toString()));
		}
	}

	private void quickLoad(Channel ch, Message m) throws Exception {
		Agent a = byBody(ch, m, "用户名或密码错误！");
		if (a != null) {
			JSONArray texts = new JSONArray();
			for (int i = 0; i < a.quick.length(); i++) {
				texts.put(a.quick.getJSONObject(i).optString("content"));
			}
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, new JSONObject().put("quick", texts).toString()));
		}
	}

	private void quickAdd(Channel ch, Message m) throws Exception {
		Agent a = byBody(ch, m, "用户名或密码错误！");
		if (a == null) {
			return;
		}
		JSONObject b = body(m);
		if (b.optString("content").isEmpty()) {
			reply(ch, m, Message.Result.FAILED, text(m, "消息不能为空"));
		} else if (!a.company.hasQuickGroup(b.optInt("ctid"))) {
			reply(ch, m, Message.Result.FAILED, text(m, "请选择分组"));
		} else {
			a.quick.put(new JSONObject().put("ctid", b.optInt("ctid")).put("type", b.optInt("type")).put("content", b.optString("content")));
			reply(ch, m, Message.Result.SUCCESS, text(m, "保存成功"));
		}
	}

	private void clientLoad(Channel ch, Message m) throws Exception {
		// the app caches this body whatever the result, so even a failure answers a JSON object
		Agent a = byBody(ch, m, "{}");
		if (a != null) {
			JSONObject note = a.company.clients.get(body(m).optInt("visitorid"));
			reply(ch, m, Message.Result.SUCCESS, msg(a.company.id, 1, a.uid, 0, 0, note == null ? "{}" : note.toString()));
		}
	}

	private void clientSave(Channel ch, Message m) throws Exception {
		Agent a = byBody(ch, m, "用户名或密码错误！");
		if (a != null) {
			JSONObject b = body(m);
			JSONObject note = new JSONObject();
			for (String k : new String[] { "name", "phone", "describe" }) {
				note.put(k, b.optString(k));
			}
			note.put("visitorid", b.optInt("visitorid"));
			a.company.clients.put(b.optInt("visitorid"), note);
			reply(ch, m, Message.Result.SUCCESS, text(m, "保存成功"));
		}
	}

	// ---- free calls, call records, feedback ----

	private void call(Channel ch, Message m) throws Exception {
		JSONObject b = body(m);
		Agent a = accounts.check(b.optString("username"), b.optString("password"), 0);
		if (a == null) {
			reply(ch, m, Message.Result.UNAUTHORIZED, text(m, "用户名或密码错误！"));
		} else if (b.optString("from").isEmpty() || b.optString("to").isEmpty()) {
			reply(ch, m, Message.Result.FAILED, text(m, "号码不能为空！"));
		} else {
			// no telephony here: the call-back is placed and nobody answers, so it lasts 0 seconds
			JSONObject r = new JSONObject();
			r.put("to", b.optString("from"));
			r.put("begintime", LocalDateTime.now().format(TIME));
			r.put("ip", ((InetSocketAddress) ch.remoteAddress()).getAddress().getHostAddress());
			r.put("callstate", 7);
			r.put("minute", 0);
			r.put("second", 0);
			r.put("flag", 0);
			List<JSONObject> list = a.company.calls.get(b.optString("to"));
			if (list == null) {
				list = new ArrayList<JSONObject>();
				a.company.calls.put(b.optString("to"), list);
			}
			list.add(r);
			reply(ch, m, Message.Result.SUCCESS, text(m, "呼叫成功！"));
		}
	}

	private void callRecords(Channel ch, Message m) throws Exception {
		Msg p = payload(m);
		Company c = p == null ? null : accounts.companies.get(p.getGroup());
		if (c == null) {
			reply(ch, m, Message.Result.FAILED, text(m, "获取通话记录失败！"));
			return;
		}
		JSONObject b = body(m);
		List<JSONObject> all = c.calls.get(b.optString("callingNum"));
		List<JSONObject> match = new ArrayList<JSONObject>();
		if (all != null) {
			for (int i = all.size() - 1; i >= 0; i--) {
				if (!b.has("calledNum") || b.optString("calledNum").equals(all.get(i).optString("to"))) {
					match.add(all.get(i));
				}
			}
		}
		int limit = Math.max(1, b.optInt("limit", 10));
		JSONArray page = new JSONArray();
		for (int i = (Math.max(1, b.optInt("page", 1)) - 1) * limit; i < match.size() && page.length() < limit; i++) {
			page.put(match.get(i));
		}
		reply(ch, m, Message.Result.SUCCESS, msg(c.id, 0, 0, 0, 0, page.toString()));
	}

	private void feedback(Channel ch, Message m) throws Exception {
		Msg p = payload(m);
		JSONObject b = body(m);
		if (p == null || b.optString("content").trim().isEmpty()) {
			reply(ch, m, Message.Result.FAILED, text(m, "反馈内容不能为空！"));
			return;
		}
		b.put("group", p.getGroup());
		b.put("uid", p.getFromMember());
		b.put("time", LocalDateTime.now().format(TIME));
		accounts.feedback.add(b);
		log("feedback kept: " + b);
		reply(ch, m, Message.Result.SUCCESS, text(m, "提交反馈成功"));
	}

	// ---- frames ----

	private static long sessionOf(Message m) {
		try {
			return Long.parseLong(m.getSession());
		} catch (Exception e) {
			return 0;
		}
	}

	private long newSession() {
		long s;
		do {
			s = random.nextLong() & Long.MAX_VALUE;
		} while (s == 0 || sessions.containsKey(s));
		return s;
	}

	private static Msg payload(Message m) {
		return m.getPayload() instanceof Msg ? (Msg) m.getPayload() : null;
	}

	private static JSONObject body(Message m) {
		try {
			return new JSONObject(payload(m).getBody());
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static Msg msg(int group, int fromType, int fromMember, int toType, int toMember, String body) {
		Msg p = new Msg(group, (byte) fromType, fromMember);
		p.setToType((byte) toType);
		p.setToMember(toMember);
		p.setBody(body);
		return p;
	}

	/** The request's Msg with another body (or a bare one), for failure texts. */
	private static Msg text(Message m, String body) {
		Msg p = payload(m) == null ? new Msg() : new Msg(payload(m));
		p.setBody(body);
		return p;
	}

	private static int bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}

	private static Message result(Message req, byte result, Msg payload) {
		Message r = Message.newResult(req);
		r.setResult(result);
		r.setPayload(payload);
		return r;
	}

	private void reply(Channel ch, Message req, byte result, Msg payload) {
		send(ch, result(req, result, payload));
	}

	private void pushAgent(Agent a, int subject, byte result, Msg payload) {
		Channel ch = a == null ? null : a.live();
		if (ch != null) {
			push(ch, subject, result, a.session, payload);
		}
	}

	private void push(Channel ch, int subject, byte result, long session, Msg payload) {
		Message p = new Message();
		while (p.getId() == 0) {
			p.setId(random.nextInt(10000000));
		}
		p.setSubject(subject);
		p.setResult(result);
		p.setSession(String.valueOf(session));
		p.setPayload(payload);
		send(ch, p);
	}

	private void send(Channel ch, Message m) {
		if (m.getPayload() == null) {
			// the client always reads a payload tag: 0 is "none"
			m.setBuffer(Unpooled.wrappedBuffer(new byte[2]));
		}
		log("-> " + m.getSubject() + " result=" + m.getResult() + " session=" + m.getSession() + " " + m.getPayload());
		ch.writeAndFlush(m);
	}

	private static String name(Company c, int uid) {
		Agent a = c.agent(uid);
		return a == null ? String.valueOf(uid) : a.realname();
	}

	private static void log(String s) {
		System.out.println("[sjt-stub] " + s);
	}
}
