/*
 * Thread that reads the first line of the body at a URL and hands it to a handler as message what
 * 4.
 */
package com.teltetec.activity.common;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SoftInfoThread extends Thread {
	
	private String url;
	private Handler handler;
	
	public SoftInfoThread(String url,Handler handler){
		this.url=url;
		this.handler=handler;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.connect();
			InputStream ips = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(ips,"UTF-8"));
			// readLine gives null on an empty body, and that null is sent as the message object.
			String softinfo = br.readLine();
			handler.sendMessage(handler.obtainMessage(4, softinfo));
			conn.disconnect();
		} catch (Exception e) {
			if (conn != null) {
				conn.disconnect();
			}
		} 
	}

}
