/*
 * Models one protocol message: header fields (version, charset code, id, subject, result, session,
 * timestamp, proxy), an arbitrary payload and an optional Netty ByteBuf. Static factories build
 * replies and fresh messages. newResult and newNotify carry a request's version, charset, id,
 * subject, proxy and session over, so the reply matches the request, and they preset result
 * SUCCESS. Charset codes map to Charset objects through CHARSET_MAP, which is filled when the
 * class loads. toString renders the fields as JSON.
 */
package com.teltetec.sdk.common;

import com.teltetec.sdk.common.payload.Msg;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Message
{
	public static final int FLAG = 26435;
	public static final int GZIP = 0x1000000;
	public static final int GZIP_MIN_SIZE = 512;
	/**
	 * Seeded from the clock at class load and shared by every no-argument constructor call to pick
	 * message ids.
	 */
	public static final Random RAND = new Random(System.currentTimeMillis());
	public static final Map<Byte, Charset> CHARSET_MAP = new HashMap<Byte, Charset>();
	public static final Charset DEFAULT_CHARSET = Charset.forName("utf-8");
	
	/**
	 * Not final, so any code can change this process-wide switch at runtime, and the change
	 * applies to all messages.
	 */
	public static boolean USE_MESSAGE_GZIP = false;

	
	/**
	 * These are the keys of CHARSET_MAP. Code 0 is UTF-8, and 0 is also the charset field's
	 * default value.
	 */
	public static final byte CHARSET_UTF8 = 0;
	public static final byte CHARSET_GB2312 = 1;
	public static final byte CHARSET_GBK = 2;
	public static final byte CHARSET_BIG5 = 3;
	
	static {
		CHARSET_MAP.put(CHARSET_UTF8, Charset.forName("utf-8"));
		CHARSET_MAP.put(CHARSET_GB2312, Charset.forName("gb2312"));
		CHARSET_MAP.put(CHARSET_GBK, Charset.forName("gbk"));
		CHARSET_MAP.put(CHARSET_BIG5, Charset.forName("big5"));
	}
	
	private byte version;
	private byte charset;
	private int id;
	private int subject;
	private byte result;
	private String session;
	private long timestamp;
	private long proxy;
	private Object payload;
	private ByteBuf buffer;
	
    /**
     * Picks a random id from 0 to 9,999,999. Every factory below starts here, so a message that
     * does not copy an id keeps a random one.
     */
    public Message(){
    	this.id = RAND.nextInt(10000000);
    }
	
	/**
	 * Only version, charset, id and subject are set here. Session, result, timestamp and proxy
	 * keep their defaults, and the id is the given value rather than a random one.
	 */
	public Message(byte version, byte charset, byte software, int id, int subject){
		this.version = version;
		this.charset = charset;
		this.id = id;
		this.subject = subject;
	}
	
	/**
	 * Shallow copy: the payload and buffer fields refer to the same objects as the original, so
	 * changes to the buffer's contents are seen through both messages.
	 */
	public Message copy() {
		Message msg = new Message();
		msg.setVersion(version);
		msg.setCharset(charset);
		msg.setId(id);
		msg.setSubject(subject);
		msg.setResult(result);
		msg.setSession(session);
		msg.setTimestamp(timestamp);
		msg.setProxy(proxy);
		msg.setPayload(payload);
		msg.setBuffer(buffer);
		return msg;
	}
	
	/**
	 * Unlike copy, the reply drops timestamp, payload and buffer, and it forces result to SUCCESS
	 * whatever the request's result was.
	 */
	public static Message newResult(Message msg){
		Message rs = new Message();
		rs.setVersion(msg.getVersion());
		rs.setCharset(msg.getCharset());
		rs.setId(msg.getId());
		rs.setSubject(msg.getSubject());
		rs.setProxy(msg.getProxy());
		rs.setSession(msg.getSession());
		rs.setResult(Result.SUCCESS);
		return rs;
	}
	
	public static Message newNotify(Message msg) {
		return newNotify(msg, null);
	}
	
	/**
	 * Copies the same header fields as newResult. A null info leaves payload null, so
	 * newNotify(msg) yields the same fields as newResult(msg).
	 */
	public static Message newNotify(Message msg, Msg info) {
		Message rs = new Message();
		rs.setVersion(msg.getVersion());
		rs.setCharset(msg.getCharset());
		rs.setId(msg.getId());
		rs.setSubject(msg.getSubject());
		rs.setProxy(msg.getProxy());
		rs.setSession(msg.getSession());
		rs.setResult(Result.SUCCESS);
		if(info != null) {
			rs.setPayload(info);
		}
		return rs;
	}
	
	/**
	 * Subject 0 with a random id, so hashCode falls back to identity for this message.
	 */
	public static Message newError(){
		Message msg = new Message();
		msg.setSubject(0);
		msg.setResult(Result.SERVER_ERROR);
		return msg;
	}
	
	public static Message newEmpty(){
		Message msg = new Message();
		msg.setSubject(0);
		msg.setResult(Result.BAD_PAYLOAD);
		return msg;
	}
	
	public static Message newMessage(int subject){
		Message msg = new Message();
		msg.setSubject(subject);
		msg.setResult(Result.SUCCESS);
		return msg;
	}
	
	public static Message newMessage(int subject, Object payload){
		Message msg = new Message();
		msg.setSubject(subject);
		msg.setResult(Result.SUCCESS);
		msg.setPayload(payload);
		return msg;
	}
	
	/**
	 * The string "0" also counts as no session, not only null.
	 */
	public boolean isEmptySession(){
		return this.session == null || this.session.equals("0");
	}
	
    public void setVersion(byte version) {
		this.version = version;
	}

	public byte getVersion() {
		return version;
	}

	public void setCharset(byte charset) {
		this.charset = charset;
	}

	public byte getCharset() {
		return charset;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setSubject(int subject) {
		this.subject = subject;
	}

	public int getSubject() {
		return subject;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public byte getResult() {
		return result;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getProxy() {
		return proxy;
	}

	public void setProxy(long proxy) {
		this.proxy = proxy;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
	

	public ByteBuf getBuffer() {
		return buffer;
	}

	public void setBuffer(ByteBuf buffer) {
		this.buffer = buffer;
	}
	
	@Override
	public int hashCode() {
		// Zero in either field falls back to the identity hash. Otherwise the hash is the sum: for
		// example, subject 3 and id 42 give 45, and subject 4 with id 41 also gives 45.
		if(subject == 0 || id == 0){
			return super.hashCode();
		}
		
		return subject + id;
	}
	
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("version", version);
			json.put("charset", charset);
			json.put("id", id);
			json.put("subject", subject);
			json.put("result", result);
			json.put("session", session);
			json.put("timestamp", timestamp);
			json.put("proxy", proxy);
			json.put("buffer", buffer);
			// A Msg payload is stored as its toString text rather than handed to JSONObject as an
			// object.
			if(payload instanceof Msg) {
				json.put("payload", payload.toString());
			}else {
				json.put("payload", payload);
			}
			
		} catch (Exception e) {
			// Errors are only printed, and the method still returns whatever fields were put
			// before the failure.
			System.err.println("Message.toString:"+e);
		}
		
		return json.toString();
	}

	public static class Result
	{

		/**
		 * SUCCESS is 0, which is also the result field's default, so a bare new Message() already
		 * carries SUCCESS.
		 */
		public static final byte SUCCESS = 0;
		public static final byte FAILED = 1;
		public static final byte SERVER_ERROR = 2;
		public static final byte UNAUTHORIZED = 3;

		public static final byte BAD_REQUEST = 4;
		public static final byte BAD_PAYLOAD = 5;
		public static final byte MSG_OFFLINE = 6;
		public static final byte MSG_OUTLINE  = 7;
		public static final byte MSG_INTERRUPT  = 8;
		
		public static final byte TRANSFER_OK = 9;
		public static final byte TRANSFER_NO = 10;
		public static final byte TRANSFER_COMPLETE = 11;
		
	}

	
	
}
