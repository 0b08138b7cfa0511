// Stands in for android.net.sip.SipAudioCall, which Android 15 no longer has: no audio, no network.
package android.net.sip;

import android.os.Handler;
import android.os.SystemClock;

/**
 * An outgoing call made by SipManager.makeAudioCall. With no network the far end always answers:
 * the listener hears onCalling, onRingingBack and onCallEstablished after short delays, and
 * onCallEnded once endCall is called. Mute and speaker mode are kept as state only.
 */
public class SipAudioCall {

	static final long CALLING_DELAY = 200;
	static final long RINGING_DELAY = 700;
	static final long ESTABLISHED_DELAY = 1500;

	private final Handler handler;
	private final Listener listener;
	// Token of the pending progress events, removed when the call ends or closes.
	private final Object progress = new Object();

	private boolean ended = false;
	private boolean audioStarted = false;
	private boolean muted = false;
	private boolean speakerMode = false;

	SipAudioCall(Handler handler, Listener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	void makeCall(String peerProfileUri) {
		post(progress, CALLING_DELAY, new Runnable() {
			public void run() {
				if (listener != null)
					listener.onCalling(SipAudioCall.this);
			}
		});
		post(progress, RINGING_DELAY, new Runnable() {
			public void run() {
				if (listener != null)
					listener.onRingingBack(SipAudioCall.this);
			}
		});
		post(progress, ESTABLISHED_DELAY, new Runnable() {
			public void run() {
				if (listener != null)
					listener.onCallEstablished(SipAudioCall.this);
			}
		});
	}

	private void post(Object token, long delay, Runnable r) {
		handler.postAtTime(r, token, SystemClock.uptimeMillis() + delay);
	}

	public void startAudio() {
		audioStarted = true;
	}

	public void setSpeakerMode(boolean speakerMode) {
		this.speakerMode = speakerMode;
	}

	public void toggleMute() {
		muted = !muted;
	}

	public boolean isMuted() {
		return muted;
	}

	public void endCall() throws SipException {
		handler.removeCallbacksAndMessages(progress);
		audioStarted = false;
		if (ended)
			return;
		ended = true;
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onCallEnded(SipAudioCall.this);
			}
		});
	}

	public void close() {
		handler.removeCallbacksAndMessages(progress);
		audioStarted = false;
	}

	public static class Listener {

		public void onCalling(SipAudioCall call) {
		}

		public void onRingingBack(SipAudioCall call) {
		}

		public void onCallEstablished(SipAudioCall call) {
		}

		public void onCallEnded(SipAudioCall call) {
		}

		public void onCallBusy(SipAudioCall call) {
		}

		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
		}
	}
}
