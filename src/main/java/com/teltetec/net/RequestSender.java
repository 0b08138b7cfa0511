package com.teltetec.net;

import com.teltetec.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a query built by ApiRequests to the web API (GET base?params) and hands the reply body to
 * the listener on the calling thread. The base URL is the system property "sjt.api"; the code names
 * no address for it, so the default is the placeholder http://api.example/api.
 */
public class RequestSender {
	private static final String TAG = "RequestSender";

	public void send(String params, StringListener callback) {
		String body = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(System.getProperty("sjt.api", "http://api.example/api") + "?" + params);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			body = out.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.error(TAG, "send " + params + " : " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		callback.onResult(body);
	}

}
