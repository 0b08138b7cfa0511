/*
 * Login carries a username, a password and a one-byte state. Its nested LoginCodec writes them as
 * two strings and then a byte, and reads them back in that order into a new Login. type() returns
 * LoginCodec.TYPE, linking the bean to this codec.
 */
package com.teltetec.sdk.common.payload;

import com.teltetec.sdk.common.Member;
import com.teltetec.sdk.network.serialize.ObjectCodec;
import com.teltetec.sdk.network.serialize.ObjectIO;

public class Login implements ObjectIO.Bean {

    @Override
    public short type() {
        return LoginCodec.TYPE;
    }

    private String username;

    private String password;

    /**
     * A single byte; toString shows it through Member.STATE_NAMES rather than as a number.
     */
    private byte state;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Only username and state appear in the text; the password is left out of the output.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("username=").append(username).append(",");
        sb.append("state=").append(Member.STATE_NAMES.get(state));
        sb.append("]");
        return sb.toString();
    }

    public static final class LoginCodec implements ObjectCodec {

        public static final short TYPE = 10479;

        public static final LoginCodec CODEC = new LoginCodec();

        @Override
        public void encode(ObjectIO buf, Object obj) {
            // The password is written as a plain string, like the username, and decode must read
            // the same three fields in the same order.
            Login val = (Login) obj;
            //1
            buf.writeString(val.getUsername());
            //2
            buf.writeString(val.getPassword());
            //3
            buf.writeByte(val.getState());
        }

        @Override
        public Object decode(ObjectIO buf) {
            Login val = new Login();
            //1
            val.setUsername(buf.readString());
            //2
            val.setPassword(buf.readString());
            //3
            val.setState(buf.readByte());
            return val;
        }

    }

}
