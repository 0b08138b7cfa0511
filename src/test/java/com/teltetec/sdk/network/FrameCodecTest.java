/*
 * Sends Message objects through MessageEncoder and MessageDecoder on Netty EmbeddedChannels and
 * checks that header fields and payloads come back unchanged. encode pushes a message out through
 * an encoder-only channel and takes the resulting buffer, and roundTrip feeds that buffer into a
 * decoder-only channel. ObjectRegist.RegistAll runs once before any test so that the payload types
 * are registered. Further tests cover a frame that arrives in two pieces, several frames arriving
 * in one buffer (one of them gzipped and one carrying raw bytes), and the proxied frame variant.
 */
package com.teltetec.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.payload.Call;
import com.teltetec.sdk.common.payload.Chat;
import com.teltetec.sdk.common.payload.Login;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.common.payload.SessionBean;
import com.teltetec.sdk.common.payload.SessionList;
import com.teltetec.sdk.network.serialize.ObjectRegist;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/** Frames through the app's MessageEncoder and MessageDecoder. */
public class FrameCodecTest {

    @BeforeClass
    public static void regist() {
        ObjectRegist.RegistAll();
    }

    /**
     * Returns the single buffer the encoder produced. The proxied flag selects the frame form that
     * carries a proxy field; proxiedFramesCarryProxy pairs it with a decoder also built with true.
     */
    private static ByteBuf encode(Message m, boolean proxied) {
        EmbeddedChannel ch = new EmbeddedChannel(new MessageEncoder(proxied));
        ch.writeOutbound(m);
        return ch.readOutbound();
    }

    /**
     * Both sides are non-proxied. The result is null when the decoder emitted nothing.
     */
    private static Message roundTrip(Message m) {
        EmbeddedChannel ch = new EmbeddedChannel(new MessageDecoder(false));
        ch.writeInbound(encode(m, false));
        return ch.readInbound();
    }

    @Test
    public void msgFrameKeepsHeaderAndFields() {
        Msg msg = new Msg(3, (byte) 1, 7);
        msg.setToType((byte) 2);
        msg.setToMember(42);
        // The body mixes non-ASCII text with a face tag, so the round trip checks that multi-byte
        // text survives.
        msg.setBody("你好 [FACE]01[/FACE]");
        Message m = Message.newMessage(11, msg);
        m.setId(1234567);
        m.setResult((byte) 7);
        // A numeric session string comes back as the same string; loginAndNullPayload covers one
        // that is not numeric.
        m.setSession("98765432101");

        Message out = roundTrip(m);
        assertEquals(1234567, out.getId());
        assertEquals(11, out.getSubject());
        assertEquals(7, out.getResult());
        assertEquals("98765432101", out.getSession());
        Msg got = (Msg) out.getPayload();
        // Comparing toString output compares every field that Msg.toString prints, without
        // depending on Msg.equals.
        assertEquals(msg.toString(), got.toString());
    }

    @Test
    public void loginAndNullPayload() {
        Login login = new Login();
        login.setUsername("agent");
        login.setPassword("secret");
        login.setState((byte) 2);
        // No session is set here, and it reads back as "0".
        Message out = roundTrip(Message.newMessage(2, login));
        Login got = (Login) out.getPayload();
        assertEquals("agent", got.getUsername());
        assertEquals("secret", got.getPassword());
        assertEquals(2, got.getState());
        // a session that is not a number travels as 0
        assertEquals("0", out.getSession());

        // A subject with no payload decodes to a null payload. The non-numeric session "abc" comes
        // back as an empty session.
        Message empty = Message.newMessage(35);
        empty.setSession("abc");
        out = roundTrip(empty);
        assertEquals(35, out.getSubject());
        assertNull(out.getPayload());
        assertTrue(out.isEmptySession());
    }

