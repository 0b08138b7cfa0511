/*
 * Tests ObjectIO reading and writing on one ByteBuf: strings with a two-byte length prefix, tagged
 * objects, arrays and maps, and the rejection of bad lengths and counts. Each test writes through
 * an ObjectIO and then reads the same values back from it in the order they were written.
 */
package com.teltetec.sdk.network.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ObjectIOTest {

    @BeforeClass
    public static void regist() {
        ObjectRegist.RegistAll();
    }

    @Test
    public void stringsHaveByteLengthPrefixAndEmptyIsNull() {
        ByteBuf buf = Unpooled.buffer();
        ObjectIO io = new ObjectIO(buf);
        // Both the empty string and null read back as null.
        io.writeString("");
        io.writeString(null);
        io.writeString("中");
        assertNull(io.readString());
        assertNull(io.readString());
        // getShort peeks without moving the reader index. The prefix of "中" is 3 because the
        // character takes three bytes in UTF-8.
        assertEquals(3, buf.getShort(buf.readerIndex()));
        assertEquals("中", io.readString());
    }

    @Test
    public void badStringLengthsAreRejected() {
        // 40000 bytes is more than 32767, the largest signed short, so the prefix cannot hold this
        // length and readString must throw.
        char[] big = new char[40000];
        Arrays.fill(big, 'a');
        ObjectIO over = new ObjectIO(Unpooled.buffer());
        over.writeString(new String(big));
        expectRejected(over);

        ByteBuf shortBuf = Unpooled.buffer();
        // The prefix claims 10 bytes but only 3 follow.
        shortBuf.writeShort(10).writeBytes(new byte[3]);
        expectRejected(new ObjectIO(shortBuf));
    }

    private static void expectRejected(ObjectIO io) {
        try {
            io.readString();
            fail("length accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void unknownTagNullTagAndShortBufferReadAsNull() {
        ByteBuf buf = Unpooled.buffer();
        // Tag 12345 followed by an int 1 takes bytes 0 to 5, and tag 0 starts at byte 6.
        buf.writeShort(12345).writeInt(1);
        buf.writeShort(0);
        ObjectIO io = new ObjectIO(buf);
        assertNull(io.readObject());      // tag 12345 has no codec
        // Moves to the tag-0 short at byte 6, whatever the unknown tag's read left behind.
        buf.readerIndex(6);
        assertNull(io.readObject());      // tag 0
        assertNull(io.readObject());      // nothing left

        // The int tag is followed by a single byte, too few for an int, so the read gives null
        // rather than throwing.
        ObjectIO truncated = new ObjectIO(Unpooled.buffer().writeShort(ObjectCodec.IntCodec.TYPE).writeByte(1));
        assertNull(truncated.readObject());
    }

    @Test
    public void listsAndMapsOfStringsAndNumbersRoundTrip() {
        ObjectIO io = new ObjectIO(Unpooled.buffer());
        // The list mixes element types and includes a null element. The string "end" written last
        // shows that neither collection read past its own data.
        io.writeArray(Arrays.asList("a", 7, 8L, null));
        io.writeMap(Collections.singletonMap("k", 5));
        io.writeString("end");
        assertEquals(Arrays.asList("a", 7, 8L, null), io.readArray());
        assertEquals(Collections.singletonMap("k", 5), io.readMap());
        assertEquals("end", io.readString());
    }

    @Test
    public void emptyCollectionsReadAsNullAndNegativeCountsAreRejected() {
        ObjectIO io = new ObjectIO(Unpooled.buffer());
        // Empty collections read back as null, not as empty collections.
        io.writeArray(Collections.emptyList());
        io.writeMap(Collections.emptyMap());
        assertNull(io.readArray());
        assertNull(io.readMap());

        // Writes a count of -1 directly, which readArray must reject.
        io.writeShort((short) -1);
        try {
            io.readArray();
            fail("negative count accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
