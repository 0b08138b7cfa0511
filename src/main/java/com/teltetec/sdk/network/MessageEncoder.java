/*
 * MessageEncoder writes each Message as a frame that MessageDecoder reads: an int flag, an int
 * length and the body. The body holds version, id, subject and result, then the session as a long,
 * the proxy when isProxyed is set, the payload object when present and any raw buffer bytes. The
 * body is GZIP-compressed when it is long enough and compression is enabled.
 */
package com.teltetec.sdk.network;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.network.serialize.ObjectIO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class MessageEncoder extends MessageToByteEncoder<Message> {

    private boolean isProxyed;

    public MessageEncoder(boolean isProxyed) {
        this.isProxyed = isProxyed;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Message message, ByteBuf out)
            throws Exception {
        // Only exact Message instances are written; a subclass or null produces no bytes.
        if (message != null && message.getClass() == Message.class) {
            ByteBuf mbuf = Unpooled.buffer();
            ObjectIO io = new ObjectIO(mbuf);
            io.writeByte(message.getVersion());
            io.writeLong(message.getId());
            io.writeInt(message.getSubject());
            io.writeByte(message.getResult());
            try {
                // A session that is null or not a number is sent as 0, so "abc" arrives on the
                // other side as "0".
                io.writeLong(Long.parseLong(message.getSession()));
            } catch (Exception e) {
                io.writeLong(0);
            }
            if (isProxyed) {
                io.writeLong(message.getProxy());
            }
            if (message.getPayload() != null) {
                io.writeObject(message.getPayload());
            }
            if (message.getBuffer() != null) {
                mbuf.writeBytes(message.getBuffer());
            }
            //compress
            int flag = Message.FLAG;
            int len = mbuf.readableBytes();
            // Compression applies only above GZIP_MIN_SIZE and when USE_MESSAGE_GZIP is on; len
            // then counts the 4-byte size prefix plus the GZIP bytes.
            if (len > Message.GZIP_MIN_SIZE && Message.USE_MESSAGE_GZIP) {
                mbuf = GZipUtil.compress(mbuf);
                len = mbuf.readableBytes();
                flag |= Message.GZIP;
            }
            out.writeInt(flag);
            out.writeInt(len);
            out.writeBytes(mbuf);
        }
    }

}
