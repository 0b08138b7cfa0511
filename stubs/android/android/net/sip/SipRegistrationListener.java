// Stands in for android.net.sip.SipRegistrationListener, which Android 15 no longer has: no audio,
// no network.
package android.net.sip;

/**
 * Registration events of a profile opened with SipManager.
 */
public interface SipRegistrationListener {

	void onRegistering(String localProfileUri);

	void onRegistrationDone(String localProfileUri, long expiryTime);

	void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
