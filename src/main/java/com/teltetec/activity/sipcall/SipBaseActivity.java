/*
 * Base activity holding one SIP profile and one outgoing audio call, with the server address
 * shared statically across instances. onCreate resolves the server once: it starts from a system
 * property or a default, then replaces it with a random entry of a server list fetched on a
 * background executor. registerSip builds and opens the profile, and its listener keeps the
 * registered flag that makeCall polls once per second before dialling. Call events go to empty
 * hook methods that subclasses override. prepareRegistration lets a subclass set up incomingIntent
 * before the profile is opened.
 */
package com.teltetec.activity.sipcall;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.teltetec.net.ApiRequests;
import com.teltetec.net.RequestSender;
import com.teltetec.net.StringListener;
import com.teltetec.storage.PrefsStore;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class SipBaseActivity extends Activity {

	public SipManager sipManager = null;
	protected SipProfile sipProfile = null;
	protected String currentCallUri = null;

	public SipAudioCall audioCall = null;
	protected boolean registered = false;

	protected String calleeLabel = "";
	protected String displayName = "";

	protected PendingIntent incomingIntent;
	protected IncomingCallReceiver incomingReceiver;

	protected static PrefsStore preferences;
	/**
	 * Static, so the address chosen by the first instance is reused by later ones, and the server
	 * list is fetched only while it is null.
	 */
	protected static String serverAddress = null;

	protected static RequestSender requestSender = new RequestSender();
	protected static ApiRequests serverProvider = new ApiRequests();

	Handler mainHandler = new Handler();
	ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = new PrefsStore(this);
		if (serverAddress == null) {
			// Registration and calls made before the server list answers use this value.
			serverAddress = System.getProperty("sjt.sip", "203.0.113.10");
			requestAsync(serverProvider.buildSipServersQuery(),
					new StringListener() {
						@Override
						public void onResult(String fromServer) {
							try {
								JSONArray array = new JSONArray(fromServer);
								chooseRandomServer(array);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the retries of makeCall and the request thread with the screen.
		mainHandler.removeCallbacksAndMessages(null);
		executor.shutdown();
		super.onDestroy();
	}

	public void goBack(View v) {
		this.finish();
	}

	private void chooseRandomServer(JSONArray sipServerAddress)
			throws JSONException {
		if (sipServerAddress == null) {
			Log.e("SipActivity", "getRandomSIP error : sipServerAddress is null");
		} else {
			try {
				// nextInt takes an exclusive bound: with three entries the index is 0, 1 or 2; an
				// empty array makes it throw, which is logged and leaves the address unchanged.
				int i = new Random().nextInt(sipServerAddress.length());
				serverAddress = sipServerAddress.getString(i);
			} catch (Exception e) {
				Log.e("SipActivity", "getRandomSIP error : " + e);
			}
		}
	}

	protected void registerSip(String username, String password) {
		if (username != null && password != null && !username.equals("")
				&& !password.equals("")) {
			try {
				// An open and registered profile is kept as is, so repeated calls do not register
				// again.
				if (sipManager != null
						&& sipProfile != null
						&& sipManager.isOpened(sipProfile.getUriString())
						&& sipManager.isRegistered(sipProfile.getUriString())) {
					Log.e("sipRegist", "reuse sip session");
					return;
				}
				// Must run before open below, because open receives the incomingIntent this hook
				// sets up.
				prepareRegistration();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				sipManager = SipManager.newInstance(SipBaseActivity.this);
				if (sipProfile != null) {
					// Closes the previous profile before a new one is built for the current
					// serverAddress.
					sipManager.close(sipProfile.getUriString());
				}
				SipProfile.Builder builder = new SipProfile.Builder(username,
						serverAddress);
				builder.setPassword(password);
				builder.setProfileName("sjt");
				sipProfile = builder.build();
				sipManager.open(sipProfile, incomingIntent, null);
				sipManager.setRegistrationListener(sipProfile.getUriString(),
						new SipRegistrationListener() {
							public void onRegistering(String localProfileUri) {
								registered = false;
								Log.e("sipRegistAndCall",
										"onRegistering:" + localProfileUri);
							}

							public void onRegistrationDone(
									String localProfileUri, long expiryTime) {
								// The only place registered becomes true; makeCall waits for it.
								registered = true;
							}

							public void onRegistrationFailed(
									String localProfileUri, int errorCode,
									String errorMessage) {
								registered = false;
								Log.e("sipRegistAndCall", "onRegistrationFailed:"
										+ localProfileUri + "\t" + errorCode
										+ "\t" + errorMessage);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void prepareRegistration() {
	}

	// 拨打电话：SIP已注册则发起通话，否则一秒后重试
	public void makeCall(final String called) {
		try {
			SipAudioCall.Listener listener = new SipAudioCall.Listener() {
				@Override
				public void onCallEstablished(SipAudioCall session) {
					Log.e("doCall", "onCallEstablished:" + session);
					// Audio starts only once the call is established, routed to the earpiece until
					// toggled.
					session.startAudio();
					session.setSpeakerMode(false);
					handleCallEstablished();
				}

				@Override
				public void onCallEnded(SipAudioCall session) {
					Log.e("doCall", "onCallEnded:" + session);
					handleCallEnded();
				}

				@Override
				public void onCalling(SipAudioCall session) {
					Log.e("doCall", "onCalling:" + session);
					handleCalling();
				}

				@Override
				public void onCallBusy(SipAudioCall session) {
					Log.e("doCall", "onCallBusy:" + session);
					handleCallBusy();
				}

				@Override
				public void onRingingBack(SipAudioCall session) {
					Log.e("doCall", "onRingingBack:" + session);
					handleRingingBack();
				}

				@Override
				public void onError(SipAudioCall session, int errorCode,
						String errorMessage) {
					Log.e("doCall", "onError:" + session + "\t" + errorCode
							+ "\t" + errorMessage);
					onCallError(errorCode);
				}
			};
			currentCallUri = "sip:" + called + "@" + serverAddress;
			// When registered, the flag is cleared before dialling, so another makeCall waits for
			// the next registration callback; the 30 is the call timeout in seconds. When not
			// registered, makeCall re-posts itself every 1000 ms with no retry limit.
			if (registered) {
				registered = false;
				audioCall = sipManager.makeAudioCall(sipProfile.getUriString(),
						currentCallUri, listener, 30);
			} else {
				this.mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						makeCall(called);
					}
				}, 1000);
			}
		} catch (Exception e) {
			// On failure the profile and any call are closed, so a later registerSip finds the
			// profile not open and registers again.
			e.printStackTrace();
			if (sipProfile != null) {
				try {
					sipManager.close(sipProfile.getUriString());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (audioCall != null) {
				try {
					audioCall.endCall();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				audioCall.close();
			}
		}
	}

	protected void onSessionReady() {
	}

	protected void handleCallEstablished() {
	}

	protected void handleCallEnded() {
	}

	protected void handleCalling() {
	}

	protected void handleCallBusy() {
	}

	protected void handleRingingBack() {
	}

	protected void onCallError(int errorCode) {
	}

	public void unregisterSip() {
		if (sipManager != null) {
			try {
				if (sipProfile != null)
					sipManager.close(sipProfile.getUriString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void endAudioCall() {
		try {
			if (audioCall != null) {
				audioCall.endCall();
				audioCall.close();
				// Cleared so a second endAudioCall does nothing.
				audioCall = null;
			}
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	protected void requestAsync(final String params,
			final StringListener callback) {
		// The executor has one thread, so requests run one at a time in submission order, off the
		// main thread; onDestroy shuts it down.
		executor.submit(new Runnable() {
			public void run() {
				requestSender.send(params, callback);
			}
		});
	}

}
