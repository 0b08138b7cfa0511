/*
 * ClientPool keeps idle Netty channels in a static queue shared by all pools and lends them out
 * for writes. write borrows a channel, writes and flushes the message, and when the write
 * completes either returns the channel to the queue or, on failure, closes it. borrowChannel takes
 * the lock, discards queued channels that are no longer valid and opens a new one through
 * ClientFactory when none is left. Replies do not come back through write; they arrive through
 * ProcessHandler.onResult.
 */
package com.teltetec.sdk.network;

import com.teltetec.sdk.common.Message;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClientPool {
    private ClientFactory factory;
    /**
     * PriorityBlockingQueue orders entries by Channel's compareTo, so channels come out in that
     * order, not in the order they were returned.
     */
    private static final Queue<Channel> CHANNEL_QUEUE = new PriorityBlockingQueue<>();

    public ClientPool(ProcessHandler processHandler) {
        this.factory = new ClientFactory(processHandler);
    }

    private final Lock lock = new ReentrantLock();

    public Channel borrowChannel() throws Exception {
        Channel channel = null;
        lock.lock();
        try {
            while (true) {
                channel = CHANNEL_QUEUE.poll();
                // Stops at the first valid channel or when the queue is empty; each invalid
                // channel is closed and the loop tries the next one.
                if (channel == null || factory.validateChannel(channel)) {
                    break;
                }
                factory.destroyChannel(channel);
            }
            if (channel == null) {
                channel = factory.makeChannel();
            }
        } finally {
            lock.unlock();
        }
        return channel;
    }

    public void returnChannel(Channel channel) {
        // An invalid channel is simply not queued; it is not closed here.
        if (factory.validateChannel(channel)) {
            CHANNEL_QUEUE.add(channel);
        }
    }

    public interface ProcessHandler {
        void onResult(Message message);
    }

    public void clearChannel() throws Exception {
        if (CHANNEL_QUEUE.size() > 0) {
            Channel ch;
            while ((ch = CHANNEL_QUEUE.poll()) != null) {
                // Closes only the channels that are still valid; the rest are drained from the
                // queue without a close call.
                if (factory.validateChannel(ch)) {
                    ch.close();
                }
            }
        }
    }

    public Message write(Message message) throws Exception {
        Channel channel = borrowChannel();
        if (channel == null) {
            message = null;
        } else {
            // write & flush
            ChannelFuture future = channel.writeAndFlush(message);
            // 回调 callback 函数
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture f) throws Exception {
                    if (f.isSuccess()) {
                        returnChannel(f.channel());
                    } else {
                        f.cause().printStackTrace();
                        f.channel().close();
                    }
                }
            });
        }
        // Returns the same message at once, before the write completes; it is null only when no
        // channel was obtained.
        return message;
    }
}
