/*
 * Msg is a message record made of a group, a sender and a receiver (each an int member plus a byte
 * type) and a string body, moved on the wire by the nested MsgCodec. encode writes group,
 * fromMember, fromType, toMember, toType and body, and decode reads them back in that order into a
 * fresh Msg. The copy constructor and copy() both make a field-by-field copy, and toString renders
 * the fields as JSON.
 */
package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

import org.json.JSONObject;

public class Msg implements ObjectIO.Bean {

    private int group;

    private int fromMember;

    private byte fromType;

    private int toMember;

    private byte toType;

    private String body;

    public Msg() {
    }

    /**
     * Sets only the group and the sender side; toMember, toType and body keep their defaults of 0,
     * 0 and null until set.
     */
    public Msg(int group, byte fromType, int fromMember) {
        this.group = group;
        this.fromType = fromType;
        this.fromMember = fromMember;
    }

    /**
     * Gives the same result as copy(); because body is an immutable String, the copy shares
     * nothing that can change under the original.
     */
    public Msg(Msg copy) {
        group = copy.group;
        fromMember = copy.fromMember;
        fromType = copy.fromType;
        toMember = copy.toMember;
        toType = copy.toType;
        body = copy.body;
    }

    public Msg copy() {
        Msg m = new Msg();
        m.setBody(body);
        m.setFromMember(fromMember);
        m.setFromType(fromType);
        m.setGroup(group);
        m.setToMember(toMember);
        m.setToType(toType);
        return m;
    }

    @Override
    public short type() {
        return MsgCodec.TYPE;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getFromMember() {
        return fromMember;
    }

    public void setFromMember(int fromMember) {
        this.fromMember = fromMember;
    }

    public byte getFromType() {
        return fromType;
    }

    public void setFromType(byte fromType) {
        this.fromType = fromType;
    }

    public int getToMember() {
        return toMember;
    }

    public void setToMember(int toMember) {
        this.toMember = toMember;
    }

    public byte getToType() {
        return toType;
    }

    public void setToType(byte toType) {
        this.toType = toType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // org.json drops a key whose value is null, so a Msg with no body prints without "body";
        // the byte types appear as JSON numbers.
        JSONObject json = new JSONObject();
        try {
            json.put("group", group);
            json.put("fromType", fromType);
            json.put("fromMember", fromMember);
            json.put("toType", toType);
            json.put("toMember", toMember);
            json.put("body", body);
        } catch (Exception ex) {
            System.err.println("Msg.toString:" + ex);
        }
        return json.toString();
    }

    public static final class MsgCodec implements ObjectCodec {

        public static final short TYPE = 9455;

        public static final MsgCodec CODEC = new MsgCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
            // Three int fields and two byte fields come before the body, and decode depends on
            // this exact order. For instance, fromType is read as a byte right after fromMember,
            // so writing it as an int would misalign toMember and every field after it.
            Msg val = (Msg) obj;
            // 1
            buf.writeInt(val.getGroup());
            // 2
            buf.writeInt(val.getFromMember());
            // 3
            buf.writeByte(val.getFromType());
            // 4
            buf.writeInt(val.getToMember());
            // 5
            buf.writeByte(val.getToType());
            // 6
            buf.writeString(val.getBody());
        }

        @Override
        public Object decode(ObjectIO buf) {
            Msg val = new Msg();
            // 1
            val.setGroup(buf.readInt());
            // 2
            val.setFromMember(buf.readInt());
            // 3
            val.setFromType(buf.readByte());
            // 4
            val.setToMember(buf.readInt());
            // 5
            val.setToType(buf.readByte());
            // 6
            val.setBody(buf.readString());
            return val;
        }

    }

}
