package com.teltetec.sdk.common;

/**
 * Only the string values act as keys; constant names can change, but changing a value breaks every
 * reader of the old key. Prefixes group keys: B visitor, A message routing, C call, D guestbook, E
 * other.
 */
public final class Body {
	
	/** 访客IP */
	public static final String VISITOR_IP = "B1";
	
	/** 访客授权ID */
	public static final String VISITOR_KEYSITE = "B2";
	
	/** 访客所在地区 */
	public static final String VISITOR_LOCAL = "B3";
	
	/** 访客来源 referrer */
	public static final String VISITOR_RURL = "B4";
	
	/** 访客当前访问页面 */
	public static final String VISITOR_CURL = "B5";
	
	/** 访客进入时间 */
	public static final String VISITOR_TIME = "B6";
	
	/** 访客设备user-agent */
	public static final String VISITOR_USER = "B7";
	
	/** 访客连接时间 */
	public static final String VISITOR_CONNECT = "B8";
	
	/** 访客sessionid */
	public static final String VISITOR_SESSION = "B9";
	
	/** 访客状态 */
	public static final String VISITOR_STATE = "B10";
	
	/** 访客标题 */
	public static final String VISITOR_TITLE = "B11";
	
	//消息 
	/** 用户消息 - 用户类型：1（客服，用户名），2（访客，visitorId） */
	public static final String USER_FROM_TYPE = "A1";
	
	/** 用户消息 - 用户来源 */
	public static final String USER_FROM_MEMBER = "A2";
	
	/** 用户消息 - 用户类型：1（客服，用户名），2（访客，visitorId） */
	public static final String USER_TO_TYPE = "A3";
	
	/** 用户消息 - 用户接收 */
	public static final String USER_TO_MEMBER = "A4";
	
	/** 用户消息 - 用户部门 */
	public static final String GROUP = "A0";
	
	/** 来电 */
	public static final String CALL_CPHONE = "C1";
	
	/** 去电 */
	public static final String CALL_SPHONE = "C2";
	
	/** 拨号id */
	public static final String CALL_CALLID = "C3";
	
	/** 姓名 */
	public static final String GUESTBOOK_NAME = "D1";
	
	/** 电话 */
	public static final String GUESTBOOK_PHONE = "D2";
	
	/** 留言 */
	public static final String GUESTBOOK_CONTENT = "D3";
	
	/** json 请求回调函数名 */
	public static final String JSONP_CALLBACK = "E1";
	
	/** 消息主题 */
	public static final String MESSAGE_SUBJECT = "E2";
	
	/** talk url 类型 */
	public static final String TALKURL_TYPE = "E3";
	
	
	/** 1 正常未读消息 2 留言消息 */
	public static final int VAL_MSG_NORMAL = 1;
	/**
	 * VAL_MSG_* and VAL_IM_* are separate value sets: guestbook is 2 here but 3 in
	 * VAL_IM_GUESTBOOK.
	 */
	public static final int VAL_MSG_GUESTBOOK = 2;
	
	
	/** 1 免费电话回呼 */
	public static final int VAL_IM_FREECALL = 1;
	
	/** 2 IM增值服务 */
	public static final int VAL_IM_CHAT = 2;
	/**
	 * 3 belongs to the VAL_IM_* set.
	 */
	public static final int VAL_IM_GUESTBOOK = 3;
}
