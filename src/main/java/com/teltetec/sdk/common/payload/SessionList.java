/*
 * SessionList wraps a list of SessionBean values for the wire. Its codec hands the whole list to
 * ObjectIO, writing it with writeArray and reading it back with readObject(List.class).
 */
package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

import java.util.List;

public class SessionList implements ObjectIO.Bean {

    @Override
    public short type() {
        return SessionListCodec.TYPE;
    }

    private List<SessionBean> list;

    public List<SessionBean> getList() {
        return list;
    }

    public void setList(List<SessionBean> list) {
        this.list = list;
    }

    public static final class SessionListCodec implements ObjectCodec {

        public static final short TYPE = -9475;

        public static final SessionListCodec CODEC = new SessionListCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
            SessionList val = (SessionList) obj;
            //1
            buf.writeArray(val.getList());
        }

        @Override
        public Object decode(ObjectIO buf) {
            SessionList val = new SessionList();
            //1
            val.setList((List) buf.readObject(List.class));
            return val;
        }

    }

}
