package com.teltetec.sdk.api;

import com.teltetec.sdk.common.Message;

import org.json.JSONObject;

/**
 * Each method here only builds a request Message; sending is done by Sjt.sendMessage or
 * SjtThread.sendMessage. In ApiImpl a builder catches every exception and returns null, so callers
 * must check the result before sending. getLoadCallRecord is getLoadCallRecordDetail with no
 * called number. getTransfer and getIsAgreeTransfer take the session as a JSON object and read its
 * "group", "user" and "id" keys with org.json opt getters, so a missing key yields a default value
 * instead of an exception. getGroup, addQuickMessage and loadQuickMessage write group, role and
 * permission into the body under the keys uid, username and password. getEditClient writes
 * realname, mobile and customJson under name, phone and describe.
 */
public interface Api {
	/**
	 * 登录认证
	 * @param username
	 * @param password
	 * @param state
	 * @return
	 */
	public Message getLogin(String username, String password, byte state);
	/**
	 * Builds the same Login payload as the three-argument form but with a different message code
	 * and with the session attached; the other form carries no session.
	 */
	public Message getLogin(String session, String username, String password, byte state);
	/**
	 * 登出
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @return
	 */
	public Message getLogout(String session, int group, byte fromType, int fromMember);
	/**
	 * 刷新登录Session
	 * @param session
	 * @return
	 */
	public Message getRefresh(String session);
	/**
	 * 获取会话联系人
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @return
	 */
	public Message getLoad(String session, int group, byte fromType, int fromMember);
	
	/**
	 * 获取访客队列
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @return
	 */
	public Message getLoadVisitor(String session, int group, byte fromType, int fromMember);
	/**
	 * 获取访客队列分页加载
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @param limit
	 * @param created
	 * @return
	 */
	public Message getLoadVisitorPage(String session, int group, byte fromType, int fromMember, int limit, long created);
	
	/**
	 * 获取访问页面队列
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @return
	 */
	public Message getLoadVisitors(String session, int group, byte fromType, int fromMember);
	/**
	 * 获取访客队列状态
	 * @param session
	 * @param group 企业id
	 * @return
	 */
	public Message getLoadVisitorsState(String session, int group);
	
	/**
	 * 获取快捷语列表
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @return
	 */
	public Message getLoadQuickMsg(String session, int group, byte fromType, int fromMember);
	/**
	 * 路由信息
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @param toType
	 * @param toMember
	 * @return
	 */
	public Message getRoute(String session, int group, byte fromType, int fromMember, byte toType, int toMember, String body);
	
	
	/**
	 * 权限邀请
	 * @param session
	 * @param group
	 * @param fromType
	 * @param fromMember
	 * @param toType
	 * @param toMember
	 * @return
	 */
	public Message getInvite(String session, int group, byte fromType, int fromMember, byte toType, int toMember);
	
	/**
	 * 免费拨打
	 * @return
	 */
	public Message getFreecall(String username, String password, int group, String from, String to);
	
	/**
	 * 选择服务
	 * @param group
	 * @param uid
	 * @return
	 */
	public Message getLoadServiceByUid(int group, int uid);
	
	/**
	 * 获取录音回放
	 * @param group
	 * @param callingNum 主叫号码
	 * @param limit 当前页面数据大小
	 * @param page 当前请求页码数
	 * @return
	 */
	public Message getLoadCallRecord(int group, String callingNum, int limit, int page);
	
	/**
	 * 获取录音详情
	 * @param group
	 * @param callingNum 主叫号码
	 * @param calledNum 被叫号码
	 * @param limit 当前页面数据大小
	 * @param page 当前请求页码数
	 * @return
	 */
	public Message getLoadCallRecordDetail(int group, String callingNum, String calledNum, int limit, int page);
	
	/**
	 * app的授权
	 * @param appPublicKeyAuth
	 * @return
	 */
	public Message getAuthAppId(String appPublicKeyAuth);
	
	/**
	 * 获取关于我们文章信息
	 * @return
	 */
	public Message getAboutus();
	
	/**
	 * 反馈信息
	 * @param group
	 * @param uid
	 * @param username
	 * @param phone
	 * @param content
	 * @return
	 */
	public Message getFeedback(int group, int uid, String username, String phone, String content);
	/**
	 * 转接
	 * @param jsonSession
	 * @param serviceId
	 * @param visitorId
	 * @param content
	 * @return
	 */
	public Message getTransfer(JSONObject jsonSession, int serviceId, int visitorId, String content);

	
	/**
	 * 根据请消息获体获取是否同意的消息
	 * @param jsonSession
	 * @param serviceId
	 * @param body
	 * @param isAgree
	 * @return
	 */
	public Message getIsAgreeTransfer(JSONObject jsonSession, int serviceId, String body, boolean isAgree);
	
	/**
	 * 请求组织架构
	 * @param session
	 * @param group
	 * @param role
	 * @param permission
	 * @return
	 */
	public Message getGroup(String session, int group, String role, String permission);
	
	/**
	 * 添加快捷语
	 * @param session
	 * @param group
	 * @param role
	 * @param permission
	 * @return
	 */
	public Message addQuickMessage(String session, int group, String role, String permission, int ctid, int type, String content);
	/**
	 * 加载快捷语
	 * @param session
	 * @param group
	 * @param role
	 * @param permission
	 * @return
	 */
	public Message loadQuickMessage(String session, int group, String role, String permission);
	
	
	/**
	 * 更新坐席信息
	 * @param sessionId
	 * @param uid
	 * @param username
	 * @param password
	 * @param realname
	 * @param mobile
	 * @param email
	 * @param signature
	 * @return
	 */
	public Message getUpdateUserInfo(String sessionId, int uid, String username, String password,  String realname, String mobile, String email, String signature);
	
	/**
	 * 编辑用户信息
	 * @param sessionId
	 * @param uid
	 * @param username
	 * @param password
	 * @param visitorid
	 * @param realname
	 * @param mobile
	 * @param customJson
	 * @return
	 */
	public Message getEditClient(String sessionId, int uid, String username, String password,  int visitorid, String realname, String mobile, String customJson);
	
	/**
	 * 加载用户标签信息
	 * @param sessionId
	 * @return
	 */
	public Message getLoadClient(String sessionId, int uid, String username, String password,  int visitorid);
	
}
