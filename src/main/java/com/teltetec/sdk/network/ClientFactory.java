/*
 * ClientFactory creates, checks and closes the Netty client channels that ClientPool hands out.
 * makeChannel resolves the proxy host and port from system properties, connects through a fresh
 * Bootstrap from getBootstrap, and blocks until the connection is made. All bootstraps share the
 * static event loop group and the static handler set by the most recent constructor.
 */
package com.teltetec.sdk.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ClientFactory {

	/**
	 * Static, so every factory builds channels with the handler given to the most recent
	 * constructor.
	 */
	private static ClientPool.ProcessHandler processHandler;

	// one event loop group serves every channel the pool makes
	private static final EventLoopGroup GROUP = new NioEventLoopGroup();


	public ClientFactory(ClientPool.ProcessHandler processHandler) {
		ClientFactory.processHandler = processHandler;
		// the newest Sjt also takes the channels already open in the shared pool
		ClientHandler.processHandler = processHandler;

	}


	public boolean validateChannel(Channel channel) {
		// A channel counts as usable only when it exists, is open and is active; the pool drops or
		// closes channels that fail this check.
		return channel != null && channel.isOpen() && channel.isActive();
	}


	public void destroyChannel(Channel channel) throws Exception {
		if (channel != null) {
			channel.close();
		}

	}


	public Channel makeChannel() throws Exception {
		InetSocketAddress remoteAddress ;
		try {
			// The host comes from the sjt.host system property and the port from sjt.port, each
			// with a built-in default; the name is resolved once for each new channel.
			String ip = InetAddress.getByName(System.getProperty("sjt.host", "proxy.sdk.example")).getHostAddress();
			System.out.println("proxy.sdk.example : " + ip);
			remoteAddress = new InetSocketAddress(ip, Integer.getInteger("sjt.port", 58089));
		}catch (Exception e){
			// fall back to a fixed address when the proxy host cannot be resolved
			System.out.println("proxy.sdk.example is error : " + e);
			// This fallback uses a fixed port as well, so a custom sjt.port is not applied here.
			remoteAddress = new InetSocketAddress("203.0.113.8", 58089);
		}

		// sync() waits for the connect attempt and throws if it fails, so connection errors reach
		// the caller, unlike resolution errors.
		Channel channel = getBootstrap().connect(remoteAddress).sync().channel();
		channel.config().setAllocator(PooledByteBufAllocator.DEFAULT);
		return channel;
	}


	public Bootstrap getBootstrap() {
		Bootstrap b = new Bootstrap();
		b.group(GROUP).channel(NioSocketChannel.class);
		// A new Bootstrap is made on each call, but it reuses the shared GROUP, so no threads are
		// added per connection.
		b.handler(new ClientInitializer(processHandler));

		b.option(ChannelOption.SO_KEEPALIVE, true);
		b.option(ChannelOption.SO_REUSEADDR, true);
		b.option(ChannelOption.SO_SNDBUF, 1024);
		b.option(ChannelOption.SO_RCVBUF, 1024);
		// Connection attempts give up after 5000 ms, that is, five seconds.
		b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000);

		return b;
	}

}
