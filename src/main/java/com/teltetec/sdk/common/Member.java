/*
 * Defines byte codes for member states and member types, and fills three static lookup tables from
 * them when the class loads: names for each state, names for each type, and the CHANGE set. The
 * tables are plain mutable collections that the static block fills once, and they are keyed by the
 * same byte constants declared here.
 */
package com.teltetec.sdk.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Member {
	
	public static final byte STATE_OFFLINE = 1;
	public static final byte STATE_ONLINE = 2;
	public static final byte STATE_OUTLINE = 3;
	public static final byte STATE_LOGOUT = 4;

	public static final byte STATE_INVITE = 101;
	public static final byte STATE_REFUSE = 102;
	public static final byte STATE_CLOSE = 104;
	public static final byte STATE_CHAT = 105;
	
	
	/**
	 * STATE_NAMES maps 0 to "UNKNOW" and each state above to its name.
	 */
	public static final HashMap<Byte, String> STATE_NAMES = new HashMap<Byte, String>();
	public static final HashMap<Byte, String> TYPE_NAMES = new HashMap<Byte, String>();
	/**
	 * CHANGE holds exactly three states: ONLINE, OUTLINE and LOGOUT. OFFLINE and the codes from
	 * 101 upward are not in it.
	 */
	public static final Set<Byte> CHANGE = new HashSet<Byte>();
	public static final byte TYPE_SERVICE = 1;
	public static final byte TYPE_VISITOR = 2;
	public static final byte TYPE_ROBOT = 4;
	static {
		STATE_NAMES.put((byte) 0, "UNKNOW");
		STATE_NAMES.put(STATE_OFFLINE, "OFFLINE");
		STATE_NAMES.put(STATE_ONLINE, "ONLINE");
		STATE_NAMES.put(STATE_OUTLINE, "OUTLINE");
		STATE_NAMES.put(STATE_LOGOUT, "LOGOUT");
		STATE_NAMES.put(STATE_INVITE, "STATE_INVITE");
		STATE_NAMES.put(STATE_REFUSE, "STATE_REFUSE");
		STATE_NAMES.put(STATE_CLOSE, "STATE_CLOSE");
		STATE_NAMES.put(STATE_CHAT, "STATE_CHAT");
		
		TYPE_NAMES.put(TYPE_SERVICE, "SERVICE");
		TYPE_NAMES.put(TYPE_VISITOR, "VISITOR");
		TYPE_NAMES.put(TYPE_ROBOT, "ROBOT");

		CHANGE.add(STATE_ONLINE);
		CHANGE.add(STATE_OUTLINE);
		CHANGE.add(STATE_LOGOUT);
	}
}
