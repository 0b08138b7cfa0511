package com.teltetec.activity.sipcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Gets the incoming-call broadcast ("android.SipDemo.INCOMING_CALL") that SipCall hands to
 * SipManager.open. The app has no screen to answer a call, so the call is only logged.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("IncomingCallReceiver", "incoming call: " + intent);
	}
}
