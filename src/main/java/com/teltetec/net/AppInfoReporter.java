package com.teltetec.net;

import android.content.Context;

import com.teltetec.storage.PrefsStore;
import com.teltetec.util.LogUtil;

import org.json.JSONObject;

/**
 * Reports an app event ("install", "login") with the package, its versionCode and the stored
 * username. Fire and forget: the work runs on its own thread and every error is only logged.
 */
public class AppInfoReporter {
	private static final String TAG = "AppInfoReporter";

	public static void sendAppInfo(final Context context, final String event) {
		new Thread() {
			@Override
			public void run() {
				try {
					String user = "";
					try {
						user = new JSONObject(new PrefsStore(context).getString("user")).optString("username");
					} catch (Exception e) {
					}
					int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					new RequestSender().send(new ApiRequests().buildAppInfoReport(event,
							context.getPackageName(), versionCode, user), new StringListener() {
						@Override
						public void onResult(String result) {
						}
					});
				} catch (Exception e) {
					LogUtil.error(TAG, "sendAppInfo " + event + " : " + e);
				}
			}
		}.start();
	}

}
