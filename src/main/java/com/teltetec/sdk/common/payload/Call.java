/*
 * Call is a data bean whose nine fields travel over the wire through the nested CallCodec. encode
 * writes each field with the ObjectIO writer for its Java type, and decode builds an empty Call
 * and fills it by reading the same fields back. type() returns CallCodec.TYPE, which ties the bean
 * to its codec, and the codec is used through its shared CODEC instance. The stream carries no
 * field names, so encode and decode must step through the fields in the same order.
 */
package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

public class Call implements ObjectIO.Bean {

    @Override
    public short type() {
        return CallCodec.TYPE;
    }

    private String callback;

    private String sname;

    /**
     * The only int field; it is written with writeInt, while every other field goes out as a
     * string.
     */
    private int account;

    private String rurl;

    private String curl;

    private String phone;

    private String local;

    private String ip;

    private String keysite;


    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getRurl() {
        return rurl;
    }

    public void setRurl(String rurl) {
        this.rurl = rurl;
    }

    public String getCurl() {
        return curl;
    }

    public void setCurl(String curl) {
        this.curl = curl;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getKeysite() {
        return keysite;
    }

    public void setKeysite(String keysite) {
        this.keysite = keysite;
    }

    @Override
    public String toString() {
        // Fields are listed in wire order, and account is labelled "group" in the text.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("callback=").append(callback).append(",");
        sb.append("group=").append(account).append(",");
        sb.append("sname=").append(sname).append(",");
        sb.append("phone=").append(phone).append(",");
        sb.append("local=").append(local).append(",");
        sb.append("ip=").append(ip).append(",");
        sb.append("keysite=").append(keysite).append(",");
        sb.append("rurl=").append(rurl).append(",");
        sb.append("curl=").append(curl);
        sb.append("]");
        return sb.toString();
    }

    public static final class CallCodec implements ObjectCodec {

        /**
         * Returned by Call.type(), so this is the number that pairs a Call with this codec.
         */
        public static final short TYPE = -6531;

        public static final CallCodec CODEC = new CallCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
            // The order below is callback, account, sname, phone, local, ip, keysite, rurl, curl.
            // decode reads in exactly this order, so inserting or moving a field here without the
            // same change in decode shifts every later value; for example, an int would be read
            // from where a string begins.
            Call val = (Call) obj;
            //1
            buf.writeString(val.getCallback());
            //2
            buf.writeInt(val.getAccount());
            //3
            buf.writeString(val.getSname());
            //4
            buf.writeString(val.getPhone());
            //5
            buf.writeString(val.getLocal());
            //6
            buf.writeString(val.getIp());
            //7
            buf.writeString(val.getKeysite());
            //8
            buf.writeString(val.getRurl());
            //9
            buf.writeString(val.getCurl());
        }

        @Override
        public Object decode(ObjectIO buf) {
            // Starts from a blank Call and mirrors encode step for step, so each setter receives
            // the next value in the stream.
            Call val = new Call();
            //1
            val.setCallback(buf.readString());
            //2
            val.setAccount(buf.readInt());
            //3
            val.setSname(buf.readString());
            //4
            val.setPhone(buf.readString());
            //5
            val.setLocal(buf.readString());
            //6
            val.setIp(buf.readString());
            //7
            val.setKeysite(buf.readString());
            //8
            val.setRurl(buf.readString());
            //9
            val.setCurl(buf.readString());
            return val;
        }

    }

}
