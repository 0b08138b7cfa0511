package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

/**
 * Registered under its tag so that the tag table matches the peer's; nothing in the app builds
 * or reads one, so it carries no fields.
 */
public class Chat implements ObjectIO.Bean {

    @Override
    public short type() {
        return ChatCodec.TYPE;
    }

    public static final class ChatCodec implements ObjectCodec {

        public static final short TYPE = -6915;

        public static final ChatCodec CODEC = new ChatCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
        }

        @Override
        public Object decode(ObjectIO buf) {
            return new Chat();
        }

    }

}
