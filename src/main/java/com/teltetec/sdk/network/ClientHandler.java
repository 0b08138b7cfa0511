package com.teltetec.sdk.network;

import com.teltetec.sdk.common.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * ClientHandler passes each decoded Message from the channel to the ProcessHandler held in a
 * static field, and prints any exception raised in the pipeline.
 */
public class ClientHandler extends SimpleChannelInboundHandler<Message> {
    static ClientPool.ProcessHandler processHandler;


    public ClientHandler(ClientPool.ProcessHandler processHandler) {
        // Overwrites the static field, so every ClientHandler delivers to the handler given last,
        // not to its own argument.
        ClientHandler.processHandler = processHandler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message message) throws Exception {
        processHandler.onResult(message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
    }
}