    @Test
    public void otherRegisteredPayloads() {
        SessionBean bean = new SessionBean("s1", 3, (byte) 1, 7);
        bean.setExpire(99L);
        SessionList list = new SessionList();
        list.setList(Arrays.asList(bean, new SessionBean("s2", 3, (byte) 2, 8)));
        SessionList gotList = (SessionList) roundTrip(Message.newMessage(10, list)).getPayload();
        assertEquals(2, gotList.getList().size());
        SessionBean first = gotList.getList().get(0);
        assertEquals("s1", first.getSession());
        assertEquals(7, first.getUser());
        assertEquals(99L, first.getExpire());
        assertEquals(8, gotList.getList().get(1).getUser());
        // a bean built with only a group has no session: equal to neither side, no exception
        assertNotEquals(first, new SessionBean(3));
        assertEquals(bean, first);

        Call call = new Call();
        call.setAccount(3);
        call.setPhone("13800000000");
        call.setCurl("http://127.0.0.1/c");
        Call gotCall = (Call) roundTrip(Message.newMessage(14, call)).getPayload();
        assertEquals(call.toString(), gotCall.toString());

        // Even a Chat with no fields set decodes to a Chat instance, not to null.
        assertTrue(roundTrip(Message.newMessage(3, new Chat())).getPayload() instanceof Chat);
    }

    @Test
    public void decoderWaitsForWholeFrame() {
        ByteBuf frame = encode(Message.newMessage(11, new Msg(3, (byte) 2, 42)), false);
        EmbeddedChannel ch = new EmbeddedChannel(new MessageDecoder(false));
        // Feeds all but the last 3 bytes. readRetainedSlice advances frame's reader index so only
        // those 3 bytes remain in it, and the retain keeps the shared memory alive after the
        // decoder releases the slice.
        ch.writeInbound(frame.readRetainedSlice(frame.readableBytes() - 3));
        // An incomplete frame produces no message yet.
        assertNull(ch.readInbound());
        ch.writeInbound(frame);
        Message out = ch.readInbound();
        assertEquals(42, ((Msg) out.getPayload()).getFromMember());
    }

    @Test
    public void framesBufferedBehindAFrameStayWhole() {
        // The 600-character body is encoded while gzip is on, so this frame is compressed and
        // differs in form from the three frames after it.
        char[] text = new char[600];
        Arrays.fill(text, 'x');
        Msg big = new Msg(3, (byte) 2, 42);
        big.setBody(new String(text));
        Message raw = Message.newMessage(11, new Msg(3, (byte) 2, 43));
        raw.setBuffer(Unpooled.wrappedBuffer(new byte[] {1, 2, 3}));
        ByteBuf zipped;
        // USE_MESSAGE_GZIP is a static flag, so the finally block resets it and no other test
        // encodes compressed frames.
        Message.USE_MESSAGE_GZIP = true;
        try {
            zipped = encode(Message.newMessage(11, big), false);
        } finally {
            Message.USE_MESSAGE_GZIP = false;
        }
        EmbeddedChannel ch = new EmbeddedChannel(new MessageDecoder(false));
        // All four frames arrive in one composite buffer. They must come out in order and whole:
        // the gzipped one, the one with raw bytes, the one with no payload, and then a plain one.
        ch.writeInbound(Unpooled.wrappedBuffer(zipped, encode(raw, false), encode(Message.newMessage(35), false),
                encode(Message.newMessage(11, new Msg(3, (byte) 2, 44)), false)));
        assertEquals(new String(text), ((Msg) ((Message) ch.readInbound()).getPayload()).getBody());
        assertEquals(43, ((Msg) ((Message) ch.readInbound()).getPayload()).getFromMember());
        Message empty = ch.readInbound();
        assertEquals(35, empty.getSubject());
        assertNull(empty.getPayload());
        assertEquals(44, ((Msg) ((Message) ch.readInbound()).getPayload()).getFromMember());
    }

    @Test
    public void proxiedFramesCarryProxy() {
        Message m = Message.newMessage(11, new Msg(3, (byte) 2, 42));
        m.setProxy(55L);
        // This decoder is built with true so that it reads the proxy field the proxied encoder
        // wrote.
        EmbeddedChannel ch = new EmbeddedChannel(new MessageDecoder(true));
        ch.writeInbound(encode(m, true));
        Message out = ch.readInbound();
        assertEquals(55L, out.getProxy());
        assertEquals(42, ((Msg) out.getPayload()).getFromMember());
    }
}
