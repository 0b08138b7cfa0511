package com.teltetec.activity;

import com.teltetec.sdk.api.ApiImpl;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.stub.VisitorClient;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A colleague's client, logged in on a connection of its own. The app's SDK keeps its channel pool
 * and inbound handler in statics, so a second Sjt in this process would take the app's messages.
 */
class Colleague extends ApiImpl {
	private final EventLoopGroup group = new NioEventLoopGroup(1);
	private final Channel channel;
	private final BlockingQueue<Message> in = new LinkedBlockingQueue<Message>();
	final String session;
	private final int company, uid;

	Colleague(String username, String password) throws Exception {
		channel = VisitorClient.connect(group, "127.0.0.1", Integer.getInteger("sjt.port"), in::add);
		Message r = send(getLogin(username, password, (byte) 2));
		session = r.getSession();
		company = ((Msg) r.getPayload()).getGroup();
		uid = ((Msg) r.getPayload()).getFromMember();
	}

	void write(Message m) throws InterruptedException {
		channel.writeAndFlush(m).sync();
	}

	/** Sends m and gives the next message on its subject (a reply or a push). */
	Message send(Message m) throws InterruptedException {
		write(m);
		return next(m.getSubject());
	}

	/** The next message on subject (a reply or a push), or fails after 10 s. */
	Message next(int subject) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Message r;
		while ((r = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (r.getSubject() == subject) {
				return r;
			}
		}
		throw new AssertionError("nothing on subject " + subject);
	}

	/** A chat message (11) to agent uid; a delivered one gets no reply. */
	void say(int to, String text) throws InterruptedException {
		write(getRoute(session, company, (byte) 1, uid, (byte) 1, to, text));
	}

	/** 8 with "1" logs out, "2"/"3" online/away. */
	Message state(String body) throws InterruptedException {
		Msg p = new Msg(company, (byte) 1, uid);
		p.setBody(body);
		Message m = Message.newMessage(8, p);
		m.setSession(session);
		return send(m);
	}

	void close() {
		channel.close().syncUninterruptibly();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
	}
}
