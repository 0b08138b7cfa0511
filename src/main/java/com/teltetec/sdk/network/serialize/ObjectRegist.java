/*
 * Fills ObjectIO's shared codec registry: the built-in tags first, then the codecs of the payload
 * types. RegistAll must run before any tagged read or write, or the lookups find nothing. ObjectIO
 * extends this class, so RegistAll can also be called through ObjectIO.
 */
package com.teltetec.sdk.network.serialize;

import com.teltetec.sdk.common.payload.Call;
import com.teltetec.sdk.common.payload.Chat;
import com.teltetec.sdk.common.payload.Login;
import com.teltetec.sdk.common.payload.Msg;
import com.teltetec.sdk.common.payload.Regist;
import com.teltetec.sdk.common.payload.SessionBean;
import com.teltetec.sdk.common.payload.SessionList;

public class ObjectRegist {
	public static void RegistAll(){
		ObjectIO.Regist(ObjectCodec.ByteCodec.TYPE, ObjectCodec.ByteCodec.CODEC);
		ObjectIO.Regist(ObjectCodec.ShortCodec.TYPE, ObjectCodec.ShortCodec.CODEC);
		ObjectIO.Regist(ObjectCodec.IntCodec.TYPE, ObjectCodec.IntCodec.CODEC);
		ObjectIO.Regist(ObjectCodec.LongCodec.TYPE, ObjectCodec.LongCodec.CODEC);
		ObjectIO.Regist(ObjectCodec.StringCodec.TYPE, ObjectCodec.StringCodec.CODEC);
		
		// The payload tags must not repeat 1 to 5 or each other, because a later Regist with the
		// same tag silently replaces the earlier codec.
		ObjectIO.Regist(Login.LoginCodec.TYPE, Login.LoginCodec.CODEC);
		ObjectIO.Regist(Regist.RegisterCodec.TYPE, Regist.RegisterCodec.CODEC);
		ObjectIO.Regist(Msg.MsgCodec.TYPE, Msg.MsgCodec.CODEC);
		ObjectIO.Regist(Call.CallCodec.TYPE, Call.CallCodec.CODEC);
		ObjectIO.Regist(SessionBean.SessionBeanCodec.TYPE, SessionBean.SessionBeanCodec.CODEC);
		ObjectIO.Regist(Chat.ChatCodec.TYPE, Chat.ChatCodec.CODEC);
		ObjectIO.Regist(SessionList.SessionListCodec.TYPE, SessionList.SessionListCodec.CODEC);
	}
}
