/*
 * SessionBean describes a session: its string key, proxy, group, user, type, state, expiry,
 * connect count and creation time. The nested SessionBeanCodec writes these nine fields in a fixed
 * order, and decode reads them back the same way into a new bean. clone copies all nine fields
 * into a new instance. equals and hashCode compare beans by the session string alone, so beans
 * with the same session key act as one in hash sets and maps. The class is also Serializable for
 * Java serialization.
 */
package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

import java.io.Serializable;

public class SessionBean implements ObjectIO.Bean, Serializable {

    /**
     * Fixed so that serialized beans stay readable when the class changes in compatible ways.
     */
    private static final long serialVersionUID = 5745733631575077441L;

    @Override
    public short type() {
        return SessionBeanCodec.TYPE;
    }

    private String session;

    private long proxy;

    private int group;

    private int user;

    /**
     * Returned by getType(); this is distinct from the interface method type(), which returns the
     * codec tag.
     */
    private byte type;

    private byte state;

    private long expire;

    private int connect;

    private long created;

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public long getProxy() {
        return proxy;
    }

    public void setProxy(long proxy) {
        this.proxy = proxy;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public int getConnect() {
        return connect;
    }

    public void setConnect(int connect) {
        this.connect = connect;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public SessionBean() {
    }

    /**
     * Each constructor sets only the fields it names; the rest stay 0 or null until set.
     */
    public SessionBean(String session) {
        this.session = session;
    }

    public SessionBean(int group) {
        this.group = group;
    }

    public SessionBean(int group, byte type) {
        this.group = group;
        this.type = type;
    }

    public SessionBean(String session, int group, byte type, int user) {
        this.session = session;
        this.group = group;
        this.type = type;
        this.user = user;
    }

    public static SessionBean clone(SessionBean bean) {
        // A field-for-field copy through getters and setters; every field is a primitive or a
        // String, so changing the copy never alters the original.
        SessionBean b = new SessionBean();
        b.setExpire(bean.getExpire());
        b.setGroup(bean.getGroup());
        b.setSession(bean.getSession());
        b.setState(bean.getState());
        b.setType(bean.getType());
        b.setUser(bean.getUser());
        b.setProxy(bean.getProxy());
        b.setConnect(bean.getConnect());
        b.setCreated(bean.getCreated());
        return b;
    }

    @Override
    public int hashCode() {
        // Uses the session string when present, so two beans with session "7" land in the same
        // bucket; without a session it falls back to identity, matching equals.
        return this.getSession() != null ? this.getSession().hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // a bean without a session is equal only to itself, as its hashCode is its identity's
        return obj == this || obj != null && obj instanceof SessionBean && this.getSession() != null
                && this.getSession().equals(((SessionBean) obj).getSession());
    }

    public static final class SessionBeanCodec implements ObjectCodec {

        public static final short TYPE = 18543;

        public static final SessionBeanCodec CODEC = new SessionBeanCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
            // The order is session, proxy, group, user, type, state, expire, connect, created;
            // decode must follow it exactly, because the stream carries no field names.
            SessionBean val = (SessionBean) obj;
            //1
            buf.writeString(val.getSession());
            //2
            buf.writeLong(val.getProxy());
            //3
            buf.writeInt(val.getGroup());
            //4
            buf.writeInt(val.getUser());
            //5
            buf.writeByte(val.getType());
            //6
            buf.writeByte(val.getState());
            //7
            buf.writeLong(val.getExpire());
            //8
            buf.writeInt(val.getConnect());
            //9
            buf.writeLong(val.getCreated());
        }

        @Override
        public Object decode(ObjectIO buf) {
            // Mirrors encode step by step; a field added to one method but not the other shifts
            // every read after it.
            SessionBean val = new SessionBean();
            //1
            val.setSession(buf.readString());
            //2
            val.setProxy(buf.readLong());
            //3
            val.setGroup(buf.readInt());
            //4
            val.setUser(buf.readInt());
            //5
            val.setType(buf.readByte());
            //6
            val.setState(buf.readByte());
            //7
            val.setExpire(buf.readLong());
            //8
            val.setConnect(buf.readInt());
            //9
            val.setCreated(buf.readLong());
            return val;
        }

    }

}
