// Stands in for android.net.sip.SipException, which Android 15 no longer has: no audio, no network.
package android.net.sip;

/**
 * Thrown by the stand-in SIP classes when an operation cannot be done.
 */
public class SipException extends Exception {

	public SipException(String message) {
		super(message);
	}
}
