// Stands in for android.net.sip.SipManager, which Android 15 no longer has: no audio, no network.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens SIP profiles and makes calls. With no network, registration of an opened profile always
 * succeeds: its listener hears onRegistering and then onRegistrationDone after short delays.
 * Every callback runs on the main thread.
 */
public class SipManager {

	static final long REGISTERING_DELAY = 100;
	static final long REGISTERED_DELAY = 500;
	// Registrations last an hour, as expiryTime in milliseconds since the epoch says.
	static final long EXPIRY = 3600 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Registration> registrations = new HashMap<String, Registration>();

	private static class Registration {
		SipRegistrationListener listener;
		boolean registered = false;
	}

	private SipManager() {
	}

	public static SipManager newInstance(Context context) {
		return new SipManager();
	}

	public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
			SipRegistrationListener listener) throws SipException {
		final String uri = localProfile.getUriString();
		final Registration reg = new Registration();
		reg.listener = listener;
		registrations.put(uri, reg);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (registrations.get(uri) == reg && reg.listener != null)
					reg.listener.onRegistering(uri);
			}
		}, REGISTERING_DELAY);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (registrations.get(uri) != reg)
					return;
				reg.registered = true;
				if (reg.listener != null)
					reg.listener.onRegistrationDone(uri, System.currentTimeMillis() + EXPIRY);
			}
		}, REGISTERED_DELAY);
	}

	public void setRegistrationListener(final String localProfileUri,
			final SipRegistrationListener listener) throws SipException {
		final Registration reg = registrations.get(localProfileUri);
		if (reg == null)
			return;
		reg.listener = listener;
		if (reg.registered && listener != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onRegistrationDone(localProfileUri,
							System.currentTimeMillis() + EXPIRY);
				}
			});
		}
	}

	public boolean isOpened(String localProfileUri) throws SipException {
		return registrations.containsKey(localProfileUri);
	}

	public boolean isRegistered(String localProfileUri) throws SipException {
		Registration reg = registrations.get(localProfileUri);
		return reg != null && reg.registered;
	}

	public void close(String localProfileUri) throws SipException {
		registrations.remove(localProfileUri);
	}

	public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
			SipAudioCall.Listener listener, int timeout) throws SipException {
		if (!registrations.containsKey(localProfileUri))
			throw new SipException("profile not opened: " + localProfileUri);
		SipAudioCall call = new SipAudioCall(handler, listener);
		call.makeCall(peerProfileUri);
		return call;
	}
}
