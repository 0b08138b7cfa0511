/*
 * Builds request Message objects for each Api call without sending them. Each method fills a Login
 * or Msg payload, often with a JSON string as the body, wraps it through Message.newMessage with a
 * Subject code, and usually attaches the session id. Subclasses such as Sjt do the sending, so a
 * caller gets a message from one of these methods and passes it to a send method. Every method
 * catches any exception and returns null instead, so callers must check for null before sending.
 * The class is abstract and is used only through subclasses.
 */
package com.teltetec.sdk.api;

import com.teltetec.sdk.common.Member;
import com.teltetec.sdk.common.Message;
import com.teltetec.sdk.common.Subject;
import com.teltetec.sdk.common.payload.Login;
import com.teltetec.sdk.common.payload.Msg;

import org.json.JSONObject;

public abstract class ApiImpl implements Api{


	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLogin(java.lang.String, java.lang.String, byte)
	 */
	public Message getLogin(String username, String password, byte state){
		// message starts as null, and the empty catch leaves it so, which makes any failure return
		// null. No session is attached here, unlike the four-argument overload, which sends
		// AUTO_LOGIN together with a session.
		Message message = null;
		try{
			Login login = new Login();
			login.setUsername(username);
			login.setPassword(password);
			login.setState(state);
			message = Message.newMessage(Subject.LOGIN, login);
		}catch(Exception e){
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLogout(java.lang.String, int, byte, int)
	 */
	public Message getLogout(String session, int group, byte fromType, int fromMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			// Logout is sent as a STATE message whose body is the string "1", not under a subject
			// of its own. Changing this body changes the state that is sent.
			msg.setBody(String.valueOf(1));
			message = Message.newMessage(Subject.STATE,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getRefresh(java.lang.String)
	 */
	public Message getRefresh(String session){
		Message message;
		try{
			// Refresh carries no payload, so only the subject and the session identify the
			// request.
			message = Message.newMessage(Subject.REFRESH);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoad(java.lang.String, int, byte, int)
	 */
	public Message getLoad(String session, int group, byte fromType, int fromMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			// getLoad, getLoadVisitor, getLoadVisitors and getLoadQuickMsg build the same group
			// and sender header and differ only in the Subject they use.
			message = Message.newMessage(Subject.LOAD,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadVisitor(java.lang.String, int, byte, int)
	 */
	public Message getLoadVisitor(String session, int group, byte fromType, int fromMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			message = Message.newMessage(Subject.LOAD_VISITOR,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadVisitors(java.lang.String, int, byte, int)
	 */
	public Message getLoadVisitors(String session, int group, byte fromType, int fromMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			message = Message.newMessage(Subject.LOAD_VISITORS,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadVisitorsState(java.lang.String, int)
	 */
	public Message getLoadVisitorsState(String session, int group){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			// Only the group is set here. fromType and fromMember keep whatever defaults Msg gives
			// them.
			message = Message.newMessage(Subject.LOAD_VISITORS_STATE,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadVisitorPage(java.lang.String, int, byte, int, int, long)
	 */
	public Message getLoadVisitorPage(String session, int group, byte fromType, int fromMember, int limit, long created){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			// Paging values travel as JSON in the body, not in header fields. For example, limit
			// 20 and created 5000 give a body such as {"limit":20,"created":5000}.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("limit", limit);
			jsonObject.put("created",created);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.LOAD_VISITOR_PAGE,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}

	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadQuickMsg(java.lang.String, int, byte, int)
	 */
	public Message getLoadQuickMsg(String session, int group, byte fromType, int fromMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			message = Message.newMessage(Subject.LOAD_QUICKMSG,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getRoute(java.lang.String, int, byte, int, byte, int, java.lang.String)
	 */
	public Message getRoute(String session, int group, byte fromType, int fromMember, byte toType, int toMember, String body){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			msg.setToType(toType);
			msg.setToMember(toMember);
			msg.setBody(body);
			// Chat text goes out under Subject.MESSAGE with both sender and receiver set. body is
			// passed through unchanged, so the caller supplies its whole content.
			message = Message.newMessage(Subject.MESSAGE,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLogin(java.lang.String, java.lang.String, java.lang.String, byte)
	 */
	public Message getLogin(String session, String username, String password, byte state){
		Message message;
		try{
			Login login = new Login();
			login.setUsername(username);
			login.setPassword(password);
			login.setState(state);
			// Same Login payload as the three-argument form, but under AUTO_LOGIN and with the
			// session attached.
			message = Message.newMessage(Subject.AUTO_LOGIN, login);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getUpdateUserInfo(java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Message getUpdateUserInfo(String sessionId, int uid, String username, String password,  String realname, String mobile, String email, String signature){
		Message message;
		try{
			Msg msg = new Msg();
			// In org.json, put with a null value removes the key. So any null String argument
			// here, such as a null email, is left out of the body rather than sent as a JSON null.
			// The same holds for every JSON body in this class.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", uid);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("realname",realname);
			jsonObject.put("mobile",mobile);
			jsonObject.put("email",email);
			jsonObject.put("signature",signature);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.UPDATE_USER_INFO,msg);
			message.setSession(sessionId);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getFreecall(java.lang.String, java.lang.String, int, java.lang.String, java.lang.String)
	 */
	public Message getFreecall(String username, String password, int group, String from, String to){
		// No session is attached. The credentials travel inside the JSON body next to from and to,
		// and only the group is set in the header.
		Message message = null;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("from", from);
			jsonObject.put("to", to);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.CALL,msg);
		}catch(Exception e){
		}
		return message;
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadCallRecord(int, java.lang.String, int, int)
	 */
	public Message getLoadCallRecord(int group, String callingNum, int limit, int page){
		// Delegates with a null calledNum, so the detail method leaves that key out. For example,
		// getLoadCallRecord(5, "100", 10, 2) gives a body holding callingNum "100", limit 10 and
		// page 2, and no calledNum.
		return getLoadCallRecordDetail(group, callingNum, null, limit, page);
	}
	/**
	 * 获取录音详情
	 * @param group
	 * @param callingNum 主叫号码
	 * @param calledNum 被叫号码
	 * @param limit 当前页面数据大小
	 * @param page 当前请求页码数
	 * @return
	 */
	public Message getLoadCallRecordDetail(int group, String callingNum, String calledNum, int limit, int page){
		Message message = null;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("callingNum", callingNum);
			// This check is what tells the list query from the detail query. An empty string is
			// not null, so it would still be sent as a calledNum key.
			if(calledNum!=null){
				jsonObject.put("calledNum", calledNum);
			}
			jsonObject.put("limit", limit);
			jsonObject.put("page", page);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.CALL_RECORD,msg);
		}catch(Exception e){
		}
		return message;
	}
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getInvite(java.lang.String, int, byte, int, byte, int)
	 */
	public Message getInvite(String session, int group, byte fromType, int fromMember, byte toType, int toMember){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			msg.setFromType(fromType);
			msg.setFromMember(fromMember);
			msg.setToType(toType);
			msg.setToMember(toMember);
			// The invite has no body. Sender and receiver come only from the header fields.
			message = Message.newMessage(Subject.INVITE,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getAuthAppId(java.lang.String)
	 */
	public Message getAuthAppId(String appPublicKeyAuth){
		Message message = null;
		try{
			Msg msg = new Msg();
			msg.setBody(appPublicKeyAuth);
			// The subject is given as a plain number rather than a Subject constant. The body is
			// the appPublicKeyAuth string as given, with no group and no session.
			message = Message.newMessage(34,msg);
		}catch(Exception e){
		}
		return message;
	}
	

	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getAboutus()
	 */
	public Message getAboutus(){
		Message message = null;
		try{
			// The message has no payload and no session, so the subject alone defines the request.
			message = Message.newMessage(Subject.ABOUTUS);
		}catch(Exception e){
		}
		return message;
	}
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getFeedback(int, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Message getFeedback(int group, int uid, String username, String phone, String content){
		Message message = null;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			// uid goes into the header as fromMember, while username, phone and content go into
			// the JSON body. No session is set.
			msg.setFromMember(uid);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", username);
			jsonObject.put("phone", phone);
			jsonObject.put("content", content);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.FEEDBACK,msg);
		}catch(Exception e){
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadServiceByUid(int, int)
	 */
	public Message getLoadServiceByUid(int group, int uid){
		Message message = null;
		try{
			Msg msg = new Msg();
			msg.setGroup(group);
			// The uid is carried as fromMember, as in getFeedback, with no body and no session.
			msg.setFromMember(uid);
			message = Message.newMessage(Subject.LOAD_SERVICE_BY_UID,msg);
		}catch(Exception e){
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getTransfer(org.json.JSONObject, int, int, java.lang.String)
	 */
	public Message getTransfer(JSONObject jsonSession, int serviceId, int visitorId, String content){
		Message message;
		try{
			Msg msg = new Msg();
			// Group, user and session id are read from jsonSession with optInt and optString. A
			// missing key gives 0 or "" instead of failing, while a null jsonSession throws and so
			// returns null.
			msg.setGroup(jsonSession.optInt("group"));
			// Both ends are TYPE_SERVICE, so the transfer goes from this agent to agent serviceId.
			// The visitor being handed over is named only inside the body, as visitorId.
			msg.setFromType(Member.TYPE_SERVICE);
			msg.setFromMember(jsonSession.optInt("user"));
			msg.setToType(Member.TYPE_SERVICE);
			msg.setToMember(serviceId);
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("visitorId", visitorId);
			jsonBody.put("content", content);
			msg.setBody(jsonBody.toString());
			message = Message.newMessage(Subject.TRANSFER,msg);
			message.setSession(jsonSession.optString("id"));
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getIsAgreeTransfer(org.json.JSONObject, int, java.lang.String, boolean)
	 */
	public Message getIsAgreeTransfer(JSONObject jsonSession, int serviceId, String body, boolean isAgree){
		Message message;
		try{
			Msg msg = new Msg();
			msg.setGroup(jsonSession.optInt("group"));
			msg.setFromType(Member.TYPE_SERVICE);
			msg.setFromMember(jsonSession.optInt("user"));
			msg.setToType(Member.TYPE_SERVICE);
			msg.setToMember(serviceId);
			msg.setBody(body);
			// The reply reuses the TRANSFER subject and the caller's body unchanged. Only the
			// result field, TRANSFER_OK or TRANSFER_NO, carries the agree or decline decision.
			message = Message.newMessage(Subject.TRANSFER,msg);
			message.setSession(jsonSession.optString("id"));
			if(isAgree){
				message.setResult(Message.Result.TRANSFER_OK);
			}else{
				message.setResult(Message.Result.TRANSFER_NO);
			}
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getGroup(java.lang.String, int, java.lang.String, java.lang.String)
	 */
	public Message getGroup(String session, int group, String role, String permission){
		Message message = null;
		try{
			Msg msg = new Msg();
			JSONObject jsonObject = new JSONObject();
			// group, role and permission travel under the JSON keys uid, username and password.
			// addQuickMessage and loadQuickMessage build their bodies with the same keys.
			jsonObject.put("uid", group);
			jsonObject.put("username", role);
			jsonObject.put("password", permission);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.LOAD_GROUP,msg);
			message.setSession(session);
		}catch(Exception e){
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#addQuickMessage(java.lang.String, int, java.lang.String, java.lang.String, int, int, java.lang.String)
	 */
	public Message addQuickMessage(String session, int group, String role, String permission, int ctid, int type, String content){
		Message message;
		try{
			Msg msg = new Msg();
			JSONObject jsonObject = new JSONObject();
			// This is the getGroup body plus ctid, type and content for the new entry.
			jsonObject.put("uid", group);
			jsonObject.put("username", role);
			jsonObject.put("password", permission);
			jsonObject.put("ctid", ctid);
			jsonObject.put("type", type);
			jsonObject.put("content", content);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.QUICKMSG_ADD,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#loadQuickMessage(java.lang.String, int, java.lang.String, java.lang.String)
	 */
	public Message loadQuickMessage(String session, int group, String role, String permission){
		Message message;
		try{
			Msg msg = new Msg();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", group);
			jsonObject.put("username", role);
			jsonObject.put("password", permission);
			msg.setBody(jsonObject.toString());
			// Same body as getGroup, but under QUICKMSG_LOAD. This differs from getLoadQuickMsg,
			// which sends LOAD_QUICKMSG with header fields and no body.
			message = Message.newMessage(Subject.QUICKMSG_LOAD,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getEditClient(java.lang.String, int, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	public Message getEditClient(String session, int uid, String username, String password, int visitorid, String name, String phone, String describe){
		Message message;
		try{
			Msg msg = new Msg();
			JSONObject jsonObject = new JSONObject();
			// The values sent as name, phone and describe are the Api's realname, mobile and
			// customJson arguments, and the subject used is CLIENT_ADD.
			jsonObject.put("uid", uid);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("visitorid", visitorid);
			jsonObject.put("name", name);
			jsonObject.put("phone", phone);
			jsonObject.put("describe", describe);
			msg.setBody(jsonObject.toString());
			message = Message.newMessage(Subject.CLIENT_ADD,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}
	
	
	/* (non-Javadoc)
	 * @see com.teltetec.sdk.api.Api#getLoadClient(java.lang.String, int, java.lang.String, java.lang.String, int)
	 */
	public Message getLoadClient(String session, int uid, String username, String password, int visitorid){
		Message message;
		try{
			Msg msg = new Msg();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uid", uid);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("visitorid", visitorid);
			msg.setBody(jsonObject.toString());
			// CLIENT_LOAD sends the same credentials and visitorid as getEditClient, but none of
			// the editable fields.
			message = Message.newMessage(Subject.CLIENT_LOAD,msg);
			message.setSession(session);
		}catch(Exception e){
			message = null;
		}
		return message;
	}


	
}
