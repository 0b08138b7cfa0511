/*
 * Stand-in for a web visitor of a company's site (in real life the site's chat window), talking to
 * the stand-in messaging server (MessageServer) with the visitor-side subjects documented at the
 * top of MessageServer: arrive (1), talk (3), leave a guestbook entry (12), refuse an invite, end
 * the chat or leave (8); agents' messages (11) and invites (21) arrive as pushes. Tests use it to
 * make a visitor arrive, talk and leave; from the command line (host and port from sjt.host and
 * sjt.port) it arrives with the arguments <company id> <page> [title] [referrer] [ip] [location],
 * prints what it receives and reads commands from stdin:
 *   say <text>          to the agent inviting or serving it, else to any online agent
 *   to <uid> <text>     to that agent (when nobody invites or serves it)
 *   book <name> <phone> <text>   a guestbook entry
 *   refuse | end | leave         refuse the invite, end the chat, leave (also on end of input)
 */
package com.teltetec.stub;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.network.MessageDecoder;
import com.teltetec.sdk.network.MessageEncoder;
import com.teltetec.sdk.network.serialize.ObjectRegist;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

public class VisitorClient {

	private final EventLoopGroup group = new NioEventLoopGroup(1);
	private final Channel channel;
	private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();
	/** agents' messages (11) and invites (21) */
	public final BlockingQueue<Message> pushes = new LinkedBlockingQueue<Message>();
	private boolean print;
	private long session;
	private int company;
	/** the visitor id the server gave on arrival */
	public int id;

	public VisitorClient(String host, int port) throws InterruptedException {
		channel = connect(group, host, port, m -> {
			if (print) {
				System.out.println("<- " + m.getSubject() + " result=" + m.getResult() + " " + m.getPayload());
			}
			(m.getSubject() == 11 || m.getSubject() == 21 ? pushes : replies).add(m);
		});
	}

	/** A client connection with the SDK's frame codec; every message read goes to inbox. */
	public static Channel connect(EventLoopGroup group, String host, int port, final Consumer<Message> inbox) throws InterruptedException {
		ObjectRegist.RegistAll();
		return new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new MessageDecoder(false), new MessageEncoder(false), new SimpleChannelInboundHandler<Message>() {
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, Message m) {
						inbox.accept(m);
					}
				});
			}
		}).connect(host, port).sync().channel();
	}

	/** Arrives on a page of the company's site (1); the reply's header session is kept. */
	public Message arrive(int company, String page, String title, String referrer, String ip, String location) throws Exception {
		this.company = company;
		JSONObject b = new JSONObject().put("B5", page).put("B11", title).put("B4", referrer).put("B1", ip).put("B3", location);
		Message r = request(1, 0, b.toString());
		if (r.getResult() == 0) {
			session = Long.parseLong(r.getSession());
			id = ((Msg) r.getPayload()).getFromMember();
		}
		return r;
	}

	/** Says text (3) to its agent, or to agent uid when nobody invites or serves it (0: any). */
	public Message say(int uid, String text) throws Exception {
		return request(3, uid, text);
	}

	public Message guestbook(String name, String phone, String text) throws Exception {
		return request(12, 0, new JSONObject().put("D1", name).put("D2", phone).put("D3", text).toString());
	}

	/** 8: "102" refuses the invite, "104" ends the chat, "1" leaves. */
	public Message state(String state) throws Exception {
		return request(8, 0, state);
	}

	/** Leaves by closing the connection. */
	public void close() {
		channel.close().syncUninterruptibly();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
	}

	private Message request(int subject, int toMember, String body) throws Exception {
		Msg p = new Msg(company, (byte) 2, id);
		p.setToType((byte) 1);
		p.setToMember(toMember);
		p.setBody(body);
		Message m = Message.newMessage(subject, p);
		m.setSession(String.valueOf(session));
		channel.writeAndFlush(m).sync();
		while (true) {
			Message r = replies.poll(5, TimeUnit.SECONDS);
			if (r == null) {
				throw new IllegalStateException("no reply to subject " + subject);
			}
			if (r.getId() == m.getId() && r.getSubject() == subject) {
				return r;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		VisitorClient v = new VisitorClient(System.getProperty("sjt.host", "127.0.0.1"), Integer.getInteger("sjt.port", 58089));
		v.print = true;
		v.arrive(Integer.parseInt(args[0]), args[1], arg(args, 2, "首页"), arg(args, 3, ""), arg(args, 4, "127.0.0.1"), arg(args, 5, "本地"));
		System.out.println("arrived as visitor " + v.id);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 2);
			if (w[0].equals("say") && w.length > 1) {
				v.say(0, w[1]);
			} else if (w[0].equals("to") && w.length > 1 && w[1].contains(" ")) {
				String[] t = w[1].split(" ", 2);
				v.say(Integer.parseInt(t[0]), t[1]);
			} else if (w[0].equals("book") && w.length > 1 && w[1].split(" ", 3).length == 3) {
				String[] t = w[1].split(" ", 3);
				v.guestbook(t[0], t[1], t[2]);
			} else if (w[0].equals("refuse")) {
				v.state("102");
			} else if (w[0].equals("end")) {
				v.state("104");
			} else if (w[0].equals("leave")) {
				break;
			} else if (!w[0].isEmpty()) {
				System.out.println("say <text> | to <uid> <text> | book <name> <phone> <text> | refuse | end | leave");
			}
		}
		v.state("1");
		v.close();
	}

	private static String arg(String[] args, int i, String def) {
		return args.length > i ? args[i] : def;
	}
}
