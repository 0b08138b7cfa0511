/*
 * MessageDecoder turns framed bytes from the network into Message objects for the next handler.
 * Each frame is an int flag, an int length and that many body bytes, and when the flag has the
 * GZIP bit set the body is inflated first. The body is then read through ObjectIO in the field
 * order MessageEncoder writes. The proxy long is present only when isProxyed is true, so both
 * sides must be built with the same setting.
 */
package com.teltetec.sdk.network;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.network.serialize.ObjectIO;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class MessageDecoder extends ByteToMessageDecoder {

    private boolean isProxyed;

    public MessageDecoder(boolean isProxyed) {
        this.isProxyed = isProxyed;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
            throws Exception {
        // Eight bytes cover the flag and length ints; with fewer, nothing is read and Netty calls
        // again once more bytes arrive.
        if (in.isReadable() && in.readableBytes() >= 8) {
            in.markReaderIndex();
            int flag = in.readInt();
            ByteBuf frame;
            if ((0xFFFF & flag) == Message.FLAG) {
                int len = in.readInt();
                if (in.readableBytes() < len) {
                    // Rewinding to the mark undoes both header reads, so the whole frame is parsed
                    // again once the rest arrives.
                    in.resetReaderIndex();
                    return;
                }
                // the frame ends after len bytes; what follows belongs to the next frame
                frame = in.readSlice(len);
            } else {
                // unknown frame marker: ignore
                return;
            }
            ByteBuf buf;
            if ((Message.GZIP & flag) > 0) {
                buf = GZipUtil.uncompress(frame);
            } else {
                buf = frame;
            }
            ObjectIO io = new ObjectIO(buf);
            byte version = io.readByte();
            // The id travels on the wire as a long and is cut to an int here.
            int id = (int) io.readLong();
            int subject = io.readInt();
            byte result = io.readByte();
            // The session travels as a long and becomes its decimal string, so a session sent as 0
            // comes back as "0".
            String session = String.valueOf(io.readLong());
            long proxy = 0;
            if (isProxyed) {
                proxy = io.readLong();
            }
            Object payload = io.readObject();
            Message message = new Message();
            message.setVersion(version);
            message.setId(id);
            message.setSubject(subject);
            message.setResult(result);
            message.setSession(session);
            message.setProxy(proxy);
            message.setPayload(payload);
            out.add(message);
        }
    }

}
