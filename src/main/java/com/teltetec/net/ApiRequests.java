package com.teltetec.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the query strings that RequestSender sends to the web API.
 */
public class ApiRequests {

	/** Reply: a JSON array of SIP server addresses. */
	public String buildSipServersQuery() {
		return "act=sipServers";
	}

	/** Reply: {"seconds":N}, the free-call seconds left to the phone number. */
	public String buildFreeSecondsQuery(String phone) {
		return "act=freeSeconds&phone=" + encode(phone);
	}

	/** An app event report; the reply is not read. */
	public String buildAppInfoReport(String event, String packageName, int versionCode, String user) {
		return "act=appInfo&event=" + encode(event) + "&package=" + encode(packageName)
				+ "&versionCode=" + versionCode + "&user=" + encode(user);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

}
