/*
 * Broadcast receiver whose onReceive ignores every broadcast it receives.
 */
package com.teltetec.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetstateReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
	}
}
