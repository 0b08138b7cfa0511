/*
 * Configures the pipeline of each socket channel the client opens, adding a MessageDecoder, a
 * MessageEncoder and a ClientHandler in that order, all handlers getting one shared
 * ProcessHandler.
 */
package com.teltetec.sdk.network;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class ClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * The same instance goes to the ClientHandler of every channel this initializer sets up.
     */
    private ClientPool.ProcessHandler processHandler;

    public ClientInitializer(ClientPool.ProcessHandler processHandler) {
        this.processHandler = processHandler;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ch.pipeline().addLast(new MessageDecoder(false), new MessageEncoder(false),
                new ClientHandler(processHandler));
    }
}
